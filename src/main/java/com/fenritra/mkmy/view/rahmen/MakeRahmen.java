/*
 * Shows one page of a frame template for editing: the Work comes from the intent or is reloaded
 * from the database, its image slots get the chosen photos, and resolve() turns the page's Model
 * tree into nested RenderLayouts scaled to rl_frame by setup(). The first render runs from a
 * delayed handler message after the view stub is inflated; later renders come from onStart after
 * onStop has saved the page and torn down its views. Tapping an image item leads to showButtons(),
 * whose bar offers change, rotate and mirror actions handled in onClick and onActivityResult.
 * Edits are written back into the static work and persisted through WorkDao on stop, on preview
 * and after the first matrix setup.
 */
package com.fenritra.mkmy.view.rahmen;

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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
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
import java.util.List;

/**
 * 制作相框类
 *
 */
public class MakeRahmen extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "MakeRahmen";

	/**
	 * Set by onStop after it tears the page down, so the next onStart knows to rebuild it; it
	 * stays false on the first start because the handler does that render.
	 */
	boolean isRestore = false;
	/**
	 * Index into work.getDetail() of the page being edited; it is mirrored in rl_frame's tag and
	 * copied back from that tag in onStop.
	 */
	int index_init = 0;
	/**
	 * Counter passed to sendTouchImageEvent on each preview tap; the post-increment means the
	 * first event sends 0.
	 */
	int sendcout = 0;
	
	/** 标题栏文本信息 */
	private TextView tv_titlebar_center;
	/** 左上角返回键 */
	private LinearLayout ll_titlebar_left;
	/** 右上角预览键 */
	private LinearLayout ll_titlebar_right;

	/** 虚线按钮父容器 */
	private RelativeLayout rl_frame;
	/** 编辑按钮容器 */
	private RelativeLayout mpb_buttons;
	/** 编辑按钮所属的组容器 */
	private RenderLayout mpb_buttons_owner;
	/**
	 * Inflated exactly once by the handler to create rl_frame; a second inflate of the same stub
	 * would throw.
	 */
	private ViewStub vs_frame;
	/**
	 * Shown while the root group's background loads and hidden once the root layout has been
	 * added.
	 */
	private ProgressBar pb_mpb;
	private TextView tv_mpb_thumbs;
	/** 是否为初次编辑 */
	public boolean isFirst = true;
	/**
	 * Positions the root RenderLayout after layout; it is kept in a field so the next root render
	 * can unregister it before adding a new one.
	 */
	ViewTreeObserver.OnGlobalLayoutListener ogll;

	/** 当前显示的模型列表 */
	private List<Model> workModels;
	/**
	 * Photos in the order they fill image slots: the app's current selection, or the work's stored
	 * thumbs_local when nothing was chosen.
	 */
	private List<Image> images;

	/**
	 * Static, so it outlives the instance; replaced by the database copy when no photos were
	 * chosen and nulled in onDestroy.
	 */
	public static Work work;

	/**
	 * Image item whose edit buttons were last shown; onClick and onActivityResult act on it and
	 * then reset it to null.
	 */
	private ImageItem imageItem_change;
	
	/**
	 * Handed to UIUtil.loadBitmap; every non-null entry is cleared with Glide and the list emptied
	 * in onStop and before each root render.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<>();
	/**
	 * The Handler is built during construction on the main thread, so this callback runs there;
	 * null parent attributes send resolve() down its root-page branch.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			vs_frame.inflate();
			rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
			rl_frame.setTag(index_init);
			if (!work.getDetail().isEmpty()) {
				/** 解析模型 */
				resolve(work.getDetail().get(index_init), rl_frame, null);
			}
			// Returning false lets the Handler's own handleMessage run too, which does nothing
			// here.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_photobook);
		// 开启推送和统计
		PushAgent.getInstance(this).onAppStart();
		// Slot paths are written into this object, so it must be set before setImageInfo runs.
		work = (Work) getIntent().getSerializableExtra("work");
		images = ScApplication.getInstance().getChooseImages();
		initView();
		// With fresh photos, every image slot across all pages is filled in depth-first order and
		// the photo list is stored on the work and saved; otherwise the work is being reopened and
		// its paths come from the database.
		if (null != images && images.size() != 0) {
			workModels = work.getDetail();
			for (int i = 0; i < workModels.size(); i++) {
				Model model = workModels.get(i);
				setImageInfo(model);
			}
			work.setThumbs_local(images);
			//更新数据库的路径信息
			WorkDao wd = new WorkDao(this);
			wd.updateWork(work);
		} else {
			// 从数据库中得到该作品的资源图片
			images = getImageListFromDateBase();
		}
		// Rendering is queued only after the slot paths are settled.
		initData();
		LogUtils.e("保存作品 = " + JSON.toJSONString(work));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the page that onStop removed, using the index onStop read from rl_frame's tag.
		if (isRestore){
			rl_frame.setTag(index_init);
			/** 解析模型 */
			resolve(work.getDetail().get(index_init), rl_frame, null);
			isRestore = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from ChoosePhotoAlbum; the new photo replaces the slot's paths and the matrix is
		// reset to identity so initAffine recomputes the cover fit for the new photo's size using
		// the item's own ratios.
		if (null != data && null != data.getSerializableExtra("image")) {
			Image image = (Image) data.getSerializableExtra("image");
			Model model = imageItem_change.getModel();
			model.setImage_src(image.getPath());
			model.setImage_local(image.getPath());
			model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
			/** 在选定图片之后初始化矩阵 */
			initAffine(model,imageItem_change.getAttrs());
		}
		// Cleared even when no photo came back, so a cancelled pick leaves no pending target.
		imageItem_change = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Must run before removeAllViews, because updateWork reads the root layout from rl_frame's
		// first child.
		updateWork();
		ScApplication.getInstance().isTouch = false;
		for (int i = 0; i < rl_frame.getChildCount(); i++) {
			View view = rl_frame.getChildAt(i);
			if (view instanceof ImageItem) {
				ImageItem imageItem = (ImageItem) view;
				//清理图片资源
				imageItem.clean();
			} else if (view instanceof RenderLayout) {
				RenderLayout renderLayout = (RenderLayout) view;
				//清理图片资源
				renderLayout.clean();
			}
		}
		rl_frame.removeAllViews();
		for (SimpleTarget<Bitmap> target : targets) {
			if (null != target) {
				Glide.clear(target);
			}
		}
		targets.clear();
		// Saved so onStart can rebuild the same page.
		index_init = (int) rl_frame.getTag();
		isRestore = true;
	}

	/**
	 * 解析Work类下的所有模型
	 * @param model
	 *            资源模型的实体类
	 * @param parentLayout
	 *            该模型的父容器
	 * @param parentItemAttrs
	 *            该模型的父模型属性
	 */
	private void resolve(final Model model, final ViewGroup parentLayout,
			GroupItemAttrs parentItemAttrs) {
		// Any failure, such as a size string that does not parse or a leaf with no parent
		// attributes, is printed and only this model is skipped.
		try {
			// A group with no parent attributes is a page root: the old page is cleaned and
			// removed first, and the root is then sized against rl_frame itself.
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
				if (null == parentItemAttrs) {
					for (int i = 0; i < parentLayout.getChildCount(); i++) {
						View view = parentLayout.getChildAt(i);
						if (view instanceof ImageItem) {
							ImageItem imageItem = (ImageItem) view;
							//清理图片资源
							imageItem.clean();
						} else if (view instanceof RenderLayout) {
							RenderLayout renderLayout = (RenderLayout) view;
							//清理图片资源
							renderLayout.clean();
						}
					}
					parentLayout.removeAllViews();
					for (SimpleTarget<Bitmap> target : targets) {
						if (null != target) {
							Glide.clear(target);
						}
					}
					targets.clear();
					//先移除旧的布局监听器防止多次添加
					if (null!= ogll){
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}
					/** 布局完成后将根组视图放到转换后的坐标上 */
					ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							View view = parentLayout.getChildAt(0);
							if (view != null){
								BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
								/** 转换坐标并记录px和py */
								attrs = setup(attrs);
								// 设置TAG
								view.setTag(attrs);
								// 设置布局位置
								view.layout((int) attrs.getPx(), (int) attrs.getPy(),
										(int) attrs.getPx() + (int) attrs.getWidth(),
										(int) attrs.getPy()+ (int) attrs.getHeight());
							}
						}
					};
					// The listener below waits for the next layout pass so rl_frame has real width
					// and height for setup(); it removes itself at the end even after an
					// exception, so it fires once.
					pb_mpb.setVisibility(ProgressBar.VISIBLE);
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							try {
								long t1 = System.currentTimeMillis();
								LogUtils.e("onGlobalLayout");
								// Only the origin size is known for the root; setup() fills in
								// screen size, ratios and the px/py offset.
								final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
								globalItemAttrs.setId(model.getItem_id());
								globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
								globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
								/** 根据传入组模型转换屏幕坐标 */
								setup(globalItemAttrs);
								/** 初始化用户矩阵
								 * 当前进入模板首次编辑时初始化用户矩阵 */
								if (!work.isInitAffine()){
									// The flag is set and saved before the loop, so the fit runs
									// only on the first edit of this work; every page is
									// initialised with the current page's ratios.
									work.setInitAffine(true);
									//更新数据库的用户矩阵初始化状态
									WorkDao wd = new WorkDao(MakeRahmen.this);
									wd.updateWork(work);
									for (int i = 0; i < work.getDetail().size(); i++) {
										Model _model = work.getDetail().get(i);
										/**
										 * 逐个初始化子模型用户矩阵
										 */
										initAffine(_model,globalItemAttrs);
									}
								}
								
								// Sized to the fitted root size; children are scaled by
								// globalItemAttrs' ratios.
								final RenderLayout renderLayout = new RenderLayout(
										MakeRahmen.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
										(int) globalItemAttrs.getWidth(),
										(int) globalItemAttrs.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model);
								// The background loads asynchronously, so children, the position
								// listener and the root itself are added later on the UI thread.
								UIUtil.loadBitmap(MakeRahmen.this,
										model.getGroup_bg(),
										(int)globalItemAttrs.getWidth(),
										(int)globalItemAttrs.getHeight(),
										work.getFatherzip(),
										targets,
										new UIUtil.OnLoadlistener() {
											@Override
											public void onLoad(final Bitmap bitmap) {
												runOnUiThread(new Runnable() {
													public void run() {
														renderLayout
														.setBackgroundDrawable(new BitmapDrawable(
																bitmap));
														for (Model _mi : model
																.getGroup_children()) {
															resolve(_mi,
																	renderLayout,
																	globalItemAttrs);
														}
														// The listener is registered before addView so the
														// layout pass triggered by adding the root already
														// moves it to px/py; it stays registered and
														// reapplies the offset on every later pass.
														ViewTreeObserver vto2 = parentLayout
																.getViewTreeObserver();
														vto2.addOnGlobalLayoutListener(ogll);
														parentLayout
														.addView(renderLayout);
														pb_mpb.setVisibility(ProgressBar.GONE);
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
					// Nested groups take their parent's ratios; convert() must run before width
					// and height are read to size the layout.
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
					globalItemAttrs.setId(model.getItem_id());
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
					//组间转换
					globalItemAttrs.convert();
					final RenderLayout renderLayout = new RenderLayout(this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
							(int) globalItemAttrs.getWidth(),
							(int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);
					// Unlike the root, a nested group is attached before its children are
					// resolved, and a missing background leaves it with no background; sibling
					// subtrees can appear in any order, since each waits for its own load.
					UIUtil.loadBitmap(MakeRahmen.this,
							model.getGroup_bg(),
							(int)globalItemAttrs.getWidth(),
							(int)globalItemAttrs.getHeight(),
							work.getFatherzip(),
							targets,
							new UIUtil.OnLoadlistener() {
								@Override
								public void onLoad(final Bitmap bitmap) {
									runOnUiThread(new Runnable() {
										public void run() {
											if (bitmap != null) {
												renderLayout
												.setBackgroundDrawable(new BitmapDrawable(
														bitmap));
											}
											parentLayout
											.addView(renderLayout);
											for (Model _mi : model
													.getGroup_children()) {
												resolve(_mi,
														renderLayout,
														globalItemAttrs);
											}
										}
									});
								}
							});
				}
			} else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
				// Leaves read the parent's ratios, so a leaf with null parentItemAttrs throws here
				// and is skipped by the catch below.
				TextItemAttrs textItemAttrs = new TextItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
				textItemAttrs.setId(model.getItem_id());
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				textItemAttrs.convert();
				//设置用户输入文字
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
				imageItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				imageItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				imageItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				imageItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				imageItemAttrs.convert();
				// Mask, photo path and the stored matrix string are carried over so the user's
				// earlier pan and zoom are reapplied.
				imageItemAttrs.setMaskName(model.getImage_mask());
				imageItemAttrs.setImageName(model.getImage_src());
				imageItemAttrs.setAffine(model.getImage_affine());
				imageItemAttrs.setModel(model);

				
				((RenderLayout) parentLayout).addView(imageItemAttrs);
			} else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
				/** 前端图像资源 */
				PictureItemAttrs textItemAttrs = new PictureItemAttrs();
				// Same geometry steps as the other leaves but with no matrix, so this layer is not
				// user-adjustable.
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
	 * Walks groups recursively and, for each image slot, rewrites its matrix so the photo is
	 * centred in the slot and scaled to cover it. Example: slot 200x100 with ratios 2 gives
	 * 400x200, centre (200,100); a 300x600 photo becomes 600x1200, centre (300,600), so it is
	 * translated by (-100,-500); width is the smaller side, so it scales by 400/600 about
	 * (200,100) to 400x800, which already covers the 200-high slot.
	 */
	public void initAffine(Model _model, BaseItemAttrs attrs) {
		if (_model.getType().equals("group")) {
			for (Model model_child : _model.getGroup_children()) {
				initAffine(model_child, attrs);
			}
		} else if (_model.getType().equals("image")) {
			// The ratios are stored on the model too, alongside the matrix they produced.
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());
			Matrix matrix = new Matrix();
			// [[1.0,0.0,0.0][0.0,1.0,0.0][0.0,0.0,1.0]]
			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
			//初始化设置坐标
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			float width = (float) (width_orign*attrs.getRatioW());
			float height = (float) (height_orign*attrs.getRatioH());
			float point_w = width / 2;
			float point_h = height / 2;
			LogUtils.d("tiny initaffine point_w : " + point_w);
			LogUtils.d("tiny initaffine point_w : " + point_h);

			float dis_w;
			float dis_h;
			// Only the dimensions are read, so no pixel memory is allocated.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_model.getImage_src(), options);
			// 用户图片原始宽高
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;
			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
			double image_width;
			double image_height;
			// When UIUtil.isRotate reports the file as rotated, width and height are swapped so
			// the fit uses the photo as displayed.
			if (UIUtil.isRotate(_model.getImage_src())) {
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			} else {
				image_width = (float) (image_width_orign *attrs.getRatioW());
				image_height = (float) (image_height_orign *attrs.getRatioH());
			}
			//原点坐标为计算缩放提供支持
			float image_point_w = (float) (image_width / 2);
			float image_point_h = (float) (image_height / 2);
			dis_w = point_w - image_point_w;
			dis_h = point_h - image_point_h;
			//移动到初次进入页面时的起点
			matrix.postTranslate(dis_w, dis_h);
			LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

			// 选取图片较小边作为缩放基准
			double image_min = Math.min(image_width, image_height);
			LogUtils.d("tiny image src w: " + image_width);
			LogUtils.d("tiny image src h " + image_height);
			// 当 w <= h
			if (image_min == image_width) {
				float image_after_scale_w = width;
				float image_after_scale_h = (float) (width / (image_width / image_height));
				//设置初始化缩放效果
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				// 当缩放后的高不足以撑满区域时继续放大
				if (image_after_scale_h < height) {
					float image_after_scale_h2 = height;
					float image_after_scale_w2 = image_after_scale_w;
					sx = (float) ((image_after_scale_h2 * (image_after_scale_w2 / image_after_scale_h)) / image_after_scale_w2);
					sy = image_after_scale_h2 / image_after_scale_h;
					matrix.postScale(sx, sy, point_w, point_h);
				}
			} 
			// 当 w > h
			else {
				float image_after_scale_h = height;
				float image_after_scale_w =  (float) (height*(image_width / image_height));
				//设置初始化缩放效果
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				// 当缩放后的宽不足以撑满区域时继续放大
				if (image_after_scale_w < width) {
					float image_after_scale_w2 = width;
					float image_after_scale_h2 = image_after_scale_h;
					sx = image_after_scale_w2 / image_after_scale_w;
					sy = (float) ((image_after_scale_w2 / (image_after_scale_w / image_after_scale_h)) / image_after_scale_h2);
					matrix.postScale(sx, sy, point_w, point_h);
				}
			}

			LogUtils.e("matrixx    postScale    " + matrix.toShortString());
			// The result is serialised back, so resolve() and later saves read the fitted matrix.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}
	
	/**
	 * Fits the template's aspect ratio inside rl_frame minus a 20dp margin on each side and
	 * returns the same attrs filled with screen size, ratios and offset. statusHeight is really
	 * the full screen height, read through reflection; if that fails it stays 0 and the first
	 * branch pins the page to the top margin.
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
		/** 原始长宽比 */
		double ratio = baseItemAttrs.getWidth_origin()/baseItemAttrs.getHeight_origin();
		/** 屏幕真实高度 */
		int statusHeight = 0;
		try {
			Display display = getWindowManager().getDefaultDisplay();  
			DisplayMetrics dm = new DisplayMetrics(); 
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.view.Display");   
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);    
			method.invoke(display, dm); 
			statusHeight = dm.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (statusHeight <= 0){
			int rl_frameWidth = rl_frame.getWidth();
			int rl_frameHeight = rl_frame.getHeight();
			int padding = UIUtil.getInstance(this).convertDIP2PX(20);
			/** 对齐起始坐标的px和py */
			double py = padding;
	
			/** 在原始高宽中开启等比例缩放 */
			rl_frameHeight = rl_frameHeight - padding * 2;
			// Example: frame 1080x1500, padding 60px, ratio 0.75 gives height 1380 and width 1035,
			// so the loop is skipped and px is (1080-1035)/2 = 22 after integer division. With
			// ratio 1.0 the width 1380 is too wide, so height drops by 20px until it reaches 1060.
			int rl_frameWidthAfter = (int) (rl_frameHeight * ratio);
			while(rl_frameWidthAfter >= rl_frameWidth){
				rl_frameHeight = rl_frameHeight - 20;
				rl_frameWidthAfter = (int) (rl_frameHeight * ratio);
				LogUtils.e("setup width = "+rl_frameWidthAfter);
				LogUtils.e("setup height = "+rl_frameHeight);
			}
			double px = (rl_frameWidth - rl_frameWidthAfter)/2;
			double ratioW = rl_frameWidthAfter/baseItemAttrs.getWidth_origin();
			double ratioH = rl_frameHeight/baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(rl_frameWidthAfter);
			baseItemAttrs.setHeight(rl_frameHeight);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}
		else{
			/** 使用 getWindowVisibleDisplayFrame (Rect r)：
			 * 获取到的是当前应用程序的可见区域
			 */
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			// Despite its name this holds the bottom of the visible area.
			int top = rect.bottom;

			int rl_frameWidth = rl_frame.getWidth();
			int rl_frameHeight = rl_frame.getHeight();
			int padding = UIUtil.getInstance(this).convertDIP2PX(20);
			/** 可见区域底部等于屏幕真实高度时
			 * 要减去虚拟按键高度 */
			if (top == statusHeight){
				int dh = getNavigationBarHeight();
				rl_frameHeight  = rl_frameHeight - dh;
			}

			/** 在原始高宽中开启等比例缩放 */
			rl_frameHeight = rl_frameHeight - padding * 2;
			int rl_frameWidthAfter = (int) (rl_frameHeight * ratio);
			while(rl_frameWidthAfter >= rl_frameWidth){
				rl_frameHeight = rl_frameHeight - 20;
				rl_frameWidthAfter = (int) (rl_frameHeight * ratio);
				LogUtils.e("setup width = "+rl_frameWidthAfter);
				LogUtils.e("setup height = "+rl_frameHeight);
			}
			/** 对齐起始坐标的px和py */
			double px = (rl_frameWidth - rl_frameWidthAfter)/2;
			// Centred vertically against the frame's full height, unlike the top-aligned first
			// branch.
			double py = (rl_frame.getHeight() - rl_frameHeight)/2;
			// Height and width are truncated separately, so ratioW and ratioH can differ slightly.
			double ratioW = rl_frameWidthAfter/baseItemAttrs.getWidth_origin();
			double ratioH = rl_frameHeight/baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(rl_frameWidthAfter);
			baseItemAttrs.setHeight(rl_frameHeight);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}
		return baseItemAttrs;
	}

	/**
	 * Reads the platform's navigation_bar_height dimension; 0 when the resource is missing.
	 */
	public int getNavigationBarHeight() {
		int result = 0;
		int resourceId = 0;
		Resources res = getResources();
		resourceId = res.getIdentifier("navigation_bar_height", "dimen",
				"android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * 显示编辑按钮
	 */
	public void showButtons(ImageItem imageItem, RenderLayout mpb_buttons_owner,
			boolean isBlink) {
		hideButtons();
		this.imageItem_change = imageItem;
		this.mpb_buttons_owner = mpb_buttons_owner;
		mpb_buttons = (RelativeLayout) View
				.inflate(this, R.layout.mpb_buttons, null);
		int px = 0;
		int py = 0;
		ViewParent vp = imageItem.getParent();
		View v = null;
		// 累加所有上层组容器的偏移
		while (vp instanceof RenderLayout) {
			v = (View) vp;
			// Compound assignment narrows the float offset to int, dropping fractions.
			px += v.getX();
			py += v.getY();
			vp = v.getParent();
		}
		px += imageItem.getX();
		py += imageItem.getY();
		// Places the bar just below the item.
		py += imageItem.getHeight();
		LogUtils.e("px = " + px + ",py = " + py);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				UIUtil.getInstance(this).convertDIP2PX(147),
				UIUtil.getInstance(this).convertDIP2PX(50));
		rlp.setMargins(px, py, 0, 0);
		mpb_buttons.setLayoutParams(rlp);
		if (isBlink) {
			mpb_buttons.setAlpha(0);
		} else {
			RelativeLayout rl_mpb_change = (RelativeLayout) mpb_buttons
					.findViewById(R.id.rl_mpb_change);
			rl_mpb_change.setOnClickListener(this);
			RelativeLayout rl_mpb_turn = (RelativeLayout) mpb_buttons
					.findViewById(R.id.rl_mpb_turn);
			rl_mpb_turn.setOnClickListener(this);
			RelativeLayout rl_mpb_mirror = (RelativeLayout) mpb_buttons
					.findViewById(R.id.rl_mpb_mirror);
			rl_mpb_mirror.setOnClickListener(this);
		}
		rl_frame.addView(mpb_buttons);
		if (isBlink)
			blinkButtons();
	}

	public void hideButtons() {
		if (mpb_buttons != null) {
			// imageItem_change is left alone, so onClick can still act on the item after hiding
			// the bar.
			rl_frame.removeView(mpb_buttons);
			mpb_buttons_owner = null;
			mpb_buttons = null;
		}
	}

	public void blinkButtons() {
		// The bar is captured so a later showButtons, which replaces mpb_buttons, makes this
		// animator cancel itself.
		final RelativeLayout bar = mpb_buttons;
		ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
		boerderAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					private FloatEvaluator mEvaluator = new FloatEvaluator();

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						int currentValue = (Integer) animator.getAnimatedValue();

						// Values 1..100 give fractions 0.01..1.0, and evaluating between 0 and 1
						// returns the same value as alpha.
						float fraction = currentValue / 100f;

						Float alpha = mEvaluator.evaluate(fraction, 0, 1);
						if (mpb_buttons == null || mpb_buttons != bar) {
							animator.removeAllListeners();
							animator.cancel();
						} else {
							mpb_buttons.setAlpha(alpha);
						}

					}
				});
		// Each end reverses the animator, so the fade keeps running back and forth. The update
		// listener stops it once the bar it was started for is no longer shown.
		boerderAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ValueAnimator va = (ValueAnimator) animation;
				va.reverse();
			}
		});
		// Each fade direction lasts 500 ms.
		boerderAnimator.setDuration(500).start();
	}

	@SuppressWarnings("unchecked")
	public void updateWork() {
		// Child 0 of rl_frame is the root RenderLayout once it has loaded; the edit buttons are added
		// after it, so they never take that slot. The saved model replaces the entry at rl_frame's tag index.
		if (!(rl_frame.getChildAt(0) instanceof RenderLayout)) {
			return;
		}
		RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
		Model model = rootlayout.save();

		// The tag must be a valid index into the detail list.
		int nowIndex = (int) rl_frame.getTag();

		List<Model> models = work.getDetail();
		// Removing and inserting at the same index replaces the page and keeps the list size.
		models.remove(nowIndex);
		models.add(nowIndex, model);
		/** 将更新的数据刷到数据库 */
		WorkDao wd = new WorkDao(this);
		wd.updateWork(work);
	}

	/**
	 * 适配数据
	 */
	private void initData() {
		// The stub is inflated 100 ms later on the main looper rather than during onCreate.
		handler.sendEmptyMessageDelayed(0, 100);
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		tv_titlebar_center = (TextView) findViewById(R.id.tv_titlebar_center);
		tv_titlebar_center.setText("预览");
		tv_mpb_thumbs = (TextView) findViewById(R.id.tv_mpb_thumbs);
		tv_mpb_thumbs.setVisibility(TextView.GONE);
		pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);

		// The stub stays uninflated until the handler runs, so rl_frame is null before then.
		vs_frame = (ViewStub) findViewById(R.id.vs_frame);
	}

	/**
	 * Assigns photos to image slots depth-first, in order, using the shared addIndex. With more
	 * slots than photos, images.get throws for each remaining slot, which is logged and leaves
	 * that slot unchanged; extra photos go unused.
	 */
	public void setImageInfo(Model model) {
		try {
			if (model.getType().equals("group")) {
				for (Model _model : model.getGroup_children()) {
					setImageInfo(_model);
				}
			} else if (model.getType().equals("image")) {
				Image image = images.get(addIndex);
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
	 * Next photo to assign; it is never reset, so slot filling assumes one pass per activity.
	 */
	int addIndex = 0;
	/**
	 * 从数据库中得到该作品的资源图片
	 * @return
	 */
	private List<Image> getImageListFromDateBase() {
		// If the stored copy is missing, the discard dialog is shown and the intent's work is
		// still used for the returned list.
		Work stored = getWorkFromDataBase();
		if (null == stored){
			LogUtils.e("还原作品出错!");
			doFinish();
		} else {
			work = stored;
		}
		return work.getThumbs_local();
	}
	
	/**
	 * 从数据库中得到该作品
	 */
	private Work getWorkFromDataBase() {
		WorkDao wd = new WorkDao(this);
		// The local variable shadows the static field, so the id is read through the class name.
		Work work = wd.queryOneById(MakeRahmen.work.getMid());
		return work;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		// The current page is saved before the preview opens, and only the work id is passed
		// along.
		case R.id.ll_titlebar_right:
			/** 将更新的数据刷到数据库 */
			updateWork();
			ScApplication.getInstance().sendTouchImageEvent(sendcout++);
			String work_string = JSON.toJSONString(work);
			LogUtils.e("work_string = " + work_string);
			Intent intent = new Intent(this, RahmenPreview.class);
			intent.putExtra("workId", work.getMid());
			startActivity(intent);
			break;
		case R.id.rl_mpb_change:
			// The owner is used before hideButtons clears it, so this order matters.
			mpb_buttons_owner.hideBorder();
			hideButtons();
			Intent intent2 = new Intent(this, ChoosePhotoAlbum.class);
			intent2.putExtra("isChange", true);
			// Request code 0; the chosen photo comes back in onActivityResult.
			startActivityForResult(intent2, 0);
			break;
		case R.id.rl_mpb_turn:
			mpb_buttons_owner.hideBorder();
			hideButtons();
			// Rotates the selected photo by 90 degrees.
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

	/**
	 * 回退键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isFinish;
		// Back is consumed here and always goes through the discard dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			isFinish = true;
		} else {
			isFinish = super.onKeyDown(keyCode, event);
		}

		return isFinish;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static work so it does not outlive the activity.
		work = null;
	}

	/**
	 * 后退事件
	 */
	public void doFinish() {
		// The first listener deletes this work from the database and returns to Main; the second
		// only closes the dialog.
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(
				this, "是否放弃本次编辑？",
				2,
				new ScDialog.OnTriggerlistener() {

					@Override
					public void onTrigger() {
						// 隐藏对话框
						ScApplication.getInstance().dismissDialog();
						
						WorkDao wd = new WorkDao(MakeRahmen.this);
						wd.deleteWorkByID(work.getMid());
						// 返回到主界面
						Intent intent = new Intent(MakeRahmen.this, Main.class);
						// CLEAR_TOP with SINGLE_TOP brings an existing Main forward and closes the
						// activities above it instead of creating a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
					}
				},
				new ScDialog.OnTriggerlistener() {

					@Override
					public void onTrigger() {
						ScApplication.getInstance().dismissDialog();
					}
				});
		dialog.setCancelText("是");
		dialog.setConfirmText("取消");
	}
}
