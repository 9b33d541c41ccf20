/*
 * Builds a preview of an album work: each editor page is drawn off-screen into a JPEG thumbnail,
 * the thumbnails are shown on screen, and the work can then be uploaded through a state machine
 * that can be resumed. After first layout, init gives the user's chosen photos to image slots and
 * fits each photo's affine to its frame. makeAll then walks the pages one at a time: make draws a
 * page's group tree into rootBitmap, and handler message 0 either moves to the next child or, when
 * the page's root group is done, saves the JPEG and goes on to the next page. When every page is
 * done, resolve rebuilds the on-screen tree with the thumbnails as editor sources. Upload runs
 * through checkWorkState, which saves each finished step's state with WorkDao and calls itself
 * again; handler_upload reports progress and failures, and isPause stops both from acting.
 */
package com.fenritra.mkmy.view.lightalbum;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.items.PictureItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.EditorItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.ui.ScDialog.OnTriggerlistener;
import com.fenritra.mkmy.utils.RenderUtil;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.UIUtil.OnLoadlistener;
import com.fenritra.mkmy.utils.impl.OnFinshListener;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.RequestUtil.OnDonelistener;
import com.fenritra.mkmy.utils.net.RequestUtil.OnFinishlistener;
import com.fenritra.mkmy.utils.net.RequestUtil.onCheckDone;
import com.fenritra.mkmy.utils.net.RequestUtil.onUploadDone;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.Share;
import com.fenritra.mkmy.view.center.Login;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LightAlbumPreview extends FragmentActivity implements OnClickListener {
	String TAG = "LightAlbumPreview";

	LinearLayout ll_titlebar_left, ll_titlebar_right;
	TextView tv_titlebar_right_text;
	RelativeLayout rl_frame;
	/**
	 * Static, so it is shared by every instance; onPause clears it while an upload is running and
	 * onDestroy always clears it, and onStart and onResume reload it from the database by workId
	 * when it is null.
	 */
	public static Work work;

	ViewStub vs_frame;

	Load load;

	RequestUtil ru;
	WorkDao wd;

	/**
	 * Scale of the off-screen thumbnail against template units; with 0.5, a 1200x1800 page becomes
	 * a 600x900 bitmap, and every position and text size in make is multiplied by it.
	 */
	float ratio = 0.5f;

	/**
	 * Canvas target for the page being rendered; make creates it when rootCanvas is null, and the
	 * handler recycles it and nulls rootCanvas once the page's JPEG is written.
	 */
	Bitmap rootBitmap = null;
	Canvas rootCanvas = null;
	Paint paint;

	/**
	 * The first group drawn on a page is the page root and is placed at (0,0) rather than at its
	 * own offset; make clears this flag after drawing it and the handler sets it again for the
	 * next page.
	 */
	boolean isSkipFirstGroupPosition = true;

	/**
	 * Glide targets still in flight for the current render; they are cleared after each page's
	 * JPEG is saved and before resolve rebuilds the screen.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * One entry per generated thumbnail, holding the page model and the saved copy's path;
	 * onDestroy deletes those copies.
	 */
	List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();
	/**
	 * Thumbnail paths in the same order as the editor models in models: either a freshly rendered
	 * cache file or an existing editor_src that was reused. makeAll relies on this order to give
	 * them back.
	 */
	List<String> thumbs = new ArrayList<String>();

	/**
	 * Top-level page models of the work; filled in by init and replaced in place by
	 * replaceModleById.
	 */
	List<Model> models = null;

	ScDialog dialog;
	List<Image> images;
	String workId;
	/**
	 * index is the position in models that makeAll is rendering. addIndex is first the next unused
	 * chosen image in setImageInfo, then the next thumbnail in makeAll.
	 */
	int index = 0, addIndex = 0;

	/**
	 * Reads the work and the chosen images, shows the loading fragment, and waits for the frame's
	 * first layout before rendering, because setup needs the frame's measured width and height.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photowallpreview);

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);

		ru = new RequestUtil();
		wd = new WorkDao(this);
		try {
			// Removes thumbnails rendered by an earlier visit; the handler writes fresh ones into
			// this same cache folder.
			ru.deleteFileSafely(new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		isCart = getIntent().getBooleanExtra("isCart", false);
		work = (Work) getIntent().getSerializableExtra("work");
		workId = work.getMid();
		// The photos picked by the user, given to image slots in depth-first order by
		// setImageInfo.
		images = ScApplication.getInstance().getChooseImages();

		initView();
		initLoad();

		// The frame is inside the ViewStub, so it only exists after inflate; findViewById before
		// this would return null.
		vs_frame.inflate();
		rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
		ViewTreeObserver vto2 = rl_frame.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// Removed at once so the rest runs only on the first layout pass, even though
				// adding views below causes more passes.
				rl_frame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// A work with state 5 or higher has already been submitted, so only its uploaded
				// cover image is shown and editing is turned off through isEdit.
				if (work.getState() < 5) {
					initLoad();
					// The argument is not read; init always uses the first page tree of
					// detail_client.
					init((Model) work.getDetail_client().get(0));
				} else {
					isEdit = false;
					ImageView imageView = new ImageView(LightAlbumPreview.this);
					Glide.with(LightAlbumPreview.this).load("http://cdn.albumshop.example/" + work.getCoverurl()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).into(imageView);
					rl_frame.addView(imageView);
					RelativeLayout.LayoutParams rl = (android.widget.RelativeLayout.LayoutParams) rl_frame.getLayoutParams();
					rl_frame.setGravity(Gravity.CENTER);
					rl_frame.setLayoutParams(rl);

					removeLoad();
				}
			}
		});
	}

	/**
	 * 解析模板获取位置
	 * 
	 * @param model
	 */
	private void init(Model model) {
		// The editable pages sit two group levels below the root of the first client detail.
		models = work.getDetail_client().get(0).getGroup_children().get(0).getGroup_children();

		// 解析切图
		for (int i = 0; i < models.size(); i++) {
			Model _model = models.get(i);
			// Done first for all pages, because initAffine reads each image_src to find the
			// photo's pixel size.
			setImageInfo(_model);
		}

		// 计算affine
		for (int i = 0; i < models.size(); i++) {
			Model _model = models.get(i);
			if (_model.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
				// A throwaway attrs holding only the page's template size; setup fills in the
				// on-screen ratios that initAffine uses to fit each photo.
				GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
				globalItemAttrs.setId(_model.getEditor_detail().getItem_id());
				globalItemAttrs.setWidth_origin(Double.parseDouble(_model.getEditor_detail().getWidth()));
				globalItemAttrs.setHeight_origin(Double.parseDouble(_model.getEditor_detail().getHeight()));
				setup(globalItemAttrs);
				initAffine(_model.getEditor_detail(), globalItemAttrs);
			}
		}

		// Cleared because makeAll adds one entry per editor and assigns them back by position.
		thumbs.clear();
		makeAll();
	}

	/**
	 * Builds the on-screen view tree from a model tree. A root group (no parent attrs) clears the
	 * frame and is built on the next layout pass; nested groups and leaves take their parent's
	 * ratioW and ratioH so that template coordinates turn into pixels. Leaf attrs objects are
	 * added straight to the parent RenderLayout. Any exception, such as a number that cannot be
	 * parsed, is printed and that model is skipped.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
		try {
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
				if (parentItemAttrs == null) {
					// Lets each known item type release its resources before the views are
					// removed.
					for (int i = 0; i < parentLayout.getChildCount(); i++) {
						View view = parentLayout.getChildAt(i);
						if (view instanceof ImageItem) {
							ImageItem imageItem = (ImageItem) view;
							imageItem.clean();
						} else if (view instanceof RenderLayout) {
							RenderLayout renderLayout = (RenderLayout) view;
							renderLayout.clean();
						} else if (view instanceof PictureItem) {
							PictureItem pictureItem = (PictureItem) view;
							pictureItem.clean();
						} else if (view instanceof EditorItem) {
							EditorItem editorItem = (EditorItem) view;
							editorItem.clean();
						}
					}
					parentLayout.removeAllViews();
					// Cancels image loads from the last build so that they cannot draw into views
					// that have been removed.
					for (SimpleTarget<Bitmap> target : targets) {
						if (target != null) {
							Glide.clear(target);
						}
					}
					targets.clear();

					// Only one frame-relayout listener is kept; the old one is unregistered before
					// being replaced.
					if (ogll != null) {
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}
					// On every later layout pass, places the root RenderLayout again at the
					// centred position and size that setup computes from the current frame size.
					ogll = new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							View view = parentLayout.getChildAt(0);
							if (view != null) {
								BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
								setup(attrs);
								view.setTag(attrs);
								view.layout((int) attrs.getPx(), (int) attrs.getPy(), (int) attrs.getPx() + (int) attrs.getWidth(), (int) attrs.getPy() + (int) attrs.getHeight());
							}
						}
					};
					// The root is built on the next layout pass after removeAllViews, when the
					// frame has its current size.
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							try {
								long t1 = System.currentTimeMillis();
								LogUtils.e("onGlobalLayout");
								final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
								globalItemAttrs.setId(model.getItem_id());
								globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
								globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
								// Fits the root's template size into the frame; the ratios found
								// here pass down to every child through parentItemAttrs.
								setup(globalItemAttrs);
								final RenderLayout renderLayout = new RenderLayout(LightAlbumPreview.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model);
								UIUtil.loadBitmap(LightAlbumPreview.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new OnLoadlistener() {
									@Override
									public void onLoad(final Bitmap bitmap) {
										// loadBitmap may call back off the UI thread, so view
										// changes are posted to the UI thread.
										LightAlbumPreview.this.runOnUiThread(new Runnable() {
											@SuppressLint("NewApi")
											@Override
											public void run() {
												renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
												for (Model _mi : model.getGroup_children()) {
													resolve(_mi, renderLayout, globalItemAttrs);
												}
												// The relayout listener is added just before the
												// root is added, so the layout pass caused by
												// addView places it.
												ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
												vto2.addOnGlobalLayoutListener(ogll);
												parentLayout.addView(renderLayout);
											}
										});

									}
								});
								long t2 = System.currentTimeMillis();
								LogUtils.e("t = " + (t2 - t1));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs after the try block, so a failed build still removes this
							// one-shot listener.
							parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
				} else {
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
					globalItemAttrs.setId(model.getItem_id());
					// Children have no setup call of their own; they reuse the root's scale so
					// that all parts share one coordinate mapping.
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
					globalItemAttrs.convert();

					final RenderLayout renderLayout = new RenderLayout(LightAlbumPreview.this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);

					UIUtil.loadBitmap(LightAlbumPreview.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new OnLoadlistener() {
						@Override
						public void onLoad(final Bitmap bitmap) {
							LightAlbumPreview.this.runOnUiThread(new Runnable() {
								@SuppressLint("NewApi")
								@Override
								public void run() {
									// A missing background leaves the group with no background but
									// still adds it and its children.
									if (bitmap != null) {
										renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
									}
									parentLayout.addView(renderLayout);
									for (Model _mi : model.getGroup_children()) {
										resolve(_mi, renderLayout, globalItemAttrs);
									}
								}
							});
						}
					});
				}
			} else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
				// Text, image, picture and editor leaves follow the same pattern: copy the parent
				// ratios, set template size and offset, convert to pixels, then hand the attrs to
				// the parent RenderLayout.
				final TextItemAttrs textItemAttrs = new TextItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
				textItemAttrs.setId(model.getItem_id());
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());

				textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				textItemAttrs.convert();

				textItemAttrs.setText(model.getText_text());
				textItemAttrs.setDefaultText(model.getText_defaultText());
				textItemAttrs.setSize(model.getText_size());
				textItemAttrs.setMaxCount(model.getText_maxCount());
				textItemAttrs.setModel(model);
				// The cast holds because leaves are only reached through a group branch, which
				// always passes a RenderLayout.
				RenderLayout parentLayout1 = (RenderLayout) parentLayout;
				parentLayout1.addView(textItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
				final ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
				imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
				imageItemAttrs.setId(model.getItem_id());
				imageItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				imageItemAttrs.setRatioH(parentItemAttrs.getRatioH());

				imageItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				imageItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				imageItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				imageItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				imageItemAttrs.convert();

				imageItemAttrs.setMaskName(model.getImage_mask());
				imageItemAttrs.setImageName(model.getImage_src());
				// This is the affine set by initAffine, in on-screen units.
				imageItemAttrs.setAffine(model.getImage_affine());
				imageItemAttrs.setModel(model);

				LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
				RenderLayout parentLayout1 = (RenderLayout) parentLayout;
				parentLayout1.addView(imageItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
				final PictureItemAttrs textItemAttrs = new PictureItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_PICTURE);
				textItemAttrs.setPicture_src(model.getPicture_src());
				textItemAttrs.setId(model.getItem_id());
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());

				textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				textItemAttrs.convert();
				textItemAttrs.setModel(model);

				RenderLayout parentLayout1 = (RenderLayout) parentLayout;
				parentLayout1.addView(textItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
				final EditorItemAttrs editorItemAttrs = new EditorItemAttrs();

				editorItemAttrs.setType(BaseItemAttrs.TYPE_EDITOR);
				// After makeAll this is the page's rendered thumbnail path, so the preview shows
				// the generated image.
				editorItemAttrs.setEditor_src(model.getEditor_src());
				editorItemAttrs.setId(model.getItem_id());
				editorItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				editorItemAttrs.setRatioH(parentItemAttrs.getRatioH());

				editorItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				editorItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				editorItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				editorItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				editorItemAttrs.convert();
				editorItemAttrs.setModel(model);
				
				RenderLayout parentLayout1 = (RenderLayout) parentLayout;
				parentLayout1.addView(editorItemAttrs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called each time a model finishes rendering. A model with a parent moves the parent on to
	 * its next child; a model without one is a finished page.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 完成一个元素
				Object[] result = (Object[]) msg.obj;

				// Only the first slot is read; some senders pass a one-item array.
				final Model model = (Model) result[0];
				Model modelFather = model.getModel();
				if (modelFather != null) {
					// This local index is the parent group's child cursor, not the page index
					// field used in the else branch.
					int index = modelFather.getMakeIndex();
					index++;
					modelFather.setMakeIndex(index);
					// The parent is already marked as made, so make skips its background and draws
					// the child at the new makeIndex, or reports the parent as finished when no
					// children are left.
					make(modelFather);
				} else {
					try {
						// Same cache folder that onCreate empties, so thumbnails last only until
						// the activity is next created.
						File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
						if (!basePath.exists()) {
							basePath.mkdirs();
						}
						File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
						sdFile.createNewFile();
						LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
						LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
						LogUtils.e("sdFile2 = " + Environment.getRootDirectory());

						// JPEG at quality 70; the bitmap is then recycled and rootCanvas is nulled
						// so that make allocates a fresh canvas for the next page.
						FileOutputStream fos = new FileOutputStream(sdFile);
						rootBitmap.compress(CompressFormat.JPEG, 70, fos);
						fos.flush();
						fos.close();
						rootCanvas = null;
						rootBitmap.recycle();
						for (SimpleTarget<Bitmap> target : targets) {
							if (target != null) {
								Glide.clear(target);
							}
						}
						targets.clear();
						LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
						// Reset so that the next page's root background is again drawn at (0,0).
						isSkipFirstGroupPosition = true;

						RequestUtil ru = new RequestUtil();
						// The returned copy's path goes into the preview item and is deleted in
						// onDestroy; the cache path is kept in thumbs for upload and display.
						String newPath = ru.saveFileToLocal(sdFile, false);
						PreviewImageItem item = new PreviewImageItem();
						item.setModel(model);
						item.setThumb(newPath);
						item.setCheck(false);
						items.add(item);
						
						thumbs.add(sdFile.getAbsolutePath());

						// Progress is shown as finished pages over all pages: with index 2 and 5
						// models, (2+1)/5 gives 60; the last page shows nothing because the loader
						// is removed next.
						if(index + 1< models.size()){
							double completePercent = ((double) (index+1)) / models.size();
							final int cp = (int) (completePercent * 100);
							load.showNum(cp);
						}
						
						// Moves to the next page; makeAll either renders it or finishes once index
						// reaches models.size().
						index++;
						makeAll();
					} catch (Exception e) {
						e.printStackTrace();
						removeLoad();
						ScApplication.getInstance().showToast("生成预览失败");
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * 依次生成每个editor的缩略图，全部完成后渲染预览
	 */
	private void makeAll() {
		// Renders pages one after another; each page's end comes back here through the handler or
		// check.
		if (index < models.size()) {
			check(models.get(index));
		} else {
			LogUtils.e("全部完成");
			// Thumbnails are given back to editor models in list order; thumbs has exactly one
			// entry per editor, so the counter lines up with them.
			addIndex = 0;
			for (int i = 0; i < models.size(); i++) {
				Model _model = models.get(i);
				if (_model.getType().equals("editor")) {
					_model.setEditor_src(thumbs.get(addIndex));
					addIndex++;
				}
			}
			// Rebuilds the screen from the root so that the new editor_src values are displayed.
			resolve(work.getDetail_client().get(0), rl_frame, null);
			removeLoad();
		}
	}

	/**
	 * Chooses the work for one page: an editor with no source is rendered, an editor with a source
	 * reuses it as its thumbnail, and any other type is skipped.
	 */
	private void check(Model model) {
		if (model.getType().equals("editor")) {
			if (TextUtils.isEmpty(model.getEditor_src())) {
				// Rendering starts at the first child of the editor detail, which becomes the page
				// root with no parent set.
				make((Model) model.getEditor_detail().getGroup_children().get(0));
			} else {
				thumbs.add(model.getEditor_src());
				index++;
				makeAll();
			}
		} else {
			index++;
			makeAll();
		}
	}

	/**
	 * 生成单个模板
	 * 
	 * @param model
	 */
	private void make(final Model model) {
		// Draws one model into the page bitmap, then reports completion through handler message 0
		// so that siblings are drawn strictly one at a time. The bitmap is sized from the first
		// model made on a page, which is the page root, and filled white.
		if (rootCanvas == null) {
			rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Config.ARGB_8888);
			rootCanvas = new Canvas(rootBitmap);
			rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
		}

		float _x = 0;
		float _y = 0;

		// Adds up the offsets of every ancestor except the topmost. For a child at (30,40) inside
		// a group at (100,50) whose parent is the page root, px and py become (130,90); the root's
		// own offset is left out.
		Model parentModel = model.getModel();
		while (parentModel != null && parentModel.getModel() != null) {
			_x += Float.parseFloat(parentModel.getX());
			_y += Float.parseFloat(parentModel.getY());
			parentModel = parentModel.getModel();
		}
		_x += Float.parseFloat(model.getX());
		_y += Float.parseFloat(model.getY());

		LogUtils.e("_x = " + _x);
		LogUtils.e("_y = " + _y);

		final float px = _x;
		final float py = _y;

		// A group first draws its background and marks itself as made, then walks its children
		// using makeIndex; the handler moves makeIndex forward after each child finishes.
		if (model.getType().equals("group")) {
			if (model.isMaked()) {
				if (model.getMakeIndex() < model.getGroup_children().size()) {
					Model _model = model.getGroup_children().get(model.getMakeIndex());
					_model.setModel(model);
					make(_model);
				} else {
					LogUtils.e("完成一个");
					Object[] objs = new Object[2];
					objs[0] = model;
					objs[1] = model.getBitmap();

					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = objs;
					handler.sendMessage(msg);
				}
			} else {
				// The background is requested at page-bitmap scale so that it can be drawn without
				// resizing.
				UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new OnLoadlistener() {
					@Override
					public void onLoad(final Bitmap bitmap) {
						if (bitmap != null) {
							if (isSkipFirstGroupPosition) {
								rootCanvas.drawBitmap(bitmap, 0, 0, paint);
								isSkipFirstGroupPosition = false;
							} else {
								rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
							}
						} else {
							// With no background, a rectangle is drawn with alpha 0; the alpha
							// goes back to 255 afterwards because the same paint draws every later
							// bitmap.
							paint.setAlpha(0);
							if (isSkipFirstGroupPosition) {
								rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
								isSkipFirstGroupPosition = false;
							} else {
								rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
							}
							paint.setAlpha(255);
						}

						// Marked before calling make again so that the next call takes the made
						// branch and does not reload the background.
						model.setMaked(true);
						if (model.getMakeIndex() < model.getGroup_children().size()) {
							Model _model = model.getGroup_children().get(model.getMakeIndex());
							LogUtils.e("_model.getType() = " + _model.getType());
							_model.setModel(model);
							make(_model);
						} else {
							// A group with no children calls make on itself again, which now
							// reports it finished.
							make(model);
						}
					}
				});
			}
		} else if (model.getType().equals("image")) {
			// Only the bounds are decoded so that the target can be sized to the photo's scaled
			// pixel size without loading the pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inJustDecodeBounds = true;// 首先不加载图片,仅获取图片尺寸

			BitmapFactory.decodeFile(model.getImage_src(), options);
			int outWidth;
			int outHeight;
			// A photo reported as rotated has its width and height swapped, to match the
			// orientation Glide delivers.
			if (UIUtil.isRotate(model.getImage_src())) {
				outWidth = (int) (options.outHeight * ratio);
				outHeight = (int) (options.outWidth * ratio);
			} else {
				outWidth = (int) (options.outWidth * ratio);
				outHeight = (int) (options.outHeight * ratio);
			}
			
			// A failed load still reports completion, so the page continues without this photo.
			SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					handler.obtainMessage(0, new Object[] { model }).sendToTarget();
				}

				@Override
				public void onResourceReady(final Bitmap imageBitmap, GlideAnimation<? super Bitmap> arg1) {
					LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());

					// The photo and its mask are drawn into their own layer, so that DST_IN clips
					// only this photo. The layer is restored once the mask, if any, has been applied.
					final int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);

					Matrix matrix_orign = new Matrix();
					String affine = model.getImage_affine();
					LogUtils.e("原始affine = " + affine);
					
					// The stored affine translation is in screen pixels from initAffine; dividing
					// by ratioW and ratioH turns it back into template units, and the result is
					// written back to the model.
					matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
					float[] f2 = new float[9];
					matrix_orign.getValues(f2);
					f2[2] *= (1 / model.getRatioW());
					f2[5] *= (1 / model.getRatioH());
					matrix_orign.setValues(f2);
					LogUtils.e("改变后affine = " + matrix_orign.toShortString());
					model.setImage_affine(UIUtil.matrixToString(matrix_orign));
					
					// Moves the photo from frame-local coordinates to page coordinates.
					matrix_orign.postTranslate(px, py);
					
					float[] f = new float[9];
					matrix_orign.getValues(f);
					// Only the translation is scaled because the bitmap is already decoded at
					// ratio size: a pixel at p in the full photo is at r·p in the small one, and
					// r·(s·p + t) equals s·(r·p) + r·t.
					f[2] *= ratio;
					f[5] *= ratio;
					matrix_orign.setValues(f);

					rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

					// A mask is applied inside the saved layer, and the layer is restored
					// afterwards in both branches, so the mask clips only this photo.
					if (!TextUtils.isEmpty(model.getImage_mask())) {
						RequestUtil ru = new RequestUtil();
						ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new OnDonelistener() {
							@Override
							public void onDone(final File file) {
								try {
									SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {
										@Override
										public void onResourceReady(final Bitmap maskBitmap, GlideAnimation<? super Bitmap> arg1) {
											// DST_IN keeps the photo's pixels only where the mask
											// has alpha; the xfermode is cleared straight away
											// because the paint is shared.
											paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
											rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
											paint.setXfermode(null);

											rootCanvas.restoreToCount(sc);

											Object[] objs = new Object[2];
											objs[0] = model;
											Message msg = handler.obtainMessage();
											msg.what = 0;
											msg.obj = objs;
											handler.sendMessage(msg);
										}
									};
									// The mask is stretched to the frame size so that it lines up
									// with the rectangle drawn below.
									Glide.with(LightAlbumPreview.this).load(file.getAbsolutePath()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_mask);
									targets.add(target_mask);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, null);
					} else {
						rootCanvas.restoreToCount(sc);
						Object[] objs = new Object[2];
						objs[0] = model;
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = objs;
						handler.sendMessage(msg);
					}
				}
			};
			Glide.with(this).load("file://" + model.getImage_src()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_image);
			targets.add(target_image);
		} else if (model.getType().equals("text")) {
			LogUtils.e("make text");
			// Empty text draws nothing, but completion is still reported so that the page carries
			// on.
			if (!TextUtils.isEmpty(model.getText_text())) {
				Paint paintText = new Paint();
				paintText.setStyle(Paint.Style.FILL);
				paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
				paintText.setColor(Color.parseColor("#444444"));
				paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				paintText.setAntiAlias(true);
				paintText.setTextAlign(Align.CENTER);
				RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);
				FontMetrics fontMetrics = paintText.getFontMetrics();
				// Centres the glyphs vertically: for a rect from 100 to 140 with font top -20 and
				// bottom 5, the baseline is (240 - 5 + 20) / 2 = 127.5, putting the glyph box from
				// 107.5 to 132.5, centred on 120.
				float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
				rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
			}
			Object[] objs = new Object[2];
			objs[0] = model;
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.obj = objs;
			handler.sendMessage(msg);
		} else if (model.getType().equals("picture")) {
			if (!TextUtils.isEmpty(model.getPicture_src())) {
				final Paint paintText = new Paint();
				paintText.setFilterBitmap(false);
				paintText.setStyle(Paint.Style.FILL);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inJustDecodeBounds = true;// 首先不加载图片,仅获取图片尺寸
				RequestUtil ru = new RequestUtil();
				// The picture file is fetched first; the later steps run in its callback.
				ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new OnDonelistener() {
					@Override
					public void onDone(final File file) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						// Loaded at its native size and then stretched into the frame rectangle
						// below.
						Glide.with(LightAlbumPreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
							@Override
							public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> arg1) {
								// The canvas check skips drawing if the page was already saved and
								// rootCanvas cleared.
								if (bitmap != null && rootCanvas != null) {
									rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
								}
								Object[] objs = new Object[2];
								objs[0] = model;
								Message msg = handler.obtainMessage();
								msg.what = 0;
								msg.obj = objs;
								handler.sendMessage(msg);
							}
						});

					}
				}, null);
			} else {
				// A picture with no source has nothing to draw and finishes at once.
				handler.obtainMessage(0, new Object[] { model }).sendToTarget();
			}
		}
	}

	boolean isCover = false;

	/**
	 * 设置item image的图片资源文件
	 */
	public void setImageInfo(Model model) {
		// Goes depth first through groups and editor details and gives each image slot the next
		// chosen photo. Each image past the end of the chosen list throws, is caught and logged
		// here, and keeps its old source.
		try {
			if (model.getType().equals("group")) {
				for (Model _model : model.getGroup_children()) {
					setImageInfo(_model);
				}
			} else if (model.getType().equals("image")) {
				Image image = images.get(addIndex);
				LogUtils.e("image.getPath() = " + image.getPath());
				model.setImage_src(image.getPath());
				model.setImage_local(image.getPath());
				// Shared counter: the first image of the second page takes the photo after the
				// last one used by the first page.
				addIndex++;
			} else if (model.getType().equals("editor")) {
				setImageInfo(model.getEditor_detail());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("加载模型数量错误");
		}
	}

	/**
	 * Rewrites each image leaf's affine, in screen pixels, so that the photo fills its frame like
	 * a centre crop. The photo's centre is moved onto the frame centre, and a uniform scale around
	 * that centre makes the shorter side fit; if the other side is still too short, a second scale
	 * enlarges it further. Group children are handled recursively with the same attrs.
	 */
	public void initAffine(Model _model, BaseItemAttrs attrs) {

		if (_model.getType().equals("group")) {
			for (Model model_child : _model.getGroup_children()) {
				initAffine(model_child, attrs);
			}
		} else if (_model.getType().equals("image")) {
			// Saved on the model so that make can later turn the translation back into template
			// units.
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());

			// The existing affine is the starting point; the centring and scaling below are
			// applied after it.
			Matrix matrix = new Matrix();
			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));

			// 将原始affine转化为比例型 要乘以 背景的比例
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			// Frame size in screen pixels; its centre is the pivot for both scales.
			float width = (float) (width_orign * attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			float point_w = width / 2;
			float point_h = height / 2;

			LogUtils.d("nemo initaffine point_w : " + point_w);
			LogUtils.d("nemo initaffine point_w : " + point_h);

			// 原始图片边框中点
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inJustDecodeBounds = true;// 首先不加载图片,仅获取图片尺寸

			BitmapFactory.decodeFile(_model.getImage_src(), options);

			// Pixel size of the photo file, read without decoding its pixels.
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;

			LogUtils.d("nemo initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));

			// 如果图片旋转，宽高要调换赋值
			double image_width;
			double image_height;
			if (UIUtil.isRotate(_model.getImage_src())) {
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			} else {
				image_width = (float) (image_width_orign * attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}
			float image_point_w = (float) (image_width / 2);
			float image_point_h = (float) (image_height / 2);

			// Moves the photo centre onto the frame centre: a 100x300 photo in a 200x100 frame
			// moves by (50,-100).
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;
			matrix.postTranslate(dis_w, dis_h);

			LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

			// 以图片较短的一边为基准计算缩放比例
			double image_min = Math.min(image_width, image_height);

			LogUtils.d("nemo image src w: " + image_width);
			LogUtils.d("nemo image src h " + image_height);

			// When both sides are equal, the width branch is taken.
			if (image_min == image_width) {
				// 根据比例得到高度
				float image_after_scale_w = width;
				// Frame 200x100 with photo 100x300: the width becomes 200 and the height 600, a
				// uniform scale of 2, which already covers the frame height of 100.
				double image_ratioWH = image_width / image_height;
				float image_after_scale_h = (float) (width / image_ratioWH);

				// 从image最原始宽高比 scale 到框的大小
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);

				// 当以宽为基准时可能渲染后高度无法达到even-fill效果
				if (image_after_scale_h < height) {
					// Frame 100x300 with photo 200x300: the first step gives 100x150, which is too
					// short, so it is scaled by a further 2 to 200x300, covering the frame.
					float currentW = image_after_scale_w;
					float currentH = image_after_scale_h;
					image_ratioWH = currentW / currentH;
					image_after_scale_h = height;

					sx = (float) (height * image_ratioWH) / currentW;
					sy = image_after_scale_h / currentH;
					matrix.postScale(sx, sy, point_w, point_h);
				}
			} else {
				// 根据比例得到宽度
				float image_after_scale_h = height;
				double image_ratioWH = image_width / image_height;
				float image_after_scale_w = (float) (height * image_ratioWH);

				// 从image最原始宽高比 scale 到框的大小
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);

				// 当以高为基准时可能渲染后宽度无法达到even-fill效果
				if (image_after_scale_w < width) {
					// Mirror of the width branch: a frame wider than the height-fitted photo is
					// filled by a further uniform scale.
					float currentW = image_after_scale_w;
					float currentH = image_after_scale_h;
					image_ratioWH = currentW / currentH;
					image_after_scale_w = width;
					image_after_scale_h = (float) (width / image_ratioWH);

					sx = image_after_scale_w / currentW;
					sy = image_after_scale_h / currentH;
					matrix.postScale(sx, sy, point_w, point_h);
				}
			}

			LogUtils.e("matrixx    postScale    " + matrix.toShortString());

			// Stored as a string, replacing the old affine; make later reads this value.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}

	/**
	 * Fits a template of width_origin by height_origin into the frame, keeping its aspect ratio,
	 * and writes the pixel size, offsets and the two template-to-pixel ratios into the attrs. It
	 * returns the same object it was given.
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
		double px, py, ratio, ratioW, ratioH;
		int width, height;

		// Aspect ratio of the template; the fitted width always follows from the height through
		// it.
		ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
		int height_phone = 0;

		// The physical screen height is read through reflection; if that fails, height_phone stays
		// 0 and the simpler layout below is used.
		try {
			Display display = this.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm1 = new DisplayMetrics();
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm1);
			height_phone = dm1.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (height_phone <= 0) {
			int frameWidth1 = rl_frame.getWidth();
			int frameHeight1 = rl_frame.getHeight();
			// 20dp of margin is kept above and below the page.
			final int Margin = UIUtil.getInstance(this).convertDIP2PX(20);
			py = Margin;
			height = frameHeight1 - Margin * 2;
			width = (int) (height * ratio);

			// Reduces the height 20px at a time until the width fits inside the frame.
			while (width >= frameWidth1) {
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}

			// Integer division before widening to double, so an odd leftover is rounded down.
			px = (frameWidth1 - width) / 2;

			// Worked case: a 600-unit-wide template fitted to 1065px gives ratioW 1.775, which
			// converts every child coordinate.
			ratioW = width / baseItemAttrs.getWidth_origin();
			ratioH = height / baseItemAttrs.getHeight_origin();
			
			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		} else {

			Rect r = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int screenHeight = r.bottom;
			
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			final int Margin = UIUtil.getInstance(this).convertDIP2PX(20);
			
			// 可见区域占满整屏时减去导航栏高度
			if (screenHeight == height_phone) {
				// When the visible area reaches the full screen height, the navigation bar is
				// inside the frame, so its height is taken off before fitting.
				int navHeight = getNavigationBarHeight();
				frameHeight = frameHeight - navHeight;
			}
			
			height = frameHeight - Margin * 2;
			
			width = (int) (height * ratio);

			// Frame 1080x1600, margin 60px, ratio 0.75: height 1480 gives width 1110, then 1460
			// gives 1095, then 1440 gives 1080, then 1420 gives 1065, which fits.
			while (width >= frameWidth) {
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			
			px = (frameWidth - width) / 2;
			// Uses the frame's real height, so the page stays centred in the whole frame even when
			// navHeight was subtracted above.
			py = (rl_frame.getHeight() - height) / 2;

			ratioW = width / baseItemAttrs.getWidth_origin();
			ratioH = height / baseItemAttrs.getHeight_origin();

			// The extra pixel is added after the ratios are computed, so the ratios do not include
			// it.
			width += 1;
			height += 1;
			px += 1;
			py += 1;

			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}

		return baseItemAttrs;
	}

	/**
	 * Listener that places the root view again on each frame layout; resolve keeps one at a time.
	 */
	OnGlobalLayoutListener ogll;

	/**
	 * Reads the system navigation bar dimen by name, and returns 0 if the resource does not exist.
	 */
	public int getNavigationBarHeight() {
		int result = 0;
		Resources res = this.getResources();
		int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * A returned model replaces the page with the same item id, and every page is gone through
	 * again from the start; pages whose editor still has a source reuse it in check, so the
	 * replaced page is re-rendered only if its source is empty.
	 */
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent intent) {
		super.onActivityResult(arg0, arg1, intent);
		if (intent != null) {
			Model model = (Model) intent.getSerializableExtra("model");
			if (model != null) {
				replaceModleById(model);
				index = 0;
				thumbs.clear();
				items.clear();
				
				makeAll();
			} else if ("true".equals(intent.getStringExtra("isSuccess"))) {
				// Login reports success this way; the upload it interrupted goes on.
				handler_upload.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Cleared when the submitted cover is shown; doFinish uses it to choose where back goes.
	 */
	boolean isEdit = true;

	/**
	 * Replaces in place so that the page order, and therefore the thumbnail order, stays the same;
	 * an unknown id changes nothing.
	 */
	private void replaceModleById(Model newModel) {
		int index = -1;
		for (int i = 0; i < models.size(); i++) {
			Model model = models.get(i);
			if (model.getItem_id().equals(newModel.getItem_id())) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			models.remove(index);
			models.add(index, newModel);
		}
	}

	/**
	 * Shows a fresh loading fragment in fl_load; replace means calling this twice leaves only one.
	 */
	private void initLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		load = new Load(2);
		transaction.replace(R.id.fl_load, load);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Removes the fragment created by the latest initLoad; state loss is allowed because this can
	 * run from async callbacks.
	 */
	private void removeLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// Both title-bar sides send clicks to onClick; the right side starts upload or sharing.
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);

		vs_frame = (ViewStub) findViewById(R.id.vs_frame);

		TextView tv_title_center = (TextView) findViewById(R.id.tv_title_center);
		tv_title_center.setText("预览");

		tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			if (!isProcessing) {
				if (work.getState() < 5) {
					todo = TODO_TOSHARE;
					processWork();
				} else {
					toShare();
				}
			}
			break;
		default:
			break;
		}
	}

	boolean isPause = false;
	boolean isProcessing = false;
	/**
	 * Action to run after a successful upload; resetUploadInfos reads it and sets it back to -1.
	 */
	int todo = -1;
	private final int TODO_SAVE = 0;

	private final int TODO_SHOW = 2;
	private final int TODO_SHARE = 3;
	private final int TODO_TOSHARE = 4;

	/**
	 * Entry point to the upload state machine. Without a logged-in user it opens Login, and a
	 * successful login comes back through onActivityResult to call this again.
	 */
	public void processWork() {
		User user = ScApplication.getInstance().getUser_2();
		if (user != null) {
			isProcessing = true;
			// A retry after a failure (which set isPause) goes on from the stored state.
			isPause = false;
			ScApplication.getInstance().dismissDialog();
			dialog = ScApplication.getInstance().showDialogNum(this, "正在上传...");

			checkWorkState();
		} else {
			startActivityForResult(new Intent(this, Login.class), 0);
		}
	}

	/**
	 * Marks the work as rendered (state 1) and saves it; the id returned by updateWork replaces
	 * workId so that later reloads find this record.
	 */
	public void confirmWork() {
		isCover = true;
		work.setState(1);
		workId = wd.updateWork(work);
	}

	public void resetUploadInfos(boolean isSuccess) {
		ScApplication.getInstance().dismissDialog();
		dialog = null;
		if (isSuccess) {
			switch (todo) {
			case TODO_SAVE:
				todo = -1;
				ScApplication.getInstance().showToast("保存成功");
				break;

			case TODO_SHOW:
				todo = -1;
				Intent intent = new Intent(this, Main.class);
				intent.setFlags(67108864);
				intent.addFlags(536870912);
				startActivity(intent);
				break;
			case TODO_SHARE:
				todo = -1;
				Intent intent1 = new Intent(this, Share.class);
				intent1.putExtra("shareId", work.getJson());
				intent1.putExtra("shareType", work.getType());

				startActivity(intent1);
				break;
			case TODO_TOSHARE:
				todo = -1;
				toShare();
			default:
				break;
			}
		} else {
			// The record holds the last state saved by checkWorkState, so finished steps are not
			// repeated on retry.
			work = wd.queryOneById(work.getMid());
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			dialog = ScApplication.getInstance().showDialogTwoButton(this, "由于您的网络原因上传中断", 2, new OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					dialog = null;
				}
			}, new OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					dialog = null;
					processWork();
				}
			});
			dialog.setCancelText("放弃");
			dialog.setConfirmText("重新上传");
		}
	}

	/**
	 * Shows upload progress on the dialog opened by processWork.
	 */
	public void updateUploadInfos() {
		LogUtils.e("共需上传 = " + uploadTotal);
		LogUtils.e("已经上传 = " + uploadedNum);
		dialog.setProgressMax(uploadTotal);
		dialog.setProgress(uploadedNum);
	}

	/**
	 * uploadTotal is set once per run (0 means not set yet); uploadIndex is the cursor of
	 * uploadThumbs, where -1 means before the first thumbnail.
	 */
	int uploadTotal = 0, uploadedNum = 0, uploadIndex = -1;
	private RenderUtil renderUtil;

	/**
	 * Runs the step for the current saved state and moves on by saving the next state and calling
	 * itself again: 0 renders the cover, 1 uploads the cover and thumbnails, 2 uploads the JSON, 3
	 * submits, and 5 finishes. Nothing happens while isPause is set.
	 */
	public void checkWorkState() {
		if (!isPause) {
			switch (work.getState()) {
			case 0:
				LogUtils.e("当前状态 = STATE_INIT");

				if (renderUtil == null) {
					renderUtil = new RenderUtil(this, work);
				}
				// Renders the cover image; its file path is kept in mCoverUrl, a field that is not
				// saved.
				renderUtil.make(work.getDetail_client().get(0), new OnDonelistener() {
					@Override
					public void onDone(final File file) {
						mCoverUrl = file.getAbsolutePath();
						confirmWork();
						checkWorkState();

					}
				}, new OnFinshListener<Integer>() {
					@Override
					public void onFinsh(final Integer integer) {
						LogUtils.d("MagnetAlbumPreview -> onFinsh: " + uploadedNum);
					}
				});
				break;
			case 1:
				LogUtils.e("当前状态 = STATE_MAKED");
				// If the cover path is gone, as after a reload, the state goes back to 0 so that
				// the cover is rendered again.
				if (mCoverUrl == null) {
					work.setState(0);
					checkWorkState();
					break;
				}
				if (uploadTotal == 0) {
					// One slot per thumbnail plus one for the cover.
					uploadTotal = thumbs.size() + 1;
					handler_upload.sendEmptyMessage(2);
				}
				final File coverFile = new File(mCoverUrl);
				uploadCover(coverFile, new OnFinishlistener() {
					@Override
					public void onFinish(Object result) {
						// Files are referenced by "length-sha256", the same form used for
						// thumbnails and image sources below.
						Long length = coverFile.length();
						String sha = ru.encodeSHA256(coverFile);
						final String param = length + "-" + sha;
						LogUtils.d("PhotoWallPreview -> coverimage: " + param);
						work.setCoverurl(param);
						wd.updateWork(work);
						// Thumbnails are uploaded only after the cover has finished.
						uploadThumbs(new OnFinishlistener() {
							@Override
							public void onFinish(Object result) {
								// Null paths are skipped, so the stored list can be shorter than
								// thumbs.
								List<String> _thumbs = new ArrayList<String>();
								for (String pi : thumbs) {
									if (pi != null) {
										Long length = new File(pi).length();
										String sha = ru.encodeSHA256(new File(pi));
										final String param = length + "-" + sha;
										LogUtils.i("PhotoWallPreview -> uploadThumbs: " + param);
										_thumbs.add(param);
									}
								}
								work.setThumbs(_thumbs);
								work.setState(2);
								wd.updateWork(work);
								checkWorkState();
							}
						});
					}
				});
				break;
			case 2:
				LogUtils.e("当前状态 = STATE_THUMBED");
				// Collects the editor detail of every page, and these details become the work's
				// detail list for the JSON.
				List<Model> detail = getDetail(null);
				work.setDetail(detail);

				List<Model> models = work.getDetail();
				for (int i = 0; i < models.size(); i++) {
					Model model = models.get(i);
					// Pages marked as cover are skipped; for the others, only the first image
					// found depth first gets the file reference in place of its local path.
					if (model.getModeltype() == null || !model.getModeltype().equals("cover")) {
						Model imageModel = getFirstImage(model);
						if (imageModel != null) {
							File file = new File(imageModel.getImage_local());
							long length = file.length();
							String sha = ru.encodeSHA256(file);
							final String param = String.valueOf(length) + "-" + sha;
							imageModel.setImage_src(param);
						}
					}
				}

				// When the counter is still 0, the JSON upload counts as the single item of
				// progress.
				if (uploadTotal == 0) {
					uploadTotal = 1;
					handler_upload.sendEmptyMessage(2);
				}

				// 转化affine
				for (Model model : work.getDetail()) {
					// Rewrites affines into the row form that goes into the uploaded JSON.
					changeAffine(model);
				}

				// makeJson returns null on failure, and uploadJson then reports failure.
				uploadJson(makeJson(), new OnFinishlistener() {
					@Override
					public void onFinish(Object result) {
						// The value stored as the JSON reference is the file's sha, passed by
						// uploadJson.
						work.setState(3);
						work.setJson((String) result);
						wd.updateWork(work);
						checkWorkState();
					}
				});
				break;
			case 3:
				LogUtils.e("当前状态 = STATE_JSONED");
				// addWork moves to state 5 itself on success.
				addWork();
				break;
			case 5:
				LogUtils.e("当前状态 = STATE_SUBMITED");
				isProcessing = false;
				handler_upload.sendEmptyMessage(1);
				break;
			case 6:
				LogUtils.e("当前状态 = STATE_CHECKED");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Local path of the rendered cover, set only by the state 0 step.
	 */
	String mCoverUrl;

	/**
	 * Asks the server about the file first: 404 means it must be uploaded, and 200 means it is
	 * already there and the step is done. Errors and non-200 upload status go to the failure path
	 * through message 0.
	 */
	public void uploadCover(final File file, final OnFinishlistener ofl) {
		LogUtils.d("PhotoWallPreview -> uploadCover: " + file.getAbsolutePath());
		ru.checkFile(TAG, file, new onCheckDone() {
			@Override
			public void onDone(String result, String sha) {
				if (result.equals("404")) {
					ru.uploadFile(file, sha, new onUploadDone() {
						@Override
						public void onDone(String result) {
							LogUtils.e("Cover上传result = " + result);
							String status = JSON.parseObject(result).getString("status");
							if (status.equals("200")) {
								LogUtils.e("Cover上传成功" + result);
								ofl.onFinish(result);
							} else {
								LogUtils.e("Cover上传失败" + result);
								handler_upload.sendEmptyMessage(0);
							}
						}

						@Override
						public void onFailure(String result) {
							LogUtils.e("Cover上传出错 = " + result);
							handler_upload.sendEmptyMessage(0);
						}
					});
				} else if (result.equals("200")) {
					// Already on the server, so the upload is skipped.
					LogUtils.e("Cover已有文件" + result);
					ofl.onFinish(result);
				}
			}

			@Override
			public void onFailure(String e, String sha) {
				LogUtils.e("Cover校验出错 = " + e);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Message codes: 0 failure, 1 finished, 2 refresh progress, 3 restart, 4 and 5 network toast,
	 * 6 one file done. Nothing is handled while isPause is true. Code 0 itself sets isPause, so
	 * later messages are ignored until onResume or a retry's processWork.
	 */
	Handler handler_upload = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (!isPause) {
				switch (msg.what) {
				case 0:
					ScApplication.getInstance().dismissDialog();
					isPause = true;
					isProcessing = false;
					ru.cancelUpload();
					uploadedNum = 0;
					uploadIndex = -1;
					resetUploadInfos(false);
					ScApplication.getInstance().showToast("上传失败");
					isProcessing = false;
					break;
				case 1:
					resetUploadInfos(true);
					break;
				case 2:
					updateUploadInfos();
					break;
				case 3:
					processWork();
					break;
				case 4:
					ScApplication.getInstance().showToast("网络失败");
					break;
				case 5:
					ScApplication.getInstance().showToast("网络失败");
					break;
				case 6:
					uploadedNum++;
					updateUploadInfos();
					break;
				default:
					break;
				}
			}
			return false;
		}

	});

	/**
	 * Also runs when the activity returns, which is when work may be null after onPause.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (work == null) {
			work = wd.queryOneById(workId);
		}

		// Preview items of a submitted work are no longer editable.
		if (work.getState() >= 5) {
			for (PreviewImageItem item : items) {
				if (item != null) {
					item.setEdit(false);
				}
			}
		}

		// When opened from the cart, the right-hand title text is hidden.
		if (isCart) {
			tv_titlebar_right_text.setVisibility(View.INVISIBLE);
		}
	}
	boolean isCart = false;

	/**
	 * Submits the uploaded JSON reference. Status 200 moves the work to state 5; anything else
	 * goes through the upload failure path and leaves the state at 3.
	 */
	public void addWork() {
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance().showDialogNoButton(this, "正在提交...");
		LogUtils.e("work.getJson() = " + work.getJson());
		LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
		// Only the JSON file's reference is sent; the server reads the rest from the uploaded
		// file.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("json", work.getJson());
		RequestUtil ru = new RequestUtil();
		ru.addWork(TAG, params, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.e("提交作品response = " + response);
				if (JSON.parseObject(response).getString("status").equals("200")) {
					LogUtils.e("提交作品成功！");
					work.setState(5);
					wd.updateWork(work);
					checkWorkState();
				} else {
					LogUtils.e("提交作品错误！");
					handler_upload.sendEmptyMessage(0);

				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtils.e("提交作品失败！");
				handler_upload.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Same check-then-upload flow as uploadCover, but any check result other than 404 counts as
	 * already uploaded, and each success sends message 6 before continuing, unless the upload was
	 * paused in the meantime.
	 */
	public void uploadJson(final File file, final OnFinishlistener ofl) {
		if (!isPause) {
			// A null file means makeJson failed.
			if (file == null) {
				handler_upload.sendEmptyMessage(0);
				return;
			}
			ru.checkFile(TAG, file, new onCheckDone() {
				@Override
				public void onDone(String result, String sha) {
					if (result.equals("404")) {
						ru.uploadFile(file, sha, new onUploadDone() {
							@Override
							public void onDone(String result) {
								LogUtils.e("上传result = " + result);
								String status = JSON.parseObject(result).getString("status");
								if (status.equals("200")) {
									LogUtils.e("上传成功" + result);
									// Counts one finished file on the progress dialog.
									handler_upload.sendEmptyMessage(6);
									if (!isPause) {
										ofl.onFinish(sha);
									}
								} else {
									LogUtils.e("上传失败" + result);
									handler_upload.sendEmptyMessage(0);
								}
							}

							@Override
							public void onFailure(String result) {
								Log.e("qk", "上传出错 tryCount = ");
								handler_upload.sendEmptyMessage(0);
							}
						});
					} else {
						LogUtils.e("已有文件" + result);
						handler_upload.sendEmptyMessage(6);
						if (!isPause) {
							ofl.onFinish(sha);
						}
					}
				}

				@Override
				public void onFailure(String e, String sha) {
					LogUtils.e("校验出错 = " + e);
					handler_upload.sendEmptyMessage(0);
				}
			});
		}
	}

	/**
	 * Serialises the whole work with fastjson and writes it to a new timestamped file in the json
	 * folder. It returns null on any error, including I/O errors rethrown by the inner copy.
	 */
	public File makeJson() {
		File sdFile = null;
		try {
			LogUtils.e("work name = " + work.getName());
			// The work already holds the detail list and affines rewritten in state 2.
			String str = JSON.toJSONString(work);
			LogUtils.e("str = " + str);
			File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");
			if (!basePath.exists()) {
				basePath.mkdirs();
			}
			sdFile = new File(basePath, System.currentTimeMillis() + ".json");
			sdFile.createNewFile();
			BufferedReader in = null;
			try {
				in = new BufferedReader(new StringReader(str));
				BufferedWriter out = new BufferedWriter(new FileWriter(sdFile));
				int len = -1;
				char[] buf = new char[1024];
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			LogUtils.e("生成JSON文件 = " + sdFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			// Null tells uploadJson to report failure.
			sdFile = null;
		}
		return sdFile;
	}

	/**
	 * 递归收集所有editor的detail模型
	 * 
	 * @param models
	 * @return
	 */
	private List<Model> getDetail(List<Model> models) {
		// A null argument means starting from the work's client detail roots.
		if (models == null) {
			models = work.getDetail_client();
		}
		List<Model> detail = new ArrayList<Model>();
		for (int i = 0; i < models.size(); i++) {
			Model _model = models.get(i);
			// Groups are searched recursively; any other model adds its editor_detail when
			// present, so the result lists editor pages in tree order.
			if (_model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
				List<Model> _detail = getDetail(_model.getGroup_children());
				detail.addAll(_detail);
			} else {
				if (_model.getEditor_detail() != null) {
					detail.add(_model.getEditor_detail());
				}
			}
		}
		return detail;
	}

	/**
	 * Rewrites each image affine as three rows separated by "; ": the values 1,0,5,0,1,7,0,0,1
	 * become "1.0 0.0 5.0; 0.0 1.0 7.0; 0.0 0.0 1.0", with no separator after the last value.
	 */
	public void changeAffine(Model model) {
		if (model.getType().equals("group")) {
			for (Model _model : model.getGroup_children()) {
				changeAffine(_model);
			}
		} else if (model.getType().equals("image")) {
			String affine = "";
			float[] matrix_float = UIUtil.stringToFloat(model.getImage_affine());
			for (int i = 0; i < matrix_float.length; i++) {
				float f = matrix_float[i];
				affine += f;
				if (i == 2 || i == 5) {
					affine += "; ";
				} else if (i != 8) {
					affine += " ";
				}
			}
			model.setImage_affine(affine);
			LogUtils.e("修改affine = " + affine);
		}
	}

	/**
	 * Depth-first search that returns the first image leaf, or null if the tree has none.
	 */
	public Model getFirstImage(Model model) {
		if (model.getType().equals("group")) {
			for (Model _model : model.getGroup_children()) {
				Model _model1 = getFirstImage(_model);
				if (_model1 != null) {
					return _model1;
				}
			}
			return null;
		} else {
			if (model.getType().equals("image")) {
				return model;
			}
			return null;
		}
	}

	/**
	 * Uploads thumbnails one at a time: each success calls this again with the next index, and
	 * after the last one the cursor is reset to -1 and ofl is called. A pause stops the chain
	 * where it is.
	 */
	public void uploadThumbs(OnFinishlistener ofl) {
		if (!isPause) {
			uploadIndex++;
			if (uploadIndex < thumbs.size()) {
				String path = thumbs.get(uploadIndex);
				doUploadThumbs(new File(path), ofl);
			} else {
				uploadIndex = -1;
				if (ofl != null) {
					ofl.onFinish(null);
				}
			}
		}
	}

	/**
	 * Checks, and if the server answers 404 uploads, one thumbnail; on success it continues with
	 * uploadThumbs, and any error sends failure message 0.
	 */
	public void doUploadThumbs(final File file, final OnFinishlistener ofl) {
		ru.checkFile(TAG, file, new onCheckDone() {
			@Override
			public void onDone(String result, String sha) {
				LogUtils.e("校验 result = " + result);
				if (result.equals("404")) {
					ru.uploadFile(file, sha, new onUploadDone() {
						@Override
						public void onDone(String result) {
							LogUtils.e("上传result = " + result);
							String status = JSON.parseObject(result).getString("status");
							if (status.equals("200")) {
								LogUtils.e("上传成功" + result);
								handler_upload.sendEmptyMessage(6);
								uploadThumbs(ofl);
							} else {
								LogUtils.e("上传失败" + result);
								handler_upload.sendEmptyMessage(0);
							}
						}

						@Override
						public void onFailure(String result) {
							LogUtils.e("上传出错 = " + result);
							handler_upload.sendEmptyMessage(0);
						}
					});
				} else if (result.equals("200")) {
					LogUtils.e("已有文件" + result);
					handler_upload.sendEmptyMessage(6);
					uploadThumbs(ofl);
				}
			}

			@Override
			public void onFailure(String e, String sha) {
				LogUtils.e("校验出错 = " + e);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Opens the purchase screen with the current work.
	 */
	public void toShare() {
		Intent intent = new Intent(this, PreBuy.class);
		intent.putExtra("work", work);
		startActivity(intent);
	}

	/**
	 * Restarts an upload that onPause stopped. A failure clears isProcessing, so after a failure
	 * only the retry button restarts it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isPause && isProcessing) {
			isPause = false;
			if (work == null) {
				work = wd.queryOneById(workId);
			}
			processWork();
		} else {
			isPause = false;
		}
		MobclickAgent.onResume(this);
	}

	/**
	 * While an upload is running, every request is cancelled and the upload is marked paused; work
	 * is dropped and reloaded from the database on return, so it goes on from the last saved
	 * state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isProcessing) {
			LogUtils.e("isProcessing = " + isProcessing);
			ru.cancelUpload();
			RequestUtil.cancel(TAG);
			isPause = true;
			ScApplication.getInstance().dismissDialog();
			dialog = null;
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			work = null;
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * A work that is started but not submitted (states 1 to 4) asks before leaving. As in
	 * resetUploadInfos, the first listener goes with the cancel-side text, here "是", which deletes
	 * the work and goes back to Main; the other button only closes the dialog.
	 */
	public void doFinish() {
		if (work.getState() > 0 && work.getState() < 5) {
			ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					wd.deleteWorkByID(work.getMid());
					Intent intent = new Intent(LightAlbumPreview.this, Main.class);
					intent.setFlags(67108864);
					intent.addFlags(536870912);
					startActivity(intent);
					finish();
				}
			}, new OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
				}
			});
			dialog.setCancelText("是");
			dialog.setConfirmText("取消");
		} else if (work.getState() >= 5) {
			if (isEdit) {
				finish();
				// Brings back the Info screen below (it keeps its "info" extra); a new one has none.
				startActivity(new Intent(this, LightAlbumInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			} else {
				finish();
			}
		} else {
			// State 0 has nothing saved to discard, so it simply finishes.
			finish();
		}
	}

	/**
	 * Back goes through doFinish so that the discard prompt also appears for the hardware key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			doFinish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Deletes the thumbnail copies saved for the preview items, cancels this screen's requests and
	 * clears the shared static work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (items != null && items.size() != 0) {
			for (PreviewImageItem pi : items) {
				if (pi != null) {
					ru.deleteFileSafely(new File(pi.getThumb()));
				}
			}
		}
		RequestUtil.cancel(TAG);
		work = null;
	}
}
