/*
 * Previews a photo-frame work, renders one flattened JPEG thumbnail for each editor slot, and
 * uploads the work through a state machine that is saved after each step. After the first layout
 * of rl_frame, init fills the image slots with the user's chosen photos and fits each photo over
 * its slot with initAffine. makeAll then walks the slot models one at a time: make draws each
 * model tree onto a half-scale off-screen canvas, and handler steps through the children until the
 * page is saved. Once every thumbnail exists, resolve builds the on-screen RenderLayout tree,
 * sized by setup. The title-bar action runs checkWorkState through its numbered states, storing
 * each state in WorkDao so a paused run resumes where it stopped. handler_upload turns upload
 * callbacks into dialog progress, failure handling and the final action.
 */
package com.fenritra.mkmy.view.rahmen;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.android.volley.Response;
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
import com.fenritra.mkmy.utils.RenderUtil;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.impl.OnFinshListener;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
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

public class PhotoFrameMorePreview extends FragmentActivity implements View.OnClickListener {

	/**
	 * Tag handed to RequestUtil for file checks and work submission; RequestUtil.cancel(TAG) in
	 * onPause and onDestroy drops requests carrying it.
	 */
	String TAG = "MagnetAlbumPreview";

	LinearLayout ll_titlebar_left;
	LinearLayout ll_titlebar_right;
	TextView tv_titlebar_right_text;
	RequestUtil ru;
	WorkDao wd;
	ScDialog dialog;
	/**
	 * Static, so it outlives this instance and other classes can read it. onPause (while
	 * processing) and onDestroy set it to null, and onStart and onResume reload it from WorkDao by
	 * workId.
	 */
	public static Work work;
	Load load;
	String workId;

	ViewStub vs_frame;
	RelativeLayout rl_frame;
	List<Image> images;

	/**
	 * Every Glide target started for background, photo and mask loads is recorded here, so the
	 * targets can be cleared after a page is saved or when the on-screen tree is rebuilt.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * One entry per saved page; onDestroy deletes each entry's thumb file.
	 */
	List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();

	boolean isCover;
	/**
	 * File path of the cover rendered in state 0. State 1 uploads this file, so state 0 must have
	 * run in this same instance first.
	 */
	String mCoverUrl;
	/**
	 * Scale of the off-screen thumbnail canvas relative to model units. A 1000x800 model page
	 * becomes a 500x400 bitmap.
	 */
	float ratio = 0.5f;
	/**
	 * Shared by every draw in make. Its alpha and xfermode are changed for a single draw and then
	 * put back, so the next draw is not affected.
	 */
	Paint paint;
	// Canvas
	Bitmap rootBitmap = null;
	/**
	 * Null means no page is open. make creates the bitmap and canvas for the first model it
	 * receives, and handler sets this back to null after the page is written, so the next slot
	 * starts a fresh page.
	 */
	Canvas rootCanvas = null;
	/**
	 * The first group drawn on a page is the page itself, so its background goes at 0,0 instead of
	 * at its own x and y. handler resets this flag after each page.
	 */
	boolean isSkipFirstGroupPosition = true;

	// 生成缩略图
	List<String> thumbs = new ArrayList<String>();
	/**
	 * Children of the first group under the first client model; each child is one slot on the
	 * frame. makeAll and replaceModleById work on this list by position.
	 */
	List<Model> models = null;
	/**
	 * Position in models of the slot that makeAll is processing; handler advances it after each
	 * saved page.
	 */
	int index = 0;
	/**
	 * Shared counter. setImageInfo advances it once per image slot it fills, and makeAll resets it
	 * to 0 and reuses it to hand thumbs back to editor slots.
	 */
	int addIndex = 0;

	// 上传
	boolean hasMeasured = false;
	boolean isPause = false;
	boolean isProcessing = false;
	/**
	 * Action to run after a successful upload, read by resetUploadInfos: 0 shows a toast, 2
	 * returns to Main, 3 opens Share, 4 opens PreBuy, and -1 means none.
	 */
	int todo = -1;
	/**
	 * Denominator for the progress dialog. State 1 sets it to the thumb count plus one for the
	 * cover; state 2 sets it to 1 only when it is still 0.
	 */
	int uploadTotal = 0;
	int uploadedNum = 0;
	/**
	 * Index of the thumb last sent by uploadThumbs. It starts at -1 because uploadThumbs
	 * pre-increments it.
	 */
	int uploadIndex = -1;
	/**
	 * Created once on first use in state 0 and reused on retries.
	 */
	private RenderUtil renderUtil;

