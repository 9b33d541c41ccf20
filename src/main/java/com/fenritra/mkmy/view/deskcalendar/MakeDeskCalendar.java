/*
 * Lets the user edit a multi-page desk calendar in which each chosen photo is bound to one page
 * model of a Work, with one page shown at a time in a frame and a thumbnail strip to switch pages.
 * onCreate either rebuilds the page list from freshly chosen images or reloads the stored work.
 * initData then builds the thumbnails and calls resolve, which turns a model tree into nested
 * RenderLayouts sized by setup. The static work and rl_frame are shared state, and rl_frame's tag
 * holds the index of the page on screen. updateWork writes that page back into work and the
 * database before each page switch, each stop and the hand-off to the preview.
 */
package com.fenritra.mkmy.view.deskcalendar;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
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
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick switch serves the title bar buttons and the three image-edit buttons of the overlay
 * inflated in showButtons.
 */
public class MakeDeskCalendar extends FragmentActivity implements View.OnClickListener {

	LinearLayout ll_titlebar_left;
	LinearLayout ll_titlebar_right;

	String TAG = "MakeDeskCalendar";

	// content
	TextView tv_mdc_thumbs;
	RelativeLayout rl_frame_wrapper;
	/**
	 * Static frame inflated from vs_frame in initData. Its tag is the Integer index of the
	 * displayed page, which updateWork, onStop, the thumbnail clicks and onActivityResult all
	 * read.
	 */
	public static RelativeLayout rl_frame;
	LinearLayout ll_mdc_thumbs_wrapper;
	ProgressBar pb_mpb;
	ViewStub vs_frame;

	/**
	 * Static and cleared in onDestroy; in the fresh-selection path its detail list is rewritten in
	 * place, so every page edit lands in this one object.
	 */
	public static Work work;
	/**
	 * Target year and month from the intent; together with dYear they pick the first template page
	 * in onCreate.
	 */
	int year;
	int month;
	/**
	 * One image per page: index i here matches index i of work.getDetail() and child i of the
	 * thumbnail strip.
	 */
	List<Image> images;
	/**
	 * Glide targets filled by UIUtil.loadBitmap; cleared whenever the root page is rebuilt or the
	 * activity stops, so old bitmaps are released.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * Maps thumbnail positions 0 to 11 to the twelve mask drawables put in onCreate.
	 */
	Map<Integer, Integer> dc_items = new HashMap<Integer, Integer>();

	/**
	 * Layout listener for the root RenderLayout. resolve replaces it each time a root group is
	 * built, so only one is registered at a time.
	 */
	ViewTreeObserver.OnGlobalLayoutListener ogll;

	/**
	 * Page shown first by initData, and the page onStart rebuilds after onStop copies rl_frame's
	 * tag here.
	 */
	int index_init = 0;
	/**
	 * Counter passed to sendTouchImageEvent and incremented on each tap of the right title bar
	 * button.
	 */
	int sendcout = 0;
	/**
	 * Set in onStop so the next onStart rebuilds the page that onStop tore down.
	 */
	boolean isRestore = false;

	// image edit buttons
	ImageItem imageItem_change;
	/**
	 * Overlay bar from showButtons and the RenderLayout whose border is hidden when one of its
	 * buttons is used.
	 */
	RelativeLayout mdc_buttons;
	RenderLayout mdc_buttons_owner;

	/**
	 * Current calendar year: the default for year, and the threshold that shifts the template
	 * offset by 12.
	 */
	int dYear; // 当前的年
	// 底图路径
	String basePath;
	// model路径
	String modelPath;

