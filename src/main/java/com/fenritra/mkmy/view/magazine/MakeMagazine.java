/*
 * Runs the magazine editing screen: a work arrives by intent and is either filled with freshly
 * chosen photos, which go in order to the image slots across all pages before it is saved, or
 * reloaded from the database. initData builds a thumbnail strip and calls resolve. resolve turns a
 * page's Model tree into nested RenderLayouts sized by setup and, on a work's first render, fits
 * every photo to its slot through initAffine. The index of the page on screen lives in rl_frame's
 * tag, and updateWork writes the on-screen page back into the work at that index before a page
 * switch, preview or stop. onStop tears the page down and sets isRestore so onStart renders the
 * same page again.
 */
package com.fenritra.mkmy.view.magazine;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 制作杂志
 */
public class MakeMagazine extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "MakeMagazine";
	/**
	 * Static and shared; onDestroy resets it to null.
	 */
	public static Work work;
	/**
	 * Photos chosen for the work; setImageInfo consumes them in order. After the optional cover
	 * entry is put first, entry i is read alongside page i in initData, so there must be at least
	 * as many entries as pages.
	 */
	List<Image> images;
	/**
	 * Page models of the work, with the name page first when the work has one.
	 */
	List<Model> workModels;
	/**
	 * Glide targets handed to UIUtil.loadBitmap for group backgrounds; each is cleared with
	 * Glide.clear and the list emptied before a page root is rendered again and in onStop.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * Inflated from vs_frame in initData; its tag holds the index of the page on screen, which
	 * updateWork and the thumbnail clicks read. Because it is static, onStop and onDestroy first
	 * check that it belongs to this instance.
	 */
	public static RelativeLayout rl_frame;
	/**
	 * Page to render first; onStop copies the current page index into it so onStart can render the
	 * same page after a restart.
	 */
	int index_init = 0;
	/**
	 * Passed to sendTouchImageEvent and incremented each time the preview is opened.
	 */
	int sendcout = 0;
	// 是否恢复模式
	boolean isRestore = false;
	String basePath, modelPath;// 模板zip，图片影射文件路径
	public boolean isFirst = true;
	List<ImageView> mImageViewList = new ArrayList<ImageView>();
	/**
	 * Global-layout listener that keeps the root RenderLayout placed; it is held in a field so the
	 * next root render can unregister it before registering a new one.
	 */
	ViewTreeObserver.OnGlobalLayoutListener ogll;

	/**
	 * Overlay state set by showButtons: the RenderLayout whose border the button handlers hide,
	 * the inflated button bar, and the ImageItem that change, turn and mirror act on.
	 */
	RenderLayout mpb_buttons_owner;
	RelativeLayout mpb_buttons;
	ImageItem imageItem_change;

	/**
	 * Shared thumbnail size, overwritten in each thumbnail's fetch callback before that thumbnail
	 * is sized, so it holds the values of whichever callback ran last.
	 */
	float thumbDrawingWidth = 80;
	float thumbDrawingHeight = 90;

	boolean imageClick = false;

	/**
	 * Position of the next photo setImageInfo hands out; it keeps counting across pages, so the
	 * n-th image slot in depth-first order over all pages gets the n-th photo.
	 */
	int addIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_photobook);
		PushAgent.getInstance(this).onAppStart();// 友盟推送开启
		// Both branches below dereference this extra, so the launching intent must carry a Work.
		work = (Work) getIntent().getSerializableExtra("work");
		// Views are looked up before initData uses them.
		initView();
		images = ScApplication.getInstance().getChooseImages();
		// No chosen photos means the work is being reopened: it is reloaded by id, and the
		// activity finishes if the database has no such row.
		if (images == null || images.size() == 0) {
			WorkDao wd = new WorkDao(this);
			work = wd.queryOneById(work.getMid());
			if (work == null) {
				LogUtils.e("还原作品出错!");
				finish();
				return;
			}
			images = work.getThumbs_local();
			workModels = work.getDetail();
			// Marks the stored work as already fitted, so resolve does not run initAffine over
			// images whose affine was saved earlier.
			work.setInitAffine(true);
		} else {
			workModels = work.getDetail();
			String _nameModel = work.getNamemodel();
			// The name page, kept as JSON on the work, is parsed and made page 0 so it lines up
			// with the cover thumbnail.
			if (!TextUtils.isEmpty(_nameModel)) {
				Model nameModel = JSON.parseObject(_nameModel, Model.class);
				workModels.add(0, nameModel);
			}
			// Every image slot of every page, name page included, gets the next chosen photo in
			// order.
			for (int i = 0; i < workModels.size(); i++) {
				Model _model = workModels.get(i);
				setImageInfo(_model);
			}
			// The cover entry is inserted only after the slots are filled, so it consumes no
			// photo, and it shifts the photo list to line up with the pages for the thumbnail
			// strip.
			if (!TextUtils.isEmpty(_nameModel)) {
				Image image = new Image();
				image.setCover(true);
				images.add(0, image);
			}
			// 保存work
			work.setThumbs_local(images);
			WorkDao wd = new WorkDao(this);
			wd.updateWork(work);
			LogUtils.e("保存作品 = " + JSON.toJSONString(work));
		}
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set only by onStop; on the first start initData does the initial render instead, after
		// its delay.
		if (isRestore) {
			rl_frame.setTag(index_init);
			resolve(work.getDetail().get(index_init), rl_frame, null);
			isRestore = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// rl_frame is static: nothing happens when the frame was never inflated or belongs to
		// another instance of this screen.
		if (rl_frame == null || rl_frame.getContext() != this) {
			return;
		}
		// 保存数据
		updateWork();
		// 清理RenderLayout和ImageItem
		ScApplication.getInstance().isTouch = false;
		// Children are cleaned and removed only after the page has been saved above, since
		// updateWork reads the root RenderLayout from this frame.
		for (int i = 0; i < rl_frame.getChildCount(); i++) {
			View view = rl_frame.getChildAt(i);
			if (view instanceof ImageItem) {
				ImageItem imageItem = (ImageItem) view;
				imageItem.clean();
			} else if (view instanceof RenderLayout) {
				RenderLayout renderLayout = (RenderLayout) view;
				renderLayout.clean();
			}
		}
		rl_frame.removeAllViews();

		for (SimpleTarget<Bitmap> target : targets) {
			if (target != null) {
				Glide.clear(target);
			}
		}
		targets.clear();

		// The shown page index is kept so onStart, seeing isRestore, renders the same page again.
		index_init = (Integer) rl_frame.getTag();
		isRestore = true;
	}

	/**
	 * Posts its work to a Handler on the calling thread with a 100 ms delay; when it runs it
	 * builds one thumbnail per page, inflates the frame stub and renders the starting page. A
	 * ViewStub inflates once, so this must run only once per activity.
	 */
	public void initData() {
		// 延时加载小图
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// 初始化底部预览图
				for (int i = 0; i < workModels.size(); i++) {
					// Only isCover() is read from this entry; the thumbnail picture itself comes
					// from the work's thumbs_bottom list at the same index.
					final Image image = images.get(i);

					final FrameLayout make_pb_thumbs_item = (FrameLayout) View.inflate(MakeMagazine.this, R.layout.make_mz_thumbs_item, null);
					// The tag holds the page index, which the click handler compares with
					// rl_frame's tag.
					make_pb_thumbs_item.setTag(i);
					final ImageView iv_mpb_img = (ImageView) make_pb_thumbs_item.findViewById(R.id.iv_mpb_img);
					// The cover page shows a bundled drawable; every other page fetches its
					// thumbnail file through the work's father zip and is sized once the file
					// arrives.
					if (image.isCover()) {
						Glide.with(MakeMagazine.this).load(R.drawable.zpm).centerCrop().placeholder(R.drawable.placeholder_small).error(R.drawable.placeholder_small).crossFade().override(100, 100).into(iv_mpb_img);
						mImageViewList.add(0, iv_mpb_img);
					} else {
						try {
							new RequestUtil().getFile(false, work.getThumbs_bottom().get(i), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
								@Override
								public void onDone(File file) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inScaled = false;
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(file.getAbsolutePath(), options);
									float ratio = (float) options.outHeight / options.outWidth;
									thumbDrawingWidth = 80;
									thumbDrawingHeight = thumbDrawingWidth * ratio;
									// Final size is one sixth of the screen width, with height
									// from the work's aspect ratio: for a 1080 px wide screen and
									// a 600 x 800 work, width is 180 and height 180 / 0.75 = 240.
									thumbDrawingWidth = UIUtil.getScreenSize(MakeMagazine.this)[0] / 6f;
									thumbDrawingHeight = thumbDrawingWidth / (Float.parseFloat(work.getWidth()) / Float.parseFloat(work.getHeight()));
									FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) thumbDrawingWidth, (int) thumbDrawingHeight);
									make_pb_thumbs_item.setLayoutParams(params);
									Glide.with(MakeMagazine.this).load(file.getAbsolutePath()).crossFade().override((int) thumbDrawingWidth, (int) thumbDrawingHeight).into(iv_mpb_img);
								}
							}, null);
						} catch (Exception e) {
							// If the fetch cannot be started, a placeholder at a fixed 80 x 98
							// fills the slot.
							e.printStackTrace();
							Glide.with(MakeMagazine.this).load(R.drawable.placeholder_small).centerCrop().placeholder(R.drawable.placeholder_small).crossFade().override(80, 98).into(iv_mpb_img);
						}
					}
					make_pb_thumbs_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(getApplicationContext(), "changeThumb");
							// The current page comes from rl_frame's tag and the clicked one from
							// the thumbnail's tag; the masks are moved even when both are the
							// same.
							int nowIndex = (Integer) rl_frame.getTag();
							int index = (Integer) v.getTag();

							FrameLayout make_pb_thumbs_item = (FrameLayout) ll_mpb_thumbs_wrapper.getChildAt(nowIndex);
							ImageView iv_mpb_mask = (ImageView) make_pb_thumbs_item.findViewById(R.id.iv_mpb_mask);
							iv_mpb_mask.setVisibility(View.INVISIBLE);

							make_pb_thumbs_item = (FrameLayout) ll_mpb_thumbs_wrapper.getChildAt(index);
							iv_mpb_mask = (ImageView) make_pb_thumbs_item.findViewById(R.id.iv_mpb_mask);
							iv_mpb_mask.setVisibility(View.VISIBLE);

							// The shown page is saved at its old index before the tag changes,
							// because updateWork writes into the page list at whatever index the
							// tag holds.
							updateWork();
							// Clicking the page already shown only saves; it does not rebuild the
							// page.
							if (index != nowIndex) {
								tv_mpb_thumbs.setText((index + 1) + "/" + workModels.size());
								rl_frame.setTag(index);
								resolve(work.getDetail().get(index), rl_frame, null);
							}
						}
					});
					ll_mpb_thumbs_wrapper.addView(make_pb_thumbs_item);
				}

				// 初始化当前显示
				View view = ll_mpb_thumbs_wrapper.getChildAt(index_init);
				// The starting thumbnail gets its highlight mask and the counter shows it
				// one-based, e.g. index 0 of 5 pages reads 1/5.
				ImageView iv_mpb_mask = (ImageView) view.findViewById(R.id.iv_mpb_mask);
				iv_mpb_mask.setVisibility(View.VISIBLE);
				tv_mpb_thumbs.setText((index_init + 1) + "/" + workModels.size());
				// The frame exists only after this inflate, so rl_frame is looked up here and not
				// in initView.
				vs_frame.inflate();
				rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
				rl_frame.setTag(index_init);
				resolve(work.getDetail().get(index_init), rl_frame, null);
				// Returning false lets the Handler's own handleMessage run as well.
				return false;
			}
		}).sendEmptyMessageDelayed(0, 100);

	}

	/**
	 * 返回第一个image类型的模板
	 */
	public Model getFirstImage(Model model) {
		Model _model;
		if (model.getType().equals("group")) {
			for (Model model_child : model.getGroup_children()) {
				_model = getFirstImage(model_child);
				if (_model != null) {
					return _model;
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
	 * 初始化作品数据
	 */
	public void setImageInfo(Model model) {
		try {
			if (model.getType().equals("group")) {
				for (Model model_child : model.getGroup_children()) {
					setImageInfo(model_child);
				}
			} else if (model.getType().equals("image")) {
				Image image = images.get(addIndex);
				LogUtils.e("image.getPath() = " + image.getPath());
				model.setImage_src(image.getPath());
				model.setImage_local(image.getPath());
				addIndex++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("加载模型数量错误");
		}
	}

	/**
	 * Rewrites the affine of every image slot under the model so its photo is centred on the slot
	 * and scaled to cover it, composing onto the affine already stored on the model.
	 */
	public void initAffine(Model _model, BaseItemAttrs attrs) {
		if (_model.getType().equals("group")) {
			for (Model model_child : _model.getGroup_children()) {
				initAffine(model_child, attrs);
			}
		} else if (_model.getType().equals("image")) {
			// The slot records the ratios used, taken from the attrs passed in.
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());
			Matrix matrix = new Matrix();
			// Translation and scaling below are post-applied to the stored affine, which is why
			// onActivityResult resets it to identity before calling this.
			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
			// 模板原始宽和高
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			// 修正后的宽和高
			float width = (float) (width_orign * attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			// 模板中心点
			float point_w = width / 2;
			float point_h = height / 2;
			LogUtils.d("tiny initaffine point_w : " + point_w);
			LogUtils.d("tiny initaffine point_w : " + point_h);
			double image_width;
			double image_height;
			// 获取图片宽和高
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only bounds are decoded, so no pixels are loaded just to read the photo size.
			options.inScaled = false;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_model.getImage_src(), options);
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;
			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
			// A photo that UIUtil.isRotate reports as rotated has its width and height swapped
			// before scaling by the slot ratios.
			if (UIUtil.isRotate(_model.getImage_src())) {
				// 图片需要旋转
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			} else {
				// 图片不需要旋转
				image_width = (float) (image_width_orign * attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}
			// 图片中心点
			float image_point_w = (float) (image_width / 2);
			float image_point_h = (float) (image_height / 2);
			// 计算图片中心点与模板中心点的差值
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;
			// Moves the photo centre onto the slot centre: with a 200 x 100 slot and a 400 x 300
			// photo this is (100 - 200, 50 - 150) = (-100, -100).
			matrix.postTranslate(dis_w, dis_h);
			LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

			// 缩放到合适大小，不能出现白框
			double image_min = Math.min(image_width, image_height);
			LogUtils.d("tiny image src w: " + image_width);
			LogUtils.d("tiny image src h " + image_height);
			// The shorter photo side is matched to its slot side first; a square photo takes the
			// width branch because the values compare equal.
			if (image_min == image_width) {
				// 宽比较小
				float side = width;
				double image_ratioWH = image_width / image_height;
				float image_after_scale_w = side;
				float image_after_scale_h = (float) (side / image_ratioWH);
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				// If matching the width left the photo shorter than the slot, a second uniform
				// scale about the slot centre raises its height to the slot height so no empty
				// border shows.
				if (image_after_scale_h < height) {
					side = height;
					float currentW = image_after_scale_w;
					float currentH = image_after_scale_h;
					image_ratioWH = currentW / currentH;
					image_after_scale_w = (float) (side * image_ratioWH);
					image_after_scale_h = side;
					sx = (float) image_after_scale_w / currentW;
					sy = (float) image_after_scale_h / currentH;
					matrix.postScale(sx, sy, point_w, point_h);
				}
			} else {
				// 高比较小
				float side = height;
				// Example: a 400 x 300 photo into a 200 x 100 slot has height 300 as the shorter
				// side, so it is scaled by 100 / 300 to 133 x 100, still narrower than 200.
				double image_ratioWH = image_width / image_height;
				float image_after_scale_w;
				float image_after_scale_h = side;
				image_after_scale_w = (float) (side * image_ratioWH);
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				// The second step then scales by 200 / 133 = 1.5 to 200 x 150, a total of 0.5, so
				// the photo covers the slot and overflows vertically.
				if (image_after_scale_w < width) {
					side = width;
					float currentW = image_after_scale_w;
					float currentH = image_after_scale_h;
					image_ratioWH = currentW / currentH;
					image_after_scale_w = side;
					image_after_scale_h = (float) (side / image_ratioWH);
					sx = (float) image_after_scale_w / currentW;
					sy = (float) image_after_scale_h / currentH;
					matrix.postScale(sx, sy, point_w, point_h);
				}
			}
			LogUtils.e("matrixx    postScale    " + matrix.toShortString());
			// Stored back as a string on the model, which resolve hands to the image item.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}

	/**
	 * Builds views for one model and, for groups, recurses into the children. A group with no
	 * parent attrs is a page root: the frame is cleared and the page is built after the next
	 * layout pass, when the frame has a size for setup. Text, image and picture models take their
	 * ratios from the parent's attrs. Any exception thrown here is printed and the model is
	 * skipped.
	 */
	public void resolve(final Model model, final ViewGroup parentLayout, GroupItemAttrs parentItemAttrs) {
		isFirst = true;
		try {
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
				// Page root: every child view is cleaned and removed and every Glide target of the
				// previous page is cleared before anything new is built.
				if (parentItemAttrs == null) {
					// 清理
					for (int i = 0; i < parentLayout.getChildCount(); i++) {
						View view = parentLayout.getChildAt(i);
						if (view instanceof ImageItem) {
							ImageItem imageItem = (ImageItem) view;
							imageItem.clean();
						} else if (view instanceof RenderLayout) {
							RenderLayout renderLayout = (RenderLayout) view;
							renderLayout.clean();
						}
					}
					parentLayout.removeAllViews();
					for (SimpleTarget<Bitmap> target : targets) {
						if (target != null) {
							Glide.clear(target);
						}
					}
					targets.clear();
					// 清理已注册的监听者
					if (ogll != null) {
						// Only one root-positioning listener stays registered; the old one is
						// removed before a new one replaces it.
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}
					// 创建监听者
					ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// On every later layout pass the root view's attrs are recomputed by
							// setup for the current frame size, and the view is laid out at px, py
							// with the computed width and height.
							View view = parentLayout.getChildAt(0);
							if (view != null) {
								BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
								setup(attrs);
								view.setTag(attrs);
								view.layout((int) attrs.getPx(), (int) attrs.getPy(), (int) attrs.getPx() + (int) attrs.getWidth(), (int) attrs.getPy() + (int) attrs.getHeight());
							}
						}
					};
					// The progress bar stays visible until the page background arrives and the
					// root is added.
					pb_mpb.setVisibility(View.VISIBLE);
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					// One-shot listener: it runs setup only once the frame has been laid out, and
					// removes itself at the end whether or not the build threw.
					vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							try {
								long t1 = System.currentTimeMillis();
								LogUtils.e("onGlobalLayout");
								final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
								globalItemAttrs.setId(model.getItem_id());
								globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
								globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
								setup(globalItemAttrs);
								// The first render of a work fits every photo on every page using
								// this page's root attrs; the flag is saved first so this happens
								// once per stored work.
								if(!work.isInitAffine()) {
									work.setInitAffine(true);
									WorkDao wd = new WorkDao(MakeMagazine.this);
									wd.updateWork(work);
									for (int i = 0; i < work.getDetail().size(); i++) {
										Model _model = work.getDetail().get(i);
										initAffine(_model, globalItemAttrs);
									}
								}
								//加载模板
								final RenderLayout renderLayout = new RenderLayout(MakeMagazine.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model);
								// Children are resolved and the root added only when the
								// background bitmap is delivered, on the UI thread.
								UIUtil.loadBitmap(MakeMagazine.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
									@Override
									public void onLoad(final Bitmap bitmap) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
												//加载子模型
												for (Model _mi : model.getGroup_children()) {
													resolve(_mi, renderLayout, globalItemAttrs);
												}

												// The positioning listener is registered before
												// addView, so the layout pass caused by adding the
												// root already places it.
												ViewTreeObserver vto = parentLayout.getViewTreeObserver();
												vto.addOnGlobalLayoutListener(ogll);
												parentLayout.addView(renderLayout);
												pb_mpb.setVisibility(View.GONE);
											}
										});
									}
								});
								long t2 = System.currentTimeMillis();
								LogUtils.e("t = " + (t2 - t1));
							} catch (Exception e) {
								e.printStackTrace();
							}
							parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
				} else {
					// 创建子组
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
					// Nested group: it takes the parent's ratios, and convert is called only after
					// all origin values and ratios are set.
					globalItemAttrs.setId(model.getItem_id());
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
					globalItemAttrs.convert();
					final RenderLayout renderLayout = new RenderLayout(this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);

					// A nested group is added to its parent, and its own children resolved, only
					// after its background has loaded; a null bitmap leaves it without a
					// background. Sibling groups therefore appear in the order their loads finish.
					UIUtil.loadBitmap(this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
						@Override
						public void onLoad(final Bitmap bitmap) {
							MakeMagazine.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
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
				// 创建文字
				TextItemAttrs textItemAttrs = new TextItemAttrs();
				// Text models need parentItemAttrs; at a page root it is null, so the ratio lookup
				// throws and the catch below skips the model.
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
				((RenderLayout) parentLayout).addView(textItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
				// 创建构件
				ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
				// The image item gets the mask name, the source path filled by setImageInfo or
				// onActivityResult, and the affine fitted by initAffine.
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
				imageItemAttrs.setAffine(model.getImage_affine());
				imageItemAttrs.setModel(model);
				LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
				((RenderLayout) parentLayout).addView(imageItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
				// 创建图片
				PictureItemAttrs textItemAttrs = new PictureItemAttrs();
				// Picture models carry their own source from the template and no affine.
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
				((RenderLayout) parentLayout).addView(textItemAttrs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name; returns 0 when the resource
	 * does not exist.
	 */
	public int getNavigationBarHeight() {
		int result = 0;
		Resources res = getResources();
		int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * 计算初始坐标、缩放比例
	 * 
	 * @param baseItemAttrs
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
		double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
		// 获取屏幕高度
		int screenRealHeight = 0;
		try {
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			DisplayMetrics dm1 = new DisplayMetrics();
			method.invoke(display, dm1);
			screenRealHeight = dm1.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback: the box is anchored at the top margin instead of being centred vertically.
		if(screenRealHeight <= 0) {
			// 获取设备该高度
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			int margin = UIUtil.getInstance(this).convertDIP2PX(20);
			double px, py, ratioW, ratioH;
			py = margin;
			int height = frameHeight - margin * 2;
			int width = (int) (height * ratio);
			// Height starts at frame height minus both margins and shrinks in 20 px steps until
			// the width fits. Example: frame 1080 x 1600, margin 60, ratio 0.75: heights 1480,
			// 1460, 1440 give widths 1110, 1095, 1080, too wide; 1420 gives 1065, so px = 15 / 2 =
			// 7 after integer division and both ratios are 1.775.
			while (width >= frameWidth) {
				height -= 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			px = (frameWidth - width) / 2;
			// Width is truncated to int, so ratioW and ratioH can differ slightly for other sizes.
			ratioW = width / baseItemAttrs.getWidth_origin();
			ratioH = height / baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}else {
			Rect rect = new Rect();
	        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	        int visibleHeight = rect.bottom;
			// 获取设备该高度
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			int margin = UIUtil.getInstance(this).convertDIP2PX(20);
			double px, py, ratioW, ratioH;
			// When the visible frame reaches the real screen bottom, the navigation bar height is
			// taken off the usable frame height.
			if(visibleHeight == screenRealHeight) {
				int navHeight = getNavigationBarHeight();
				frameHeight -= navHeight;
			}
			int height = frameHeight - margin * 2;
			int width = (int) (height * ratio);
			while (width >= frameWidth) {
				height -= 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			px = (frameWidth - width) / 2;
			// Vertical centring uses the full frame height, not the reduced one.
			py = (rl_frame.getHeight() - height) / 2;
			ratioW = width / baseItemAttrs.getWidth_origin();
			ratioH = height / baseItemAttrs.getHeight_origin();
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
	 * 更新作品
	 */
	public void updateWork() {
		RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
		if (rootlayout == null) {
			return;
		}
		Model model = rootlayout.save();
		int nowIndex = (Integer) rl_frame.getTag();
		List<Model> models = work.getDetail();
		// Removing and adding at the same index keeps page order and count unchanged.
		models.remove(nowIndex);
		models.add(nowIndex, model);
		// 保存work
		work.setThumbs_local(images);
		WorkDao wd = new WorkDao(this);
		wd.updateWork(work);
	}

	/**
	 * Places a 147 x 50 dp button bar in rl_frame just under the given image item, replacing any
	 * earlier bar.
	 */
	public void showButtons(final ImageItem imageItem, RenderLayout mpb_buttons_owner, boolean isBlink) {
		hideButtons();
		this.imageItem_change = imageItem;
		this.mpb_buttons_owner = mpb_buttons_owner;
		mpb_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);

		int px = 0, py = 0;
		ViewParent viewParent = imageItem.getParent();
		// Offsets of every enclosing RenderLayout are summed to get the item's position in the
		// first non-RenderLayout ancestor; each float is truncated as it is added.
		while (viewParent instanceof RenderLayout) {
			View view = (View) viewParent;
			px += view.getX();
			py += view.getY();
			viewParent = view.getParent();
		}
		px += imageItem.getX();
		py += imageItem.getY();
		py += imageItem.getHeight();
		// 判断底部空间是否够，不够就上移
		int height = UIUtil.getInstance(this).convertDIP2PX(50);
		// If fewer than 50 dp remain below the item in that ancestor, the bar moves up by its own
		// height so it overlaps the item's bottom edge instead.
		if (((View) viewParent).getHeight() - py < height) {
			py = py - height;
		}

		LogUtils.e("px = " + px + ",py = " + py);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(this).convertDIP2PX(147), height);
		rlp.setMargins(px, py, 0, 0);
		mpb_buttons.setLayoutParams(rlp);

		// A blinking bar starts transparent and gets no click listeners, so it only highlights the
		// item.
		if (isBlink) {
			mpb_buttons.setAlpha(0f);
		} else {
			RelativeLayout rl_mpb_change = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_change);
			rl_mpb_change.setOnClickListener(this);
			RelativeLayout rl_mpb_turn = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_turn);
			rl_mpb_turn.setOnClickListener(this);
			RelativeLayout rl_mpb_mirror = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_mirror);
			rl_mpb_mirror.setOnClickListener(this);
		}
		rl_frame.addView(mpb_buttons);

		if (isBlink) {
			blinkButtons();
		}
	}

	/**
	 * Alpha runs from 0.01 to 1 over 500 ms. Reversing on every end makes it pulse back and forth
	 * until mpb_buttons becomes null or another overlay replaces it. Listeners are removed before
	 * cancel, because cancel reports an end, and that would reverse the animation again.
	 */
	public void blinkButtons() {
		final RelativeLayout blinkBar = mpb_buttons;
		ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
		boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private FloatEvaluator mEvaluator = new FloatEvaluator();

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				int currentValue = (Integer) animator.getAnimatedValue();
				float fraction = (float) currentValue / 100;
				Float alpha = mEvaluator.evaluate(fraction, 0, 1);
				if (mpb_buttons == null || mpb_buttons != blinkBar) {
					animator.removeAllListeners();
					animator.cancel();
				} else {
					mpb_buttons.setAlpha(alpha);
				}
			}
		});
		boerderAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ValueAnimator va = (ValueAnimator) animation;
				va.reverse();
			}
		});
		boerderAnimator.setDuration(500).start();
	}

	/**
	 * Removes the bar and clears its owner; imageItem_change is left set, so onActivityResult can
	 * still reach the item after the change button hides the bar.
	 */
	public void hideButtons() {
		if (mpb_buttons != null) {
			rl_frame.removeView(mpb_buttons);
			mpb_buttons_owner = null;
			mpb_buttons = null;
		}
	}

	private LinearLayout ll_titlebar_left, ll_titlebar_right;
	private TextView tv_titlebar_center;

	RelativeLayout rl_frame_wrapper;
	LinearLayout ll_mpb_thumbs_wrapper;
	TextView tv_mpb_thumbs;
	ProgressBar pb_mpb;
	ViewStub vs_frame;

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		rl_frame_wrapper = (RelativeLayout) findViewById(R.id.rl_frame_wrapper);
		ll_mpb_thumbs_wrapper = (LinearLayout) findViewById(R.id.ll_mpb_thumbs_wrapper);
		tv_mpb_thumbs = (TextView) findViewById(R.id.tv_mpb_thumbs);
		pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
		vs_frame = (ViewStub) findViewById(R.id.vs_frame);

		tv_titlebar_center = (TextView) findViewById(R.id.tv_titlebar_center);
		tv_titlebar_center.setText("制作杂志");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			// The shown page is saved before the preview is started with only the work id, so the
			// stored work matches the screen.
			updateWork();

			ScApplication.getInstance().sendTouchImageEvent(sendcout);
			sendcout++;

			String work_string = JSON.toJSONString(work);
			LogUtils.e("work_string = " + work_string);
			Intent intent = new Intent(MakeMagazine.this, MagazinePreview.class);
			intent.putExtra("workId", work.getMid());
			startActivity(intent);
			break;
		case R.id.rl_mpb_change:
			// These buttons are wired only on a non-blinking bar, for which showButtons set both
			// an owner and an item.
			mpb_buttons_owner.hideBorder();
			hideButtons();
			// The picked photo comes back in onActivityResult, which applies it to
			// imageItem_change.
			Intent intent2 = new Intent(MakeMagazine.this, ChoosePhotoAlbum.class);
			intent2.putExtra("isChange", true);
			MakeMagazine.this.startActivityForResult(intent2, 0);
			break;
		case R.id.rl_mpb_turn:
			mpb_buttons_owner.hideBorder();
			hideButtons();
			// Turn and mirror act on the item directly and then drop the reference.
			imageItem_change.turn(90);
			imageItem_change = null;
			break;
		case R.id.rl_mpb_mirror:
			mpb_buttons_owner.hideBorder();
			hideButtons();
			imageItem_change.mirror();
			imageItem_change = null;
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back is consumed and routed to the discard dialog instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Asks before discarding. One listener deletes the stored work and returns to Main; CLEAR_TOP
	 * with SINGLE_TOP reuses an existing Main and closes the activities above it. The other
	 * listener only dismisses the dialog.
	 */
	public void doFinish() {
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
			@Override
			public void onTrigger() {
				ScApplication.getInstance().dismissDialog();
				// 删除作品信息
				WorkDao wd = new WorkDao(MakeMagazine.this);
				wd.deleteWorkByID(work.getMid());
				// 主页面跳转
				Intent intent = new Intent(MakeMagazine.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();// 任何跳转后销毁前一页面
			}
		}, new ScDialog.OnTriggerlistener() {
			@Override
			public void onTrigger() {
				ScApplication.getInstance().dismissDialog();
			}
		});
		dialog.setCancelText("是");
		dialog.setConfirmText("取消");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static work is cleared every time, but rl_frame only when it still belongs to this
		// instance.
		work = null;
		if (rl_frame != null && rl_frame.getContext() == this) {
			rl_frame = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result carrying an image extra changes anything: the item's model gets the new
		// path and an identity affine, and is fitted again with the item's attrs so the new photo
		// covers its slot.
		if (data != null && data.getSerializableExtra("image") != null) {
			Image image = (Image) data.getSerializableExtra("image");
			Model model = imageItem_change.getModel();
			model.setImage_src(image.getPath());
			model.setImage_local(image.getPath());
			model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
			//初始化matrix
			initAffine(model, imageItem_change.getAttrs());
		}
		// Cleared in every case, including a cancelled pick.
		imageItem_change = null;
	}
}