	/**
	 * When true, onStart hides the right title-bar text.
	 */
	boolean isCart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the screen on stops the device from sleeping during long renders and uploads.
		setContentView(R.layout.photowallpreview);
		PushAgent.getInstance(this).onAppStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		ru = new RequestUtil();
		wd = new WorkDao(PhotoFrameMorePreview.this);
		// Empties the directory where handler writes page JPEGs, so files from an earlier run do
		// not build up.
		try {
			ru.deleteFileSafely(new File(Environment
					.getExternalStorageDirectory().getCanonicalPath()
					+ "/mkmy/user/cache/"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		isCart = getIntent().getBooleanExtra("isCart", false);
		// The intent must carry a Work; workId is read from it immediately and later used to
		// reload the work after it is set to null.
		work = (Work) getIntent().getSerializableExtra("work");
		workId = work.getMid();
		// Chosen photos, in the order setImageInfo assigns them to image slots.
		images = ScApplication.getInstance().getChooseImages();
		initView();
		initLoad();

		// rl_frame exists only after the stub is inflated, so it has to be looked up afterwards.
		vs_frame.inflate();
		rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
		ViewTreeObserver vto2 = rl_frame.getViewTreeObserver();
		// setup reads rl_frame's measured size, which is 0 before layout, so all rendering waits
		// for the first layout pass.
		vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removed at once so the build runs only for the first layout.
				rl_frame.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);

				// Below state 5 the work has not been submitted and is rendered from its model.
				// From state 5 on, only the uploaded cover image is shown.
				if (work.getState() < 5) {
					initLoad();
					init(work.getDetail_client().get(0));
				} else {
					ImageView imageView = new ImageView(
							PhotoFrameMorePreview.this);
					Glide.with(PhotoFrameMorePreview.this)
							.load("http://cdn.example/"
									+ work.getCoverurl())
							.asBitmap()
							.format(DecodeFormat.ALWAYS_ARGB_8888)
							.into(imageView);

					rl_frame.addView(imageView);
					RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rl_frame.getLayoutParams();
					rl_frame.setGravity(Gravity.CENTER);
					rl_frame.setLayoutParams(rl);
					// The cover path has no per-slot rendering, so the loading fragment goes away
					// as soon as the view is added.
					removeLoad();
				}
			}
		});
	}

	/**
	 * Prepares every slot and then starts thumbnail generation. All photo paths are assigned
	 * before any affine is computed, because initAffine reads each photo's size from image_src.
	 */
	private void init(Model model) {
		models = work.getDetail_client().get(0).getGroup_children().get(0)
				.getGroup_children();
		int i = 0;
		for (i = 0; i < models.size(); i++) {
			Model _model = models.get(i);
			setImageInfo(_model);
		}

		// Only editor slots are fitted. setup gives the on-screen scale of the slot's editor page,
		// and initAffine uses it to fit each photo inside that page.
		for (i = 0; i < models.size(); i++) {
			Model _model = models.get(i);

			if (_model.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
				GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
				globalItemAttrs.setId(_model.getEditor_detail().getItem_id());
				globalItemAttrs.setWidth_origin(Double
						.parseDouble(_model.getEditor_detail().getWidth()));
				globalItemAttrs.setHeight_origin(Double
						.parseDouble(_model.getEditor_detail().getHeight()));
				setup(globalItemAttrs);
				initAffine(_model.getEditor_detail(), globalItemAttrs);
			}
		}

		// Starts from an empty list so that thumbs positions match the editor slots in models
		// order.
		thumbs.clear();
		makeAll();
	}

	/**
	 * Listener that keeps the root RenderLayout placed at the position computed by setup. It is
	 * kept in a field so the next top-level resolve can unregister it before adding a new one.
	 */
	OnGlobalLayoutListener ogll;

	/**
	 * Builds the on-screen view tree for a model. A top-level call (parentItemAttrs null) clears
	 * rl_frame and sizes the root group with setup after the next layout. Nested groups become
	 * RenderLayouts that take their parent's ratios. Text, image, picture and editor leaves are
	 * handed to the parent RenderLayout as attrs objects. Group backgrounds load asynchronously,
	 * and children are resolved only after the background has arrived.
	 */
	public void resolve(final Model model,
			final ViewGroup parentLayout, GroupItemAttrs parentItemAttrs) {
		try {
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
				// The old tree is released first: item views clean up, Glide loads stop, and the
				// old position listener is dropped, so none of them act on views that are no
				// longer shown.
				if (parentItemAttrs == null) {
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
					for (SimpleTarget<Bitmap> target : targets) {
						if (target != null) {
							Glide.clear(target);
						}
					}
					targets.clear();

					if (ogll != null) {
						parentLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}

					// Not removed from inside its own callback, so it runs on every later layout
					// pass. Each time it recomputes setup for the first child and lays that child
					// out at px,py with the computed width and height.
					ogll = new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							View view = parentLayout.getChildAt(0);
							if (view != null) {
								BaseItemAttrs attrs = (BaseItemAttrs) parentLayout
										.getChildAt(0).getTag();
								setup(attrs);
								view.setTag(attrs);
								view.layout((int) attrs.getPx(),
										(int) attrs.getPy(),
										(int) attrs.getPx()
												+ (int) attrs.getWidth(),
										(int) attrs.getPy()
												+ (int) attrs.getHeight());
							}
						}
					};
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					// One-shot listener: it builds the root group once rl_frame has been laid out
					// again after the views were removed, and then unregisters itself.
					vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							try {
								long t1 = System.currentTimeMillis();
								LogUtils.e("onGlobalLayout");
								final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
								globalItemAttrs.setId(model.getItem_id());
								globalItemAttrs.setWidth_origin(Double
										.parseDouble(model.getWidth()));
								globalItemAttrs.setHeight_origin(Double
										.parseDouble(model.getHeight()));
								// The root group has no parent ratios, so setup derives width,
								// height, ratioW, ratioH and position from the frame size and the
								// group's own aspect ratio.
								setup(globalItemAttrs);

								final RenderLayout renderLayout = new RenderLayout(
										PhotoFrameMorePreview.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
										(int) globalItemAttrs.getWidth(),
										(int) globalItemAttrs.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model);

								// The background is loaded at the on-screen size, and its target
								// joins targets so the next rebuild can clear it.
								UIUtil.loadBitmap(PhotoFrameMorePreview.this,
										model.getGroup_bg(),
										(int) globalItemAttrs.getWidth(),
										(int) globalItemAttrs.getHeight(), work
												.getFatherzip(), targets,
										new UIUtil.OnLoadlistener() {
											@Override
											public void onLoad(
													final Bitmap bitmap) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));

														// Children are resolved into renderLayout before it
														// is attached, and ogll is registered before the
														// add, so the first layout pass after the add
														// already positions the root.
														for (Model _mi : model.getGroup_children()) {
															resolve(_mi,renderLayout, globalItemAttrs);
														}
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
							parentLayout.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
				} else {
					// A nested group inherits ratioW and ratioH from its parent, so every level
					// uses the scale that setup chose for the root.
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();

					globalItemAttrs.setId(model.getItem_id());
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model
							.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model
							.getHeight()));
					globalItemAttrs
							.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs
							.setPy_origin(Double.parseDouble(model.getY()));
					globalItemAttrs.convert();
					final RenderLayout renderLayout = new RenderLayout(this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
							(int) globalItemAttrs.getWidth(),
							(int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);

					UIUtil.loadBitmap(PhotoFrameMorePreview.this, model.getGroup_bg(),
							(int) globalItemAttrs.getWidth(),(int) globalItemAttrs.getHeight(), work.getFatherzip(),
							targets, new UIUtil.OnLoadlistener() {
								@Override
								public void onLoad(final Bitmap bitmap) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Unlike the root path, a null background is skipped
											// here. The layout is attached before its children are
											// resolved into it.
											if (bitmap != null) {
												renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
											}
											parentLayout.addView(renderLayout);
											for (Model _mi : model.getGroup_children()) {
												resolve(_mi, renderLayout,globalItemAttrs);
											}
										}
									});

								}
							});
				}

			} else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
				// Each leaf attrs object gets its parent's ratios and the model's origin box
				// before convert. The parent must be a RenderLayout, because its addView takes the
				// attrs object.
				TextItemAttrs textItemAttrs = new TextItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
				textItemAttrs.setId(model.getItem_id());
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				textItemAttrs.setWidth_origin(Double.parseDouble(model
						.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model
						.getHeight()));

				textItemAttrs
						.setPx_origin(Double.parseDouble(model.getX()));
				textItemAttrs
						.setPy_origin(Double.parseDouble(model.getY()));
				textItemAttrs.convert();
				textItemAttrs.setText(model.getText_text());
				textItemAttrs.setDefaultText(model.getText_defaultText());
				textItemAttrs.setSize(model.getText_size());
				textItemAttrs.setMaxCount(model.getText_maxCount());
				textItemAttrs.setModel(model);
				((RenderLayout) parentLayout).addView(textItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
				ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
				imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
				imageItemAttrs.setId(model.getItem_id());
				imageItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				imageItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				imageItemAttrs.setWidth_origin(Double.parseDouble(model
						.getWidth()));
				imageItemAttrs.setHeight_origin(Double
						.parseDouble(model.getHeight()));

				imageItemAttrs.setPx_origin(Double.parseDouble(model
						.getX()));

				imageItemAttrs.setPy_origin(Double.parseDouble(model
						.getY()));
				imageItemAttrs.convert();
				imageItemAttrs.setMaskName(model.getImage_mask());
				imageItemAttrs.setImageName(model.getImage_src());
				imageItemAttrs.setAffine(model.getImage_affine());
				imageItemAttrs.setModel(model);
				LogUtils.e("item id = " + model.getItem_id() + ",src = "
						+ model.getImage_src());
				((RenderLayout) parentLayout).addView(imageItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
				PictureItemAttrs textItemAttrs = new PictureItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_PICTURE);
				textItemAttrs.setPicture_src(model.getPicture_src());
				textItemAttrs.setId(model.getItem_id());
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				textItemAttrs.setWidth_origin(Double.parseDouble(model
						.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model
						.getHeight()));
				textItemAttrs.setPx_origin(Double.parseDouble(model
						.getX()));
				textItemAttrs.setPy_origin(Double.parseDouble(model
						.getY()));
				textItemAttrs.convert();
				textItemAttrs.setModel(model);
				((RenderLayout) parentLayout).addView(textItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
				EditorItemAttrs editorItemAttrs = new EditorItemAttrs();
				editorItemAttrs.setType(BaseItemAttrs.TYPE_EDITOR);
				LogUtils.e("src1 = " + model.getEditor_src());
				editorItemAttrs.setEditor_src(model.getEditor_src());
				editorItemAttrs.setId(model.getItem_id());

				editorItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				editorItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				editorItemAttrs.setWidth_origin(Double.parseDouble(model
						.getWidth()));
				editorItemAttrs.setHeight_origin(Double.parseDouble(model
						.getHeight()));
				editorItemAttrs.setPx_origin(Double.parseDouble(model
						.getX()));
				editorItemAttrs.setPy_origin(Double.parseDouble(model
						.getY()));
				editorItemAttrs.convert();
				editorItemAttrs.setModel(model);
				((RenderLayout) parentLayout).addView(editorItemAttrs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message 0 means one model finished drawing; obj[0] is that model. If the model has a parent,
	 * the parent's makeIndex moves to the next child and make continues with the parent. If it has
	 * no parent, the whole page is done and is saved as one thumbnail.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Object[] objectArray = (Object[]) msg.obj;
				Model model = (Model) objectArray[0];
				Model modelFather = model.getModel();
				if (modelFather != null) {
					int index = modelFather.getMakeIndex();
					modelFather.setMakeIndex(++index);
					make(modelFather);
				} else {
					try {
						// Page finished: the canvas is written as a JPEG at quality 70 under a
						// timestamped name in the cache directory.
						File basePath = new File(Environment
								.getExternalStorageDirectory()
								.getCanonicalPath() + "/mkmy/user/cache/");
						if (!basePath.exists()) {
							basePath.mkdirs();
						}
						final File sdFile = new File(basePath,
								System.currentTimeMillis() + ".jpg");
						sdFile.createNewFile();
						LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
						LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
						LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
						FileOutputStream fos = new FileOutputStream(sdFile);
						rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
						fos.flush();
						fos.close();
						// Clearing rootCanvas makes the next make call open a new page sized for
						// the next slot. The bitmap is recycled only after compress has finished
						// with it.
						rootCanvas = null;
						rootBitmap.recycle();
						for (SimpleTarget<Bitmap> target : targets) {
							if (target != null) {
								Glide.clear(target);
							}
						}
						targets.clear();
						LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
						isSkipFirstGroupPosition = true;

						RequestUtil ru = new RequestUtil();
						// The saved copy returned by saveFileToLocal becomes the preview item's
						// thumb (deleted in onDestroy). The cache path goes into thumbs, for
						// upload and for the editor slots.
						String newPath = ru
								.saveFileToLocal(sdFile, false);

						PreviewImageItem item = new PreviewImageItem();
						item.setModel(model);
						item.setThumb(newPath);
						item.setCheck(false);

						items.add(item);
						thumbs.add(sdFile.getAbsolutePath());
						// Progress is shown before index advances. With 4 slots, finishing slot 0
						// shows (0+1)/4 = 25. The last slot (index 3) skips the update because 4 <
						// 4 is false.
						if (index + 1 < models.size()) {
							double completePercent = (double) (index + 1.0)
									/ models.size();
							int cp = (int) (completePercent * 100);
							load.showNum(cp);
						}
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
	 * Drives the slots one by one: check either starts a render whose handler callback calls back
	 * here, or advances at once. Past the end, the thumbs are handed back to the editor slots in
	 * order and the visible tree is built.
	 */
	private void makeAll() {
		if (index < models.size()) {
			Model _model = models.get(index);
			check(_model);
		} else {
			LogUtils.e("全部完成");
			addIndex = 0;
			for (int i = 0; i < models.size(); i++) {
				Model _model = models.get(i);

				// Assumes thumbs holds exactly one entry per editor slot in models order. check
				// adds one for every editor slot, either an existing editor_src or a freshly
				// rendered page.
				if (_model.getType().equals("editor")) {
					_model.setEditor_src(thumbs.get(addIndex));
					addIndex++;
				}
			}
			// The on-screen build needs every editor_src filled in, which is why it runs only
			// after the last slot.
			resolve(work.getDetail_client().get(0), rl_frame, null);
			removeLoad();
		}
	}

	/**
	 * Editor slots with no image yet are rendered from the first group of their editor_detail.
	 * Slots that already have one reuse it as their thumb. Other slot types produce nothing and
	 * are skipped.
	 */
	private void check(Model model) {
		if (model.getType().equals("editor")) {
			if (TextUtils.isEmpty(model.getEditor_src())) {
				make(model.getEditor_detail().getGroup_children().get(0));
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
	 * Draws one node of a model tree onto rootCanvas and continues through the tree using the
	 * model's maked flag, its makeIndex and the parent link set with setModel. Each leaf, and each
	 * group that has drawn all its children, reports back through handler message 0. handler then
	 * advances the parent and calls make on it again. The position is the sum of the ancestors' x
	 * and y, excluding the topmost ancestor, plus the node's own x and y, all multiplied by ratio.
	 */
	private void make(final Model model) {
		// The first node of a page sizes the canvas and fills it with the paint's white.
		if (rootCanvas == null) {
			rootBitmap = Bitmap.createBitmap(
					(int) (Integer.parseInt(model.getWidth()) * ratio),
					(int) (Integer.parseInt(model.getHeight()) * ratio),
					Bitmap.Config.ARGB_8888);
			rootCanvas = new Canvas(rootBitmap);
			rootCanvas.drawRect(new RectF(0, 0,
					(int) (Integer.parseInt(model.getWidth()) * ratio),
					(int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
		}

		float _x = 0;
		float _y = 0;
		Model parentModel = model.getModel();
		// The loop stops before the topmost model, so the page group's own x and y never shift its
		// children. A child at 30,40 inside a group at 100,50 on the page ends up at 130,90.
		while (parentModel != null && parentModel.getModel() != null) {
			_x = _x + Float.parseFloat(parentModel.getX());
			_y = _y + Float.parseFloat(parentModel.getY());
			parentModel = parentModel.getModel();
		}
		_x = _x + Float.parseFloat(model.getX());
		_y = _y + Float.parseFloat(model.getY());
		LogUtils.e("_x = " + _x);
		LogUtils.e("_y = " + _y);
		final float px = _x;
		final float py = _y;
		if (model.getType().equals("group")) {
			// Second and later visits to a group: draw the child at makeIndex, or report the group
			// as finished once makeIndex reaches the child count.
			if (model.isMaked()) {
				if (model.getMakeIndex() < model.getGroup_children().size()) {
					Model _model = model.getGroup_children().get(
							model.getMakeIndex());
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
				UIUtil.loadBitmap(PhotoFrameMorePreview.this, model.getGroup_bg(),
						(int) (Integer.parseInt(model.getWidth()) * ratio),
						(int) (Integer.parseInt(model.getHeight()) * ratio),
						work.getFatherzip(), targets,
						new UIUtil.OnLoadlistener() {
							@Override
							public void onLoad(Bitmap bitmap) {
								if (bitmap != null) {
									// The first group of the page is its root, so it is drawn at
									// the canvas origin. Nested groups are drawn at their scaled
									// offset.
									if (isSkipFirstGroupPosition) {
										rootCanvas.drawBitmap(bitmap, 0, 0, paint);
										isSkipFirstGroupPosition = false;
									} else {
										rootCanvas.drawBitmap(bitmap,
												(int) (px * ratio),(int) (py * ratio), paint);
									}
								} else {
									// With no background, the rectangle is drawn at alpha 0 so the
									// step still runs, and the alpha is set back to 255 for later
									// draws.
									paint.setAlpha(0);
									if (isSkipFirstGroupPosition) {
										rootCanvas.drawRect(
												new RectF(0,0,(int) (Integer.parseInt(model.getWidth()) * ratio),
														(int) (Integer.parseInt(model.getHeight()) * ratio)),paint);
										isSkipFirstGroupPosition = false;
									} else {
										rootCanvas.drawRect(
												new RectF((int) (px * ratio),
														(int) (py * ratio),
														(int) ((px + Integer.parseInt(model.getWidth()))* ratio),(int) ((py + Integer.parseInt(model.getHeight()))* ratio)), paint);
									}
									paint.setAlpha(255);
								}

								// Marking the group as drawn before recursing makes the next visit
								// take the child branch. A group with no children calls make on
								// itself and reports completion straight away.
								model.setMaked(true);
								if (model.getMakeIndex() < model.getGroup_children().size()) {
									Model _model = model	.getGroup_children().get(model.getMakeIndex());
									LogUtils.e("_model.getType() = "+ _model.getType());
									_model.setModel(model);
									make(_model);
								} else {
									make(model);
								}
							}
						});
			}
		} else if (model.getType().equals("image")) {
			// Only the photo's bounds are read. Width and height are swapped when UIUtil.isRotate
			// reports a rotated photo, and the decode target is set to the photo size times ratio.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(model.getImage_src(), options);

			int outWidth, outHeight;
			if (UIUtil.isRotate(model.getImage_src())) {
				outWidth = (int) (options.outHeight * ratio);
				outHeight = (int) (options.outWidth * ratio);

			} else {
				outWidth = (int) (options.outWidth * ratio);
				outHeight = (int) (options.outHeight * ratio);
			}
			SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(
					outWidth, outHeight) {
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					Object[] objs = new Object[2];
					objs[0] = model;
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = objs;
					handler.sendMessage(msg);
				}

				@Override
				public void onResourceReady(final Bitmap imageBitmap,
						GlideAnimation<? super Bitmap> glideAnimation) {
					LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth()
							+ "," + imageBitmap.getHeight());
					// A separate layer over the slot's rectangle lets the mask apply to this photo
					// only. The layer is merged into the page at restoreToCount.
					final int saveCount = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio),
							(int) ((px + (Integer.parseInt(model.getWidth()))) * ratio),
							(int) ((py + (Integer.parseInt(model.getHeight()))) * ratio), null, Canvas.ALL_SAVE_FLAG);
					Matrix matrix_orign = new Matrix();
					String affine = model.getImage_affine();
					LogUtils.e("原始affine = " + affine);
					matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
					float[] originValues = new float[9];
					matrix_orign.getValues(originValues);
					// initAffine produced translations in on-screen pixels. Dividing by ratioW and
					// ratioH turns them back into model units. The scale entries are size ratios
					// and stay unchanged.
					originValues[2] *= (float) (1.0 / model.getRatioW());
					originValues[5] *= (float) (1.0 / model.getRatioH());
					matrix_orign.setValues(originValues);
					LogUtils.e("改变后affine = " + matrix_orign.toShortString());
					// The converted affine is written back to the model, and state 2 of the upload
					// later reformats this stored value.
					model.setImage_affine(UIUtil.matrixToString(matrix_orign));

					// After the absolute offset is added in model units, only the translation is
					// multiplied by ratio. The bitmap was already decoded at ratio scale, so the
					// scale entries already fit the page.
					matrix_orign.postTranslate(px, py);
					float[] values = new float[9];
					matrix_orign.getValues(values);
					values[2] *= ratio;
					values[5] *= ratio;
					matrix_orign.setValues(values);
					rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

					if (!TextUtils.isEmpty(model.getImage_mask())) {
						RequestUtil ru = new RequestUtil();
						ru.getFile(false, model.getImage_mask(), "image",work.getFatherzip(),
										new RequestUtil.OnDonelistener() {
											@Override
											public void onDone(File maskFile) {
												try {
													SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>(
															(int) (Integer.parseInt(model.getWidth()) * ratio),
															(int) (Integer.parseInt(model.getHeight()) * ratio)) {
														@Override
														public void onResourceReady(Bitmap maskBitmap,GlideAnimation<? super Bitmap> glideAnimation) 
														{
															// DST_IN keeps the layer's pixels only where the
															// mask is opaque, shaping the photo to the slot. The
															// xfermode is removed right away because paint is
															// shared.
															paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
															rootCanvas.drawBitmap(maskBitmap,null,new RectF((int) (px * ratio),
																					(int) (py * ratio),(int) ((px + Integer.parseInt(model.getWidth())) * ratio),(int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
															paint.setXfermode(null);

															rootCanvas.restoreToCount(saveCount);
															Object[] objs = new Object[2];
															objs[0] = model;
															Message msg = handler.obtainMessage();
															msg.what = 0;
															msg.obj = objs;
															handler.sendMessage(msg);
														}
													};

													Glide.with(PhotoFrameMorePreview.this).load(maskFile.getAbsolutePath()).asBitmap()
															.format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_mask);
													targets.add(target_mask);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}, null);
					} else {
						// Without a mask the layer is composited here, or the photo never reaches the page.
						rootCanvas.restoreToCount(saveCount);
						Object[] objs = new Object[2];
						objs[0] = model;
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = objs;
						handler.sendMessage(msg);
					}
				}
			};
			// The target's size decides the decode size. The target is recorded so handler can
			// clear it after the page is saved.
			Glide.with(this).load("file://" + model.getImage_src()).asBitmap()
					.format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop()
					.into(target_image);
			targets.add(target_image);
		} else if (model.getType().equals("text")) {
			LogUtils.e("make text");
			if (!TextUtils.isEmpty(model.getText_text())) {
				Paint paintText = new Paint();
				paintText.setStyle(Paint.Style.FILL);
				// Text is drawn in a fixed colour, centred in the slot, with its size scaled like
				// everything else on the page. Empty text draws nothing but still reports
				// completion.
				paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
				paintText.setColor(Color.parseColor("#444444"));
				paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				paintText.setAntiAlias(true);
				paintText.setTextAlign(Paint.Align.CENTER);
				RectF targetRect = new RectF(ratio * px, ratio * py,(Float.parseFloat(model.getWidth()) + px) * ratio,(Float.parseFloat(model.getHeight()) + py) * ratio);
				Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
				// Puts the middle of the font's top-to-bottom box at the middle of the slot. For a
				// slot from 100 to 200 with top -40 and bottom 10, the baseline is (300-10+40)/2 =
				// 165, so the glyph box runs from 125 to 175.
				float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
				rootCanvas.drawText(model.getText_text(),targetRect.centerX(), baseline, paintText);
			}
			Object[] objs = new Object[2];
			objs[0] = model;
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.obj = objs;
			handler.sendMessage(msg);
		} else if (model.getType().equals("picture")) {
			// The picture file is fetched through RequestUtil.getFile, and its bounds are read so
			// Glide decodes it at full size. It is then stretched into the slot rectangle.
			if (!TextUtils.isEmpty(model.getPicture_src())) {
				Paint paintText = new Paint();
				paintText.setFilterBitmap(false);
				paintText.setStyle(Paint.Style.FILL);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inJustDecodeBounds = true;

				RequestUtil ru = new RequestUtil();
				ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(),new RequestUtil.OnDonelistener() {
									@Override
									public void onDone(File file) {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inScaled = false;
										options.inJustDecodeBounds = true;
										BitmapFactory.decodeFile(file.getAbsolutePath(),options);

										Glide.with(PhotoFrameMorePreview.this).load(file.getAbsolutePath())
												.asBitmap().centerCrop()
												.into(new SimpleTarget<Bitmap>(options.outWidth,options.outHeight) {
													@Override
													public void onResourceReady(Bitmap pictureBitmap,GlideAnimation<? super Bitmap> glideAnimation) {
														// Completion is reported even when no bitmap or
														// canvas is available, so the walk still advances.
														if (pictureBitmap != null && rootCanvas != null) {
															rootCanvas.drawBitmap(pictureBitmap, null,
																	new RectF((int) (px * ratio),(int) (py * ratio),(int) ((px + Integer.parseInt(model.getWidth())) * ratio),(int) ((py + Integer.parseInt(model.getHeight())) * ratio)),null);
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
								},null);
			} else {
				Object[] objs = new Object[2];
				objs[0] = model;
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = objs;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Walks groups and editor pages depth-first and gives each image slot the next chosen photo as
	 * both src and local path. The order of slots in the tree decides which photo lands where.
	 */
	public void setImageInfo(Model model) {
		try {
			if (model.getType().equals("group")) {
				for (Model _model : model.getGroup_children()) {
					setImageInfo(_model);
				}
			} else if (model.getType().equals("image")) {
				// When there are more image slots than chosen photos, get throws. The exception is
				// caught below in this call only, so that slot is left unchanged and the walk goes
				// on.
				Image image = images.get(addIndex);

				LogUtils.e("image.getPath() = " + image.getPath());
				model.setImage_src(image.getPath());
				model.setImage_local(image.getPath());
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
	 * For each image under the model, starts from its stored affine and fits the photo so it
	 * covers the slot, the way a centre crop would. First the photo's centre is moved onto the
	 * slot's centre. Then it is scaled around that centre until its shorter side matches the slot.
	 * If the other side still falls short, it is scaled up again to fill that side too. Sizes are
	 * on-screen pixels based on the ratios from attrs.
	 */
	public void initAffine(Model _model, BaseItemAttrs attrs) {
		if (_model.getType().equals("group")) {
			for (Model model_child : _model.getGroup_children()) {
				initAffine(model_child, attrs);
			}
		} else if (_model.getType().equals("image")) {
			// The ratios are kept on the model so make can later convert the translation back to
			// model units.
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());
			Matrix matrix = new Matrix();

			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			float width = (float) (width_orign * attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			float point_w = width / 2;
			float point_h = height / 2;
			LogUtils.d("tiny initaffine point_w : " + point_w);
			LogUtils.d("tiny initaffine point_w : " + point_h);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_model.getImage_src(), options);

			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;

			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));

			double image_width, image_height;
			// For a rotated photo, the decoded height is used as its width, since it will appear
			// turned.
			if (UIUtil.isRotate(_model.getImage_src())) {
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			} else {
				image_width = (float) (image_width_orign * attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}
			float image_point_w = (float) (image_width / 2);
			float image_point_h = (float) (image_height / 2);

			// 中心点应该移动到容器的中心点来进行设置缩放大小
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;

			matrix.postTranslate(dis_w, dis_h);
			LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

			// For a 300x200 slot and a 400x600 photo, the width is shorter, so the photo scales by
			// 300/400 = 0.75 to 300x450. 450 covers 200, so no second step is needed.
			double image_min = Math.min(image_width, image_height);
			LogUtils.d("tiny image src w: " + image_width);
			LogUtils.d("tiny image src h " + image_height);
			if (image_min == image_width) {
				// 缩放照片使得照片中的短边填充容器
				float side = width;
				double image_ratioWH = image_width / image_height;
				float image_after_scale_w = side;
				float image_after_scale_h = (float) (side / image_ratioWH);

				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);

				matrix.postScale(sx, sy, point_w, point_h);
				// Second step, for example a 300x400 slot with a 400x500 photo: the first scale
				// gives 300x375. 375 < 400, so both axes scale by 400/375, about 1.067, giving
				// 320x400.
				if (image_after_scale_h < height) {
					side = height;
					float currentW = image_after_scale_w;
					float currentH = image_after_scale_h;
					image_ratioWH = currentW / currentH;
					image_after_scale_h = side;

					sx = (float) (side * image_ratioWH) / currentW;
					sy = image_after_scale_h / currentH;

					matrix.postScale(sx, sy, point_w, point_h);

				}
			} else {
				// 缩放照片使得照片中的短边填充容器
				float side = height;
				double image_ratioWH = image_width / image_height;
				float image_after_scale_h = side;
				float image_after_scale_w = (float) (side * image_ratioWH);

				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);

				matrix.postScale(sx, sy, point_w, point_h);

				// Mirror of the case above: after matching the height, the width is stretched up
				// to the slot width if it still falls short.
				if (image_after_scale_w < width) {
					side = width;
					float currentW = image_after_scale_w;
					float currentH = image_after_scale_h;
					image_ratioWH = currentW / currentH;
					image_after_scale_w = side;
					image_after_scale_h = (float) (side / image_ratioWH);

					sx = image_after_scale_w / currentW;
					sy = image_after_scale_h / currentH;

					matrix.postScale(sx, sy, point_w, point_h);
				}
			}
			LogUtils.e("matrixx    postScale    " + matrix.toShortString());

			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}

	/**
	 * Fits a box with the item's aspect ratio inside rl_frame, leaving 20dp of padding above and
	 * below. It stores the box size, its offset and the scale factors ratioW and ratioH from model
	 * units to pixels. rl_frame must already be laid out, otherwise its size is 0.
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
		// The item's width-to-height ratio. This local variable hides the 0.5 ratio field used by
		// make.
		double ratio = baseItemAttrs.getWidth_origin()
				/ baseItemAttrs.getHeight_origin();

		int screenRealHeight = 0;
		try {
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm);
			screenRealHeight = dm.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback: the height starts at the frame height minus padding, shrinks in steps of 20 px
		// until the width is strictly below the frame width, and the box is centred horizontally
		// at a top offset equal to the padding.
		if (screenRealHeight <= 0) {
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			int padding = UIUtil.getInstance(PhotoFrameMorePreview.this).convertDIP2PX(20);

			double px;
			double py = padding;
			int height = frameHeight - padding * 2;
			int width = (int) (height * ratio);
			if (width >= frameWidth) {
				// For a 1080x1500 frame, 60 px padding and a square item, the start is 1380x1380.
				// After 16 steps it is 1060x1060, px = (1080-1060)/2 = 10, and a 1000-unit model
				// gets ratioW 1.06.
				while (width >= frameWidth) {
					height = height - 20;
					width = (int) (height * ratio);
					LogUtils.e("setup width = " + width);
					LogUtils.e("setup height = " + height);
				}
				px = (frameWidth - width) / 2;
			} else {
				px = (frameWidth - width) / 2;
			}

			double ratioW = width / baseItemAttrs.getWidth_origin();
			double ratioH = height / baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		} else {
			int visibleHeight;
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			visibleHeight = rect.bottom;

			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();

			int padding = UIUtil.getInstance(PhotoFrameMorePreview.this).convertDIP2PX(20);

			// When the visible area reaches the bottom of the real screen, the navigation bar is
			// taken to overlap the frame, so its height is subtracted before fitting.
			if (visibleHeight == screenRealHeight) {
				int navHeight = getNavigationBarHeight();
				frameHeight = frameHeight - navHeight;
			}

			int height = frameHeight - padding * 2;
			int width = (int) (height * ratio);

			if (width >= frameWidth) {
				while (width >= frameWidth) {
					height = height - 20;
					width = (int) (height * ratio);
					LogUtils.e("setup width = " + width);
					LogUtils.e("setup height = " + height);
				}
			}
			double px = (frameWidth - width) / 2;
			// The vertical offset uses the full frame height, including any navigation bar height
			// subtracted above. Integer division drops the half pixel.
			double py = (rl_frame.getHeight() - height) / 2;

			double ratioW = (double) width / baseItemAttrs.getWidth_origin();
			double ratioH = (double) height / baseItemAttrs.getHeight_origin();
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
	 * 获取NavigationBar的高度
	 */
	public int getNavigationBarHeight() {
		int result = 0;

		Resources res = getResources();
		// Looks up the platform dimension by name. If no such resource exists, the result stays 0.
		int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Replaces whatever is in fl_load with a new Load fragment and keeps it in load, so removeLoad
	 * removes this one. The commit allows state loss because it can run from layout callbacks.
	 */
	private void initLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		load = new Load(2);
		transaction.replace(R.id.fl_load, load);
		transaction.commitAllowingStateLoss();
	}

	private void removeLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Finds the title-bar views and the frame stub, and routes both title-bar buttons to onClick.
	 */
	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);

		vs_frame = (ViewStub) findViewById(R.id.vs_frame);

		TextView tv_actionbar = (TextView) findViewById(R.id.tv_title_center);
		tv_actionbar.setText("预览");

		tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			// Ignored while an upload is running. Before submission (state below 5), the upload
			// starts and then opens PreBuy. After submission, PreBuy opens directly.
			if (!isProcessing) {
				if (work.getState() < 5) {
					todo = 4;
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

	/**
	 * Needs a logged-in user. Without one, Login is started and nothing resumes automatically
	 * here. With one, it opens the progress dialog that updateUploadInfos fills and enters the
	 * state machine.
	 */
	public void processWork() {
		User user = ScApplication.getInstance().getUser_2();
		if (user != null) {
			isProcessing = true;
			isPause = false;
			ScApplication.getInstance().dismissDialog();
			dialog = ScApplication.getInstance().showDialogNum(
					PhotoFrameMorePreview.this, "正在上传...");
			checkWorkState();
		} else {
			startActivityForResult(new Intent(this, Login.class), 0);
		}
	}

	/**
	 * Marks the cover as rendered (state 1) and saves it, so a restart skips rendering the cover
	 * again.
	 */
	public void confirmWork() {
		isCover = true;
		work.setState(1);
		wd.updateWork(work);
	}

	public void resetUploadInfos(boolean isSuccess) {
		ScApplication.getInstance().dismissDialog();
		dialog = null;
		if (isSuccess) {
			switch (todo) {
			case 0:
				todo = -1;
				ScApplication.getInstance().showToast("保存成功");
				break;
			case 2:
				todo = -1;
				Intent intent = new Intent(this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case 3:
				todo = -1;
				Intent intent1 = new Intent(this, Share.class);
				intent1.putExtra("shareId", work.getJson());
				intent1.putExtra("shareType", work.getType());
				startActivity(intent1);
				break;
			case 4:
				todo = -1;
				toShare();
				break;
			}
		} else {
			// Reloading from WorkDao discards in-memory changes from the failed step, so the retry
			// resumes from the last saved state.
			work = wd.queryOneById(work.getMid());

			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;

			dialog = ScApplication.getInstance().showDialogTwoButton(
					PhotoFrameMorePreview.this, "由于您的网络原因上传中断", 2,
					new ScDialog.OnTriggerlistener() {
						@Override
						public void onTrigger() {
							ScApplication.getInstance().dismissDialog();
							dialog = null;
						}
					}, new ScDialog.OnTriggerlistener() {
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
	 * Turns upload callbacks into UI steps: 0 failure, 1 done, 2 total known, 6 one file uploaded,
	 * 3 restart, 4 and 5 network toasts. While paused, every message is ignored, so callbacks that
	 * arrive after onPause change nothing.
	 */
	Handler handler_upload = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!isPause) {
				switch (msg.what) {
				// Pausing and cancelling here stops further messages and the chained uploads until
				// processWork runs again.
				case 0: // upload failed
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
				case 1: // upload finished
					resetUploadInfos(true);
					break;
				case 2: // total count known
					updateUploadInfos();
					break;
				case 6: // one file uploaded
					uploadedNum++;
					updateUploadInfos();
					break;
				case 3: // restart processing
					processWork();
					break;
				case 5:
					ScApplication.getInstance().showToast("网络失败");
					break;
				case 4: // submitting the work failed
					ScApplication.getInstance().showToast("网络失败");
					break;
				default:
					break;
				}
			}
			return false;
		}
	});

	/**
	 * dialog must be non-null, which processWork ensures by opening it before any upload message
	 * can arrive.
	 */
	public void updateUploadInfos() {
		LogUtils.e("共需上传 = " + uploadTotal);
		LogUtils.e("已经上传 = " + uploadedNum);
		dialog.setProgressMax(uploadTotal);
		dialog.setProgress(uploadedNum);
	}

	/**
	 * Runs the step for the saved state, and each step calls back in after saving the next state:
	 * 0 renders the cover, 1 uploads the cover and thumbs, 2 builds and uploads the JSON, 3
	 * submits, 5 finishes. States with no case, and any call while paused, do nothing.
	 */
	public void checkWorkState() {
		if (!isPause) {
			switch (work.getState()) {
			case 0:
				LogUtils.e("当前状态 = STATE_INIT");
				if (renderUtil==null)
				{
					renderUtil=new RenderUtil(PhotoFrameMorePreview.this,work);
				}
				
				// RenderUtil renders the cover from the first client model. Its done callback
				// stores the file path and moves to state 1.
				renderUtil.make(work.getDetail_client().get(0),new RequestUtil.OnDonelistener() {
									@Override
									public void onDone(File fil) {
										mCoverUrl=fil.getAbsolutePath();
										confirmWork();
										checkWorkState();
									}
								},new OnFinshListener<Integer>() {
									@Override
									public void onFinsh(Integer integer) {
										LogUtils.d("MagnetAlbumPreview -> onFinsh: "+ uploadedNum);
									}
								});
				
				break;
			case 1:
				LogUtils.e("当前状态 = STATE_MAKED");
				// Cover plus every thumb is the progress total. It is set only once per run,
				// because the counters are reset on failure and on pause.
				if (uploadTotal == 0) {
					uploadTotal = thumbs.size() + 1;
					handler_upload.sendEmptyMessage(2);
				}

				final File coverFile = new File(mCoverUrl);
				uploadCover(coverFile, new RequestUtil.OnFinishlistener() {
					@Override
					public void onFinish(Object result) {
						// Uploaded files are identified by "length-sha256", for example "48213-"
						// followed by the hex hash. The cover URL and each thumb use this form.
						Long length = coverFile.length();
						String sha = ru.encodeSHA256(coverFile);
						String param = length + "-" + sha;
						LogUtils.d("PhotoWallPreview -> coverimage: " + param);
						work.setCoverurl(param);
						wd.updateWork(work);

						uploadThumbs(new RequestUtil.OnFinishlistener() {
											@Override
											public void onFinish(Object result) {
												// Built from thumbs in order, so the nth entry
												// belongs to the nth editor slot.
												List<String> _thumbs = new ArrayList<String>();
												for (String pi : thumbs) {
													if (pi != null) {
														Long length = new File(pi).length();
														String sha = ru.encodeSHA256(new File(pi));
														String param = length+ "-" + sha;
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
				// The work's detail becomes the flat list of editor pages.
				List<Model> detail = getDetail(null);
				work.setDetail(detail);
				List<Model> models = work.getDetail();

				for (int i = 0; i < models.size(); i++) {
					Model model = models.get(i);
					// Pages whose modeltype is "cover" are skipped. Other pages replace the src of
					// their first image with the "length-sha256" id of its local file. Pages
					// without an image are left as they are.
					if (model.getModeltype() == null
							|| !model.getModeltype().equals("cover")) {
						Model imageModel = getFirstImage(model);
						if (imageModel == null) {
							continue;
						}
						File file = new File(imageModel.getImage_local());
						long length = file.length();
						String sha = ru.encodeSHA256(file);
						String param = String.valueOf(length) + "-" + sha;
						imageModel.setImage_src(param);
					}
				}
				if (uploadTotal == 0) {
					uploadTotal = 1;
					handler_upload.sendEmptyMessage(2);
				}
				// The affines are reformatted into the text layout the uploaded JSON expects, then
				// the whole work is serialized and uploaded.
				for (Model model : work.getDetail()) {
					changeAffine(model);
				}
				// The SHA passed to onFinish is stored as the work's json and later posted by
				// addWork.
				uploadJson(makeJson(), new RequestUtil.OnFinishlistener() {
					@Override
					public void onFinish(Object result) {
						work.setState(3);
						work.setJson((String) result);
						wd.updateWork(work);
						checkWorkState();
					}
				});
				break;
			case 3:
				LogUtils.e("当前状态 = STATE_JSONED");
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
			}
		}
	}

	/**
	 * Checks whether the server already has the file. "404" triggers an upload, and only a reply
	 * status of "200" counts as success. Any error sends failure message 0.
	 */
	public void uploadCover(final File file,
			final RequestUtil.OnFinishlistener ofl) {
		LogUtils.d("PhotoWallPreview -> uploadCover: "+file.getAbsolutePath());

		ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
			@Override
			public void onDone(String can, String sha) {
				if (can.equals("404")) {
					ru.uploadFile(file, sha,new RequestUtil.onUploadDone() {
						@Override
						public void onDone(String result) {
							LogUtils.e("Cover上传result = " + result);
							if (JSON.parseObject(result).getString("status").equals("200")) {
								LogUtils.e("Cover上传成功" + result);
								ofl.onFinish(result);
							} else {
								LogUtils.e("Cover上传失败" + result);
								handler_upload.sendEmptyMessage(0);
							}
						}

						@Override
						public void onFailure(String can) {
							LogUtils.e("Cover上传出错 = " + can);
							handler_upload.sendEmptyMessage(0);
						}
					});
				} else if (can.equals("200")) {
					LogUtils.e("Cover已有文件" + can);
					uploadThumbs(ofl);
				}
			}

			@Override
			public void onFailure(String can, String sha) {
				LogUtils.e("Cover校验出错 = " + can);
				handler_upload.sendEmptyMessage(0);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// work may have been set to null by onPause or onDestroy. It is reloaded by workId before
		// being read.
		if (work == null) {
			work = wd.queryOneById(workId);
		}
		// Submitted works are read-only, so their preview items stop being editable.
		if (work.getState() >= 5) {
			for (PreviewImageItem item : items) {
				if (item != null) {
					item.setEdit(false);
				}
			}
		}
		if (isCart) {
			tv_titlebar_right_text.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Posts the uploaded JSON id. A "200" status moves the work to state 5 and finishes through
	 * checkWorkState. Any other reply or a network error only shows a toast through message 4.
	 */
	public void addWork() {
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance().showDialogNoButton(PhotoFrameMorePreview.this, "正在提交...");
		LogUtils.e("work.getJson() = " + work.getJson());
		LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("json", work.getJson());
		RequestUtil ru = new RequestUtil();
		ru.addWork(TAG, params, new Response.Listener<String>() {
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
					handler_upload.sendEmptyMessage(4);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtils.e("提交作品失败！");
				handler_upload.sendEmptyMessage(4);
			}
		});
	}

	/**
	 * Same check-then-upload flow as the cover, but any check reply other than "404" counts as
	 * already stored. Progress is counted, and onFinish is skipped once the activity is paused.
	 */
	public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {
		if (!isPause) {
			// makeJson returns null when writing failed, which is treated as an upload failure.
			if (file == null) {
				handler_upload.sendEmptyMessage(0);
				return;
			}

			ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
				@Override
				public void onDone(String can, final String sha) {
					if (can.equals("404")) {
						ru.uploadFile(file, sha,new RequestUtil.onUploadDone() {
							@Override
							public void onDone(String result) {
								LogUtils.e("上传result = " + result);
								if (JSON.parseObject(result).getString("status").equals("200")) {
									LogUtils.e("上传成功" + result);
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
							public void onFailure(String can) {
								Log.e("yz", "上传出错 tryCount = ");
								handler_upload.sendEmptyMessage(0);
							}
						});
					} else {
						LogUtils.e("已有文件" + can);
						handler_upload.sendEmptyMessage(6);
						if (!isPause) {
							ofl.onFinish(sha);
						}
					}
				}

				@Override
				public void onFailure(String can, String sha) {
					LogUtils.e("校验出错 = " + can);
					handler_upload.sendEmptyMessage(0);
				}
			});
		}
	}

	/**
	 * Serializes the whole work with fastjson into a timestamped file in the json directory and
	 * returns it, or null on any error.
	 */
	public File makeJson() {
		File sdFile = null;
		try {
			LogUtils.e("work name = " + work.getName());
			String str = JSON.toJSONString(work);
			LogUtils.e("str = " + str);
			File basePath = new File(Environment
					.getExternalStorageDirectory().getCanonicalPath()
					+ "/mkmy/user/json/");
			if (!basePath.exists()) {
				basePath.mkdirs();
			}
			sdFile = new File(basePath, System.currentTimeMillis()
					+ ".json");
			sdFile.createNewFile();

			BufferedReader br = null;
			try {
				br = new BufferedReader(new StringReader(str));
				// Copies the string through a 1024-char buffer. The writer is flushed and closed
				// here, so the file is complete before it is returned.
				BufferedWriter bw = new BufferedWriter(new FileWriter(
						sdFile));
				char buf[] = new char[1024]; // 字符缓冲区
				int len;
				while ((len = br.read(buf)) != -1) {
					bw.write(buf, 0, len);
				}
				bw.flush();
				br.close();
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			LogUtils.e("生成JSON文件 = " + sdFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			sdFile = null;
		}
		return sdFile;
	}

	/**
	 * Recurses through groups and collects the editor_detail of every non-group model that has
	 * one, depth-first, so the pages keep the order of the slots.
	 */
	private List<Model> getDetail(List<Model> models) {
		if (models == null) {
			models = work.getDetail_client();
		}
		List<Model> detail = new ArrayList<Model>();
		for (int i = 0; i < models.size(); i++) {
			Model _model = models.get(i);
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
	 * Rewrites every image affine as its nine values in three rows. For example, the identity
	 * becomes "1.0 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0 1.0".
	 */
	public void changeAffine(Model model) {
		if (model.getType().equals("group")) {
			for (Model _model : model.getGroup_children()) {
				changeAffine(_model);
			}
		} else if (model.getType().equals("image")) {
			String affine = "";
			float[] matrix = UIUtil.stringToFloat(model.getImage_affine());
			for (int i = 0; i < matrix.length; i++) {
				float f = matrix[i];
				affine = affine + f;
				if (i == 2 || i == 5) {
					affine = affine + "; ";
				} else if (i != 8) {
					affine = affine + " ";
				}
			}
			model.setImage_affine(affine);
			LogUtils.e("修改affine = " + affine);
		}
	}

	/**
	 * Depth-first search through groups only; editor and other leaf types return null.
	 */
	public Model getFirstImage(Model model) {
		if (model.getType().equals("group")) {
			for (Model _model : model.getGroup_children()) {
				Model firstImage = getFirstImage(_model);
				if (firstImage != null) {
					return firstImage;
				}
			}
			return null;
		} else if (model.getType().equals("image")) {
			return model;
		} else {
			return null;
		}
	}

	/**
	 * Uploads the thumbs one at a time. Each success calls back in for the next, and after the
	 * last one the index resets to -1 and ofl runs with null. Paused calls do nothing, which halts
	 * the chain.
	 */
	public void uploadThumbs(final RequestUtil.OnFinishlistener ofl) {
		if (!isPause) {
			uploadIndex++;
			if (uploadIndex < thumbs.size()) {
				String path = thumbs.get(uploadIndex);
				File file = new File(path);
				doUploadThumbs(file, ofl);
			} else {
				uploadIndex = -1;
				if (ofl != null) {
					ofl.onFinish(null);
				}
			}
		}
	}

	/**
	 * Check-then-upload for one thumb. A new upload and an already stored file (check reply "200")
	 * both count as progress and move on to the next thumb.
	 */
	public void doUploadThumbs(final File file,
			final RequestUtil.OnFinishlistener ofl) {
		ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
			@Override
			public void onDone(String can, String sha) {
				LogUtils.e("校验 result = " + can);
				if (can.equals("404")) {
					ru.uploadFile(file, sha,
							new RequestUtil.onUploadDone() {
								@Override
								public void onDone(String result) {
									LogUtils.e("上传result = " + result);
									if (JSON.parseObject(result).getString("status").equals("200")) {
										LogUtils.e("上传成功" + result);
										handler_upload.sendEmptyMessage(6);
										uploadThumbs(ofl);
									} else {
										LogUtils.e("上传失败" + result);
										handler_upload.sendEmptyMessage(0);
									}
								}

								@Override
								public void onFailure(String can) {
									LogUtils.e("上传出错 = " + can);
									handler_upload.sendEmptyMessage(0);
								}
							});
				} else if (can.equals("200")) {
					LogUtils.e("已有文件" + can);
					handler_upload.sendEmptyMessage(6);
					uploadThumbs(ofl);
				}
			}

			@Override
			public void onFailure(String can, String sha) {
				LogUtils.e("校验出错 = " + can);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}

	public void toShare() {
		Intent intent = new Intent(this, PreBuy.class);
		intent.putExtra("work", work);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A run interrupted by onPause is restarted from the saved state. Otherwise the flag is
		// just cleared.
		if (isPause && isProcessing) {
			isPause = false;
			if (work == null) {
				work = wd.queryOneById(workId);
			}
			processWork();
		} else {
			isPause = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Only an active upload is stopped. Requests are cancelled, counters reset and work set to
		// null, so onResume reloads it from storage and restarts.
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (items == null || items.size() == 0) {
		} else {
			// Removes the thumb copies made with saveFileToLocal for each preview item.
			for (PreviewImageItem pi : items) {
				if (pi != null) {
					ru.deleteFileSafely(new File(pi.getThumb()));
				}
			}
		}

		RequestUtil.cancel(TAG);
		work = null;
	}

	/**
	 * Replaces the slot whose item_id matches, keeping its position in models. If no slot matches,
	 * nothing changes.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result carrying a "model" extra replaces that slot and restarts thumbnail generation
		// from the first slot. Results without the extra, such as the one from Login, do nothing
		// here.
		if (data != null) {
			Model model = (Model) data.getSerializableExtra("model");
			if (model != null) {
				replaceModleById(model);
				index = 0;
				thumbs.clear();
				items.clear();
				makeAll();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always asks for confirmation instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first listener discards the edit: it deletes the work from the local database, opens
	 * RahmenInfo and finishes. The second listener only closes the dialog.
	 */
	public void doFinish() {
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(
				PhotoFrameMorePreview.this, "是否放弃本次编辑？", 2,new ScDialog.OnTriggerlistener() {
							@Override
							public void onTrigger() {
								ScApplication.getInstance().dismissDialog();
								wd.deleteWorkByID(work.getMid());
								startActivity(new Intent(PhotoFrameMorePreview.this,
										RahmenInfo.class));
								finish();
							}
						},new ScDialog.OnTriggerlistener() {
							@Override
							public void onTrigger() {
								ScApplication.getInstance().dismissDialog();
							}
						});
		dialog.setCancelText("是");
		dialog.setConfirmText("取消");
	}

}