	public boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_deskcalendar);
		PushAgent.getInstance(this).onAppStart();
		// Works passed in the intent. In the restore path it is replaced by the database copy with
		// the same mid.
		work = (Work) getIntent().getSerializableExtra("work");
		dYear = Calendar.getInstance().get(Calendar.YEAR);
		year = getIntent().getIntExtra("year", dYear);
		month = getIntent().getIntExtra("month", 1);
		// A non-empty list means a new selection to bind to pages. Null or empty means a saved
		// work is being reopened.
		images = ScApplication.getInstance().getChooseImages();
		dc_items.put(0, R.drawable.dc_item1);
		dc_items.put(1, R.drawable.dc_item2);
		dc_items.put(2, R.drawable.dc_item3);
		dc_items.put(3, R.drawable.dc_item4);
		dc_items.put(4, R.drawable.dc_item5);
		dc_items.put(5, R.drawable.dc_item6);
		dc_items.put(6, R.drawable.dc_item7);
		dc_items.put(7, R.drawable.dc_item8);
		dc_items.put(8, R.drawable.dc_item9);
		dc_items.put(9, R.drawable.dc_item10);
		dc_items.put(10, R.drawable.dc_item11);
		dc_items.put(11, R.drawable.dc_item12);
		initView();
		if (images != null && images.size() != 0) {
			// Unless the binding equals "64", the page list is regenerated so it holds exactly one
			// page per chosen image, drawn from the template pages.
			if (!"64".equals(work.getBinding())) {
				// Collections.copy needs a destination at least as long as the source, so the copy
				// list is pre-filled with nulls of the same size before the templates are copied
				// in.
				List<Model> models = new ArrayList<Model>(Arrays.asList(new Model[work.getDetail().size()]));
				Collections.copy(models, work.getDetail());
				// workModels is the same list object as work.getDetail(), so clearing it and
				// adding to it refills work in place, while models keeps the templates.
				List<Model> workModels = work.getDetail();
				workModels.clear();
				// Start offset is month - 1, plus 12 when the target year is after the current
				// one. For example, March of this year gives 2 and March of next year gives 14.
				int count = month - 1;
				if (year > dYear) {
					count = count + 12;
				}
				// Each image takes the next template. On reaching the end, count returns to the
				// start offset, not to 0. With 24 templates, start 14 and 12 images, pages use
				// 14..23 and then 14, 15.
				for (int i = 0; i < images.size(); i++) {
					Image image = images.get(i);
					Model model = models.get(count);
					// A JSON round-trip makes a deep copy, so two pages cut from the same template
					// never share model objects.
					String json = JSON.toJSONString(model);
					Model newModel = JSON.parseObject(json, Model.class);
					workModels.add(newModel);
					count++;
					if (count >= models.size()) {
						count = month - 1;
						if (year > dYear) {
							count = count + 12;
						}
					}
				}
			}

			// Binds image i to the first image-type model found depth-first in page i, setting
			// both the source and the local path.
			for (int i = 0; i < work.getDetail().size(); i++) {
				Model _model = work.getDetail().get(i);
				Model model = getFirstImage(_model);
				LogUtils.e("model = " + model.getItem_id());
				model.setImage_src(images.get(i).getPath());
				model.setImage_local(images.get(i).getPath());
			}

			// Saves the rebuilt pages and image paths before any rendering happens.
			WorkDao wd = new WorkDao(this);
			wd.updateWork(work);
			LogUtils.e("保存作品 = " + JSON.toJSONString(work));
		} else {
			// With no freshly chosen images, the saved work is reloaded by mid and its stored
			// thumbnails are reused. A missing record ends the screen.
			WorkDao wd = new WorkDao(this);
			work = wd.queryOneById(work.getMid());
			if (work == null) {
				LogUtils.e("还原作品出错!");
				finish();
				return;
			}
			// The stored thumbnail list becomes images, so the thumbnail strip and page indices
			// come from the saved work.
			images = work.getThumbs_local();
		}
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only true after onStop. onStop removed every view, so the page whose index it saved is
		// rendered again into the existing frame.
		if (isRestore) {
			rl_frame.setTag(index_init);
			resolve(work.getDetail().get(index_init), rl_frame, null);
			isRestore = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Must run before the views are removed, because updateWork saves the page from rl_frame's
		// first child.
		updateWork();

		// 释放资源
		ScApplication.getInstance().isTouch = false;
		// Each rendered item is cleaned before removeAllViews, and the Glide targets are cleared
		// so no pending load draws into a detached view.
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
			if (target != null)
				Glide.clear(target);
		}
		targets.clear();

		// Keeps the displayed page index so onStart can restore the same page.
		index_init = (Integer) rl_frame.getTag();
		isRestore = true;
	}

	public void initData() {

		// The Handler is bound to the looper of the calling thread, which is the main thread when
		// called from onCreate. The body runs 100 ms later, after onCreate has returned.
		new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Builds one thumbnail per image, tagged with its index so the click handler knows
				// which page it stands for.
				for (int i = 0; i < images.size(); i++) {
					final Image image = images.get(i);
					RelativeLayout make_dc_thumbs_item = (RelativeLayout) View.inflate(MakeDeskCalendar.this,
							R.layout.make_dc_thumbs_item, null);
					make_dc_thumbs_item.setTag(i);
					ImageView iv_mdc_mask = (ImageView) make_dc_thumbs_item.findViewById(R.id.iv_mdc_mask);
					iv_mdc_mask.setBackgroundResource(dc_items.get(i));
					ImageView iv_mdc_img = (ImageView) make_dc_thumbs_item.findViewById(R.id.iv_mdc_img);

					// Loads the local file centre-cropped at 100x100 px with a gray placeholder
					// until it is ready.
					Glide.with(MakeDeskCalendar.this).load("file://" + image.getPath()).centerCrop()
							.placeholder(new ColorDrawable(getResources().getColor(R.color.gray))).crossFade()
							.override(100, 100).into(iv_mdc_img);

					make_dc_thumbs_item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(getApplicationContext(), "changeThumb");
							// The current index comes from rl_frame's tag and the tapped index
							// from the thumbnail's tag. The old thumbnail turns gray and the
							// tapped one orange.
							int nowIndex = (Integer) rl_frame.getTag();
							int index = (Integer) v.getTag();
							RelativeLayout make_dc_thumbs_item = (RelativeLayout) ll_mdc_thumbs_wrapper.getChildAt(nowIndex);
							RelativeLayout rl_mdc_item_bg = (RelativeLayout) make_dc_thumbs_item
									.findViewById(R.id.rl_mdc_item_bg);
							rl_mdc_item_bg.setBackgroundColor(getResources().getColor(R.color.gray));

							make_dc_thumbs_item = (RelativeLayout) ll_mdc_thumbs_wrapper.getChildAt(index);
							rl_mdc_item_bg = (RelativeLayout) make_dc_thumbs_item.findViewById(R.id.rl_mdc_item_bg);
							rl_mdc_item_bg.setBackgroundColor(getResources().getColor(R.color.orange));
							// Saves the current page while the tag still points at it. Changing
							// the tag first would write the page into the wrong slot. The save
							// also runs when the tapped thumbnail is already current.
							updateWork();
							if (index != nowIndex) {
								tv_mdc_thumbs.setText((index + 1) + "/" + images.size());
								rl_frame.setTag(index);
								resolve(work.getDetail().get(index), rl_frame, null);
							}
						}
					});

					ll_mdc_thumbs_wrapper.addView(make_dc_thumbs_item);
				}

				// init chosen
				RelativeLayout rl_mdc_item_bg = (RelativeLayout) ll_mdc_thumbs_wrapper.getChildAt(index_init)
						.findViewById(R.id.rl_mdc_item_bg);
				rl_mdc_item_bg.setBackgroundColor(getResources().getColor(R.color.orange));
				tv_mdc_thumbs.setText((index_init + 1) + "/" + images.size());

				// init frame layout
				vs_frame.inflate();
				rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
				rl_frame.setTag(index_init);
				resolve(work.getDetail().get(index_init), rl_frame, null);
				return false;
			}
		}).sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Depth-first search in child order that returns the first "image" model. Other types are
	 * skipped, and null is returned when a subtree has no image. For group[picture, group[image
	 * A], image B] it returns A.
	 */
	public Model getFirstImage(Model model) {
		if (model.getType().equals("group")) {
			for (Model _model : model.getGroup_children()) {
				Model img = getFirstImage(_model);
				if (img != null) {
					return img;
				}
			}
		} else if (model.getType().equals("image")) {
			return model;
		}

		return null;
	}

	/**
	 * Recomputes image_affine for every image leaf so the photo covers its box and is centred in
	 * it. The stored matrix is first translated so the photo centre meets the box centre, then
	 * scaled about that centre with aspect kept. Example: a 100x50 box at ratio 2 is 200x100. A
	 * 400x300 photo becomes 800x600, with translation (-300, -250). The height is shorter, so it
	 * is scaled to height 100 (0.167). The resulting width of 133 is under 200, so it is scaled
	 * again by 1.5. The total of 0.25 gives 200x150, which covers the box.
	 */
	public void initAffine(Model _model, BaseItemAttrs attrs) {
		if (_model.getType().equals("group")) {
			for (Model model_child : _model.getGroup_children()) {
				initAffine(model_child, attrs);
			}
		} else if (_model.getType().equals("image")) {
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());
			Matrix matrix = new Matrix();
			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));

			// 现在的中点坐标
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			float width = (float) (width_orign * attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			float point_w = width / 2;
			float point_h = height / 2;

			LogUtils.d("tiny initaffine point_w : " + point_w);
			LogUtils.d("tiny initaffine point_w : " + point_h);

			// 源图片中点坐标
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds fills only outWidth and outHeight without decoding pixels.
			// inScaled off keeps the raw file size.
			options.inScaled = false;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_model.getImage_src(), options);
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;
			
			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));

			// 如果旋转，w、h对调
			double image_width = 0;
			double image_height = 0;
			// When UIUtil.isRotate reports a rotated source, width and height are swapped before
			// scaling.
			if (UIUtil.isRotate(_model.getImage_src())) {
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			} else {
				image_width = (float) (image_width_orign * attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}

			float image_point_w = (float) (image_width / 2);
			float image_point_h = (float) (image_height / 2);

			// offset = 中点坐标之差
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;
			matrix.postTranslate(dis_w, dis_h);
			
			LogUtils.e("matrixx   postTranslate    "+matrix.toShortString());

			// The shorter scaled side picks the branch. A square photo takes the width branch.
			double image_min = Math.min(image_width, image_height);

			// 以下代码只针对缩放,将图片按较短边缩放到渲染区大小，使其铺满渲染区
			float image_after_scale_w = 0f;
			float image_after_scale_h = 0f;
			LogUtils.d("tiny image src w: " + image_width);
			LogUtils.d("tiny image src h " + image_height);
			if (image_min == image_width) {
				float side = width;
				double image_ratioWH = image_width / image_height;
				image_after_scale_w = side;
				image_after_scale_h = (float) (side / image_ratioWH);
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				// 缩放后如果比container小就使用h进行一次放大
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
				float side = height;
				double image_ratioWH = image_width / image_height;
				image_after_scale_h = side;
				image_after_scale_w = (float) (side * image_ratioWH);
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				// 缩放后如果比container小就使用w进行一次放大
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

			LogUtils.e("matrixx    postScale    "+matrix.toShortString());
			
			// Stored back as a string, which resolve later hands to ImageItemAttrs as the affine.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}

	/**
	 * Recursive builder from a model tree to views. With no parent attrs, the group is the page
	 * root: the frame is cleared, and the build waits for a layout pass so setup can measure
	 * rl_frame. Nested groups inherit their parent's ratios. Image and picture leaves become attrs
	 * added to the parent RenderLayout. Exceptions such as a bad number string are printed and
	 * swallowed, which stops only that subtree.
	 */
	public void resolve(final Model model, final ViewGroup parentLayout, GroupItemAttrs parentItemAttrs) {
		try {
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
				if (parentItemAttrs == null) {

					// release memory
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
						if (target != null)
							Glide.clear(target);
					}
					targets.clear();
					// Drops the previous page's root listener before making a new one, so a stale
					// page's listener never relays the new root.
					if (ogll != null) {
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}
					// Runs on each later layout pass. It reruns setup on the root's attrs and lays
					// the root out at (px, py) with the fitted size, so the page stays centred if
					// the frame size changes.
					ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							View view = parentLayout.getChildAt(0);
							if (view != null) {
								BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
								setup(attrs);
								view.setTag(attrs);
								view.layout((int) attrs.getPx(), (int) attrs.getPy(), (int) attrs.getPx()
										+ (int) attrs.getWidth(), (int) attrs.getPy() + (int) attrs.getHeight());
							}
						}
					};

					// The progress bar stays visible until the root background has loaded and the
					// page is attached.
					pb_mpb.setVisibility(View.VISIBLE);

					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					// One-shot listener: it removes itself after the try block, whether or not
					// building failed.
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
								// setup reads rl_frame's width and height, which are only valid
								// once layout has run, which is why this runs in a layout
								// callback.
								setup(globalItemAttrs);
								model.setRatioW(globalItemAttrs.getRatioW());
								model.setRatioH(globalItemAttrs.getRatioH());

								// The flag is set and saved before the loop, so cover affines are
								// computed for all pages only on the first root layout of a work.
								// The computed matrices are persisted by later updateWork calls.
								if (!work.isInitAffine()) {
									work.setInitAffine(true);
									WorkDao wd = new WorkDao(MakeDeskCalendar.this);
									wd.updateWork(work);
									for (int i = 0; i < work.getDetail().size(); i++) {
										Model _model = work.getDetail().get(i);
										initAffine(_model, globalItemAttrs);
									}
								}

								final RenderLayout renderLayout = new RenderLayout(MakeDeskCalendar.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(),
										(int) globalItemAttrs.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model); // 保存 group 的model(部分)

								// 根据layout父容器的尺寸来加载图片
								UIUtil.loadBitmap(MakeDeskCalendar.this, model.getGroup_bg(),
										(int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(),
										work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {

											@Override
											public void onLoad(final Bitmap bitmap) {
												// Views are touched only after the work is posted to
												// the UI thread.
												MakeDeskCalendar.this.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
														// image， text
														for (Model _mi : model.getGroup_children()) {
															// Children are resolved into renderLayout before it
															// is attached. ogll is registered just before
															// addView, so its first run sees the new root as
															// child 0.
															resolve(_mi, renderLayout, globalItemAttrs);
														}
														ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
														vto2.addOnGlobalLayoutListener(ogll);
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
					// A nested group has no measuring of its own. It copies the parent's ratios
					// and calls convert once the origin size and position are set.
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
					globalItemAttrs.setId(model.getItem_id());
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
					globalItemAttrs.convert();
					model.setRatioW(globalItemAttrs.getRatioW());
					model.setRatioH(globalItemAttrs.getRatioH());

					final RenderLayout renderLayout = new RenderLayout(MakeDeskCalendar.this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(),
							(int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);

					// 根据layout父容器的尺寸来加载图片
					UIUtil.loadBitmap(MakeDeskCalendar.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(),
							(int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {

								@Override
								public void onLoad(final Bitmap bitmap) {
									MakeDeskCalendar.this.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// A nested group's background is optional. The layout
											// is attached first and then its children are resolved
											// into it.
											if (bitmap != null) {
												renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
											}
											parentLayout.addView(renderLayout);

											// image， text
											for (Model _mi : model.getGroup_children()) {
												resolve(_mi, renderLayout, globalItemAttrs);
											}

										}
									});
								}
							});
				}
			} else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
				// 图片
				ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
				// Image leaf: the attrs carry the origin box scaled by the parent's ratios, plus
				// the mask name, image source and affine string that the image item draws with.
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
				model.setRatioW(parentItemAttrs.getRatioW());
				model.setRatioH(parentItemAttrs.getRatioH());
				imageItemAttrs.setModel(model);
				model.setRatioW(imageItemAttrs.getRatioW());
				model.setRatioH(imageItemAttrs.getRatioH());
				LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
				((RenderLayout) parentLayout).addView(imageItemAttrs);

			} else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
				// 图片素材
				PictureItemAttrs textItemAttrs = new PictureItemAttrs();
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
	 * Reads the framework's navigation_bar_height dimension; returns 0 when the resource id is not
	 * found.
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
	 * Fits an item of the given origin aspect into rl_frame. It starts from the frame height minus
	 * 20 dp top and bottom and lowers the height in 20 px steps until the width is less than the
	 * frame width. Example: frame 1080x1500, a 20 dp margin of 60 px and origin 200x100 start at
	 * height 1380. After 43 steps the result is 520x1040, px 20, py 490, and ratio 5.2 on both
	 * axes. The px division is integer division.
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
		double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
		int screenRealHeight = 0;
		try {
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm1 = new DisplayMetrics();

			final Class displayClass = Class.forName("android.view.Display");
			final Method method = displayClass.getMethod("getRealMetrics", new Class[] { DisplayMetrics.class });
			method.invoke(display, dm1);

			screenRealHeight = dm1.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Zero means the reflective getRealMetrics call failed. The item is then placed 20 dp from
		// the top instead of centred vertically.
		if (screenRealHeight <= 0) {
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			int width;
			int height;
			int margin20 = UIUtil.getInstance(this).convertDIP2PX(20);
			double py = margin20;
			height = frameHeight - margin20 * 2;
			width = (int) (height * ratio);
			while (width >= frameWidth) {
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			double px = (frameWidth - width) / 2;
			double ratioW = width / baseItemAttrs.getWidth_origin();
			double ratioH = height / baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		} else {
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int visibleHeight = rect.bottom;
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();

			int width;
			int height;
			int margin20 = UIUtil.getInstance(this).convertDIP2PX(20);

			// When the visible frame reaches the full real screen height, the navigation bar
			// height is taken off the usable frame height.
			if (visibleHeight == screenRealHeight) {
				int navHeight = getNavigationBarHeight();
				frameHeight = frameHeight - navHeight;
			}

			height = frameHeight - margin20 * 2;

			width = (int) (height * ratio);
			while (width >= frameWidth) {
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			double px = (frameWidth - width) / 2;
			double py = (rl_frame.getHeight() - height) / 2;
			double ratioW = width / baseItemAttrs.getWidth_origin();
			double ratioH = height / baseItemAttrs.getHeight_origin();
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
	 * Does nothing until a root page exists. Otherwise it replaces the detail entry at the tag
	 * index with the root layout's saved model; e.g. tag 3 replaces detail[3]. It then saves the
	 * current image list as thumbnails and persists the work.
	 */
	public void updateWork() {
		RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
		if (rootlayout == null) {
			return;
		}
		Model model = rootlayout.save();
		int nowIndex = (Integer) rl_frame.getTag();
		List<Model> models = work.getDetail();
		models.remove(nowIndex);
		models.add(nowIndex, model);

		work.setThumbs_local(images);

		WorkDao wd = new WorkDao(this);
		wd.updateWork(work);
	}

	/**
	 * Only one overlay exists at a time. Its position sums the x and y of the item's RenderLayout
	 * ancestors up to the first parent that is not a RenderLayout, then adds the item's own
	 * position and height, so the 147x50 dp bar sits just below the item. In blink mode it starts
	 * invisible and gets no click listeners.
	 */
	public void showButtons(ImageItem imageItem, RenderLayout mdc_buttons_owner, boolean isBlink) {
		if (mdc_buttons != null) {
			hideButtons();
		}
		imageItem_change = imageItem;
		this.mdc_buttons_owner = mdc_buttons_owner;
		mdc_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);
		int px = 0;
		int py = 0;

		ViewParent viewParent = imageItem.getParent();
		while (viewParent instanceof RenderLayout) {
			View view = (View) viewParent;
			px = (int) (px + view.getX());
			py = (int) (py + view.getY());
			viewParent = view.getParent();
		}

		px = (int) (px + imageItem.getX());
		py = (int) (py + imageItem.getY());
		py += imageItem.getHeight();

		LogUtils.e("px = " + px + ",py = " + py);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(this).convertDIP2PX(147),
				UIUtil.getInstance(this).convertDIP2PX(50));
		rlp.setMargins(px, py, 0, 0);
		mdc_buttons.setLayoutParams(rlp);

		if (isBlink) {
			mdc_buttons.setAlpha(0);
		} else {
			RelativeLayout rl_mpb_change = (RelativeLayout) mdc_buttons.findViewById(R.id.rl_mpb_change);
			rl_mpb_change.setOnClickListener(this);

			RelativeLayout rl_mpb_turn = (RelativeLayout) mdc_buttons.findViewById(R.id.rl_mpb_turn);
			rl_mpb_turn.setOnClickListener(this);

			RelativeLayout rl_mpb_mirror = (RelativeLayout) mdc_buttons.findViewById(R.id.rl_mpb_mirror);
			rl_mpb_mirror.setOnClickListener(this);
		}

		rl_frame.addView(mdc_buttons);

		if (isBlink) {
			blinkButtons();
		}
	}

	/**
	 * Animates alpha from 0.01 to 1 over 500ms. Every end calls reverse, which ends again later,
	 * so it keeps pulsing until mdc_buttons is null or another overlay replaces it.
	 */
	public void blinkButtons() {
		final RelativeLayout blinkBar = mdc_buttons;
		// Values 1 to 100 divided by 100 give alpha fractions from 0.01 to 1.
		ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
		boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private FloatEvaluator mEvaluator = new FloatEvaluator();

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				int currentValue = (Integer) animator.getAnimatedValue();
				float fraction = currentValue / 100f;
				Float alpha = mEvaluator.evaluate(fraction, 0, 1);
				// blinkBar detects that this overlay was removed or replaced. Listeners are
				// removed before cancel, because cancel ends the animation and the end listener
				// would otherwise reverse it again.
				if (mdc_buttons == null || mdc_buttons != blinkBar) {
					animator.removeAllListeners();
					animator.cancel();
				} else {
					mdc_buttons.setAlpha(alpha);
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
	 * Removes the overlay and clears its owner. imageItem_change is kept, because the replace flow
	 * still needs it in onActivityResult.
	 */
	public void hideButtons() {
		if (mdc_buttons != null) {
			rl_frame.removeView(mdc_buttons);
			mdc_buttons_owner = null;
			mdc_buttons = null;
		}
	}

	/**
	 * Must run before initData, which uses the thumbnail strip, the counter, the progress bar and
	 * the ViewStub bound here.
	 */
	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);

		tv_mdc_thumbs = (TextView) findViewById(R.id.tv_mdc_thumbs);
		rl_frame_wrapper = (RelativeLayout) findViewById(R.id.rl_frame_wrapper);
		ll_mdc_thumbs_wrapper = (LinearLayout) findViewById(R.id.ll_mdc_thumbs_wrapper);
		pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
		vs_frame = (ViewStub) findViewById(R.id.vs_frame);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			// next
			updateWork();
			ScApplication.getInstance().sendTouchImageEvent(sendcout);
			sendcout++;
			String work_string = JSON.toJSONString(work);
			LogUtils.e("work_string = " + work_string);
			Intent intent = new Intent(MakeDeskCalendar.this, DeskCalendarPreview.class);
			intent.putExtra("workId", work.getMid());
			startActivity(intent);
			break;
		// imageItem_change is not cleared here, because onActivityResult uses its attrs when the
		// chosen photo comes back.
		case R.id.rl_mpb_change:
			// replace a image
			mdc_buttons_owner.hideBorder();
			hideButtons();
			Intent intent2 = new Intent(this, ChoosePhotoAlbum.class);
			intent2.putExtra("isChange", true);
			startActivityForResult(intent2, 0);
			break;
		case R.id.rl_mpb_turn:
			mdc_buttons_owner.hideBorder();
			hideButtons();
			// Turn and mirror act on the item directly and then clear the reference, because they
			// need no result.
			imageItem_change.turn(90);
			imageItem_change = null;
			break;
		case R.id.rl_mpb_mirror:
			mdc_buttons_owner.hideBorder();
			hideButtons();
			imageItem_change.mirror();
			imageItem_change = null;
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to the discard dialog and consumed, so the activity never finishes
		// without confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The first listener deletes the work by mid and returns to Main with CLEAR_TOP and
	 * SINGLE_TOP. The second only closes the dialog. The button texts are set after the dialog is
	 * shown.
	 */
	public void doFinish() {
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？",
				2, new ScDialog.OnTriggerlistener() {

					@Override
					public void onTrigger() {
						ScApplication.getInstance().dismissDialog();

						WorkDao wd = new WorkDao(MakeDeskCalendar.this);
						wd.deleteWorkByID(work.getMid());

						Intent intent = new Intent(MakeDeskCalendar.this, Main.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						MakeDeskCalendar.this.finish();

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
		// The static fields outlive the activity. rl_frame is cleared only if it was created with
		// this activity, so a frame belonging to another instance is left alone.
		work = null;
		if (rl_frame != null && rl_frame.getContext() == this) {
			rl_frame = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result carrying data is taken as the replacement photo for the page in rl_frame's
		// tag. It replaces the image entry and rebinds that page's first image model. The affine
		// is reset to identity, a cover affine is recomputed with the tapped item's ratios, and
		// the thumbnail is reloaded.
		if (data != null) {
			Image image = (Image) data.getSerializableExtra("image");
			int nowIndex = (Integer) rl_frame.getTag();
			RelativeLayout make_dc_thumbs_item = (RelativeLayout) ll_mdc_thumbs_wrapper.getChildAt(nowIndex);
			ImageView iv_mdc_img = (ImageView) make_dc_thumbs_item.findViewById(R.id.iv_mdc_img);

			images.remove(nowIndex);
			images.add(nowIndex, image);

			final Model _model = work.getDetail().get(nowIndex);
			Model model = getFirstImage(_model);
			model.setImage_src(image.getPath());
			model.setImage_local(image.getPath());
			model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");

			initAffine(model, imageItem_change.getAttrs());

			Glide.with(this).load("file://" + image.getPath()).centerCrop()
					.placeholder(new ColorDrawable(getResources().getColor(R.color.gray))).crossFade()
					.override(100, 100).into(iv_mdc_img);
		}
		imageItem_change = null;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
