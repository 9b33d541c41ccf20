/*
 * Lets the user edit the layout tree held in a Model's editor_detail and writes the edited tree
 * back into that model. onCreate inflates the frame stub and calls resolve, which builds the view
 * tree recursively. The root group waits for the first layout pass so setup can fit it to
 * rl_frame's size, and every group's background is loaded through UIUtil.loadBitmap before its
 * views are attached. onStop saves the tree via updateWork and then tears down all views and Glide
 * targets; onStart rebuilds them. A button bar under a tapped image item offers change, turn and
 * mirror; a change returns through onActivityResult, which recomputes the image's affine with
 * initAffine.
 */
package com.fenritra.mkmy.view.magnetalbum;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.items.PictureItem;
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

public class MakeMagnetAlbum extends FragmentActivity implements View.OnClickListener {
	
	private static final String TAG = "MakeMagnetAlbum";
	/**
	 * Static, so other code can reach the frame; onDestroy clears it only while it still belongs
	 * to this activity.
	 */
	public static RelativeLayout rl_frame;
	LinearLayout ll_titlebar_left;
	LinearLayout ll_titlebar_right;
	RelativeLayout rl_frame_wrapper;
	LinearLayout ll_mpb_thumbs_wrapper;
	TextView tv_mpb_thumbs;
	RelativeLayout mpb_buttons;
	ImageItem imageItem_change;
	RenderLayout mpb_buttons_owner;
	ProgressBar pb_mpb;
	ViewStub vs_frame;
	Work work;
	Model targetModel;
	/**
	 * The root-centring layout listener; resolve removes the previous one before making a new one,
	 * so at most one is registered at a time.
	 */
	ViewTreeObserver.OnGlobalLayoutListener ogll;
	/**
	 * Filled by UIUtil.loadBitmap, which receives this list; every entry is passed to Glide.clear
	 * and the list is emptied both in onStop and when the root is resolved again.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * Set by onStop so the next onStart rebuilds the views torn down there; false on the first
	 * start because onCreate has already resolved the tree.
	 */
	boolean isRestore = false;
	public boolean isFirst = true;
	/**
	 * Passed to sendTouchImageEvent each time the right title button is pressed, then incremented.
	 */
	int sendcout = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_photowall);
		PushAgent agent = PushAgent.getInstance(this);
		agent.onAppStart();
		// The work's getFatherzip value is passed to every background bitmap load in resolve.
		work = MagnetAlbumPreview.work;
		targetModel = (Model) getIntent().getSerializableExtra("model");
		initView();
		// The stub must be inflated before rl_frame can be found, because rl_frame is looked up
		// only after this call.
		vs_frame.inflate();
		rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
		// A null parentItemAttrs is what makes resolve treat this node as the root.
		resolve(targetModel.getEditor_detail(), rl_frame, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isRestore) {
			resolve(targetModel.getEditor_detail(), rl_frame, null);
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
		// Must run before removeAllViews, because updateWork reads the root layout as rl_frame's
		// first child.
		updateWork();
			for(int i=0;i<rl_frame.getChildCount();i++){
				View child=rl_frame.getChildAt(i);
				if(child instanceof ImageItem){
					ImageItem pictureItem=(ImageItem)child;
					pictureItem.clean();
				}else if(child instanceof RenderLayout){
					RenderLayout layout=(RenderLayout)child;
					layout.clean();
				}else if(child instanceof PictureItem){
					PictureItem pictureItem=(PictureItem)child;
					pictureItem.clean();
				}else if(child instanceof EditorItem){
					EditorItem pictureItem=(EditorItem)child;
					pictureItem.clean();
				}
			}
			rl_frame.removeAllViews();
			
			// Clearing the targets stops loads that are still pending from delivering bitmaps to
			// views that were just removed.
			for(SimpleTarget<Bitmap> target:targets){
				if(target!=null){
					Glide.clear(target);
				}
			}
			targets.clear();
			
			isRestore = true;
	}

	/**
	 * Builds views for one model node and recurses through group children. Groups become
	 * RenderLayouts whose background loads first; text, image and picture nodes become attrs
	 * objects handed to the parent RenderLayout's addView, with scale ratios copied from the
	 * parent attrs. Leaf nodes therefore need a non-null parentItemAttrs and a RenderLayout
	 * parent. Other types add nothing. Any exception, such as a non-numeric width, is caught and
	 * printed, so the failing node and its children are skipped.
	 */
	public void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
		try {
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {// group
				// The root may be resolved again on the same frame (see onStart), so old views and
				// Glide targets are cleaned first, the same way onStop does it.
				if (parentItemAttrs == null) {// 是root节点
					for(int i=0;i<parentLayout.getChildCount();i++){
						View child=parentLayout.getChildAt(i);
						if(child instanceof ImageItem){
							ImageItem pictureItem=(ImageItem)child;
							pictureItem.clean();
						}else if(child instanceof RenderLayout){
							RenderLayout layout=(RenderLayout)child;
							layout.clean();
						}else if(child instanceof PictureItem){
							PictureItem pictureItem=(PictureItem)child;
							pictureItem.clean();
						}else if(child instanceof EditorItem){
							EditorItem pictureItem=(EditorItem)child;
							pictureItem.clean();
						}
					}
					parentLayout.removeAllViews();
					
					for(SimpleTarget<Bitmap> target:targets){
						if(target!=null){
							Glide.clear(target);
						}
					}
					targets.clear();
					
					
					if(ogll!=null){
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll=null;
					}
					
					// keeps the root layout centred on every layout pass
					ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
				        @Override
				        public void onGlobalLayout() {
				        	// On every layout pass, setup re-fits the root attrs to rl_frame's
				        	// current size, and child.layout places the root at the computed
				        	// px/py, overriding where the RelativeLayout put it.
				        	View child = parentLayout.getChildAt(0);
				        	if (child!=null) {
				        		BaseItemAttrs rootitemattrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
				        		setup(rootitemattrs);
				        			child.setTag(rootitemattrs);
				        			child.layout((int)rootitemattrs.getPx(), (int)rootitemattrs.getPy(), 
				        					(int)rootitemattrs.getPx()+(int)rootitemattrs.getWidth(), (int)rootitemattrs.getPy()+(int)rootitemattrs.getHeight());
				        	}
				        }
				    };
				    // The progress bar stays visible until the background callback attaches the
				    // root layout.
				    pb_mpb.setVisibility(View.VISIBLE);
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					// One-shot listener: it waits for the first layout so rl_frame has the
					// non-zero width and height that setup needs. It unregisters itself after the
					// try block, so it runs once even when an exception occurs.
					vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {
									try {
										long t1 = System.currentTimeMillis();
										LogUtils.e("onGlobalLayout");
										final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
										globalItemAttrs.setId(model.getItem_id());
										// Origin sizes come from the model's strings; setup turns
										// them into on-screen width, height, ratios and position.
										globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
										globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
										setup(globalItemAttrs);
										final RenderLayout renderLayout = new RenderLayout(MakeMagnetAlbum.this);
										ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
												(int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
										renderLayout.setTag(globalItemAttrs);
										renderLayout.setLayoutParams(vlp);
										renderLayout.setModel(model);
										UIUtil.loadBitmap(MakeMagnetAlbum.this, model.getGroup_bg(), (int)globalItemAttrs.getWidth(), (int)globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
											
											@Override
											public void onLoad(final Bitmap bitmap) {
												// runOnUiThread runs the view work on the UI thread,
												// at once if the callback is already there.
												runOnUiThread(new Runnable(){
												    public void run(){
												    	renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
														// Children are resolved into renderLayout before it
														// is attached. ogll is registered before addView, so
														// the layout pass that addView triggers already
														// centres the new root.
														for (Model _mi : model.getGroup_children()) {
															resolve(_mi, renderLayout, globalItemAttrs);
											    		}
														ViewTreeObserver vto3 = parentLayout.getViewTreeObserver();
														vto3.addOnGlobalLayoutListener(ogll);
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
				} else {// 不是root节点
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
					globalItemAttrs.setId(model.getItem_id());
					// A nested group reuses the parent's ratios, so its origin-space numbers are
					// scaled by the same factors as the root's.
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
					globalItemAttrs.convert();
					final RenderLayout renderLayout = new RenderLayout(this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
							(int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);
					UIUtil.loadBitmap(this, model.getGroup_bg(), (int)globalItemAttrs.getWidth(), (int)globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
						
						@Override
						public void onLoad(final Bitmap bitmap) {
							runOnUiThread(new Runnable(){
							    public void run(){
							    	// Unlike the root, a nested group is attached before its
							    	// children are resolved, and it keeps no background when the
							    	// bitmap is null.
							    	if(bitmap!=null){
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
				TextItemAttrs textItemAttrs = new TextItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
				textItemAttrs.setId(model.getItem_id());
				// parentItemAttrs is dereferenced here, so a text node at root level throws and is
				// skipped by the catch below.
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
				// The cast holds only while leaves sit under a group, whose view is always a
				// RenderLayout.
				RenderLayout _parentLayout = (RenderLayout) parentLayout;
				_parentLayout.addView(textItemAttrs);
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
				imageItemAttrs.setMaskName(model.getImage_mask());
				imageItemAttrs.setImageName(model.getImage_src());
				imageItemAttrs.setAffine(model.getImage_affine());
				imageItemAttrs.setModel(model);
				LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
				RenderLayout _parentLayout = (RenderLayout) parentLayout;
				_parentLayout.addView(imageItemAttrs);
			}else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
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
				RenderLayout _parentLayout = (RenderLayout) parentLayout;
				_parentLayout.addView(textItemAttrs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Looks the framework dimension up by name; getIdentifier returns 0 when it is not defined,
	 * and the result then stays 0.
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
	 * Fits a box with the origin aspect ratio inside rl_frame and stores size, ratios and offsets
	 * on the attrs. Height starts as the usable frame height minus 20dp top and bottom, then drops
	 * in 20px steps until the width is below the frame width. Example: 1080x1600 frame, 60px
	 * margin, origin 800x1000 gives ratio 0.8 and h=1480 (w=1184). Steps reach h=1340, w=1072, so
	 * px=(1080-1072)/2=4 and ratioW=1072/800=ratioH=1340/1000=1.34.
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
		// w/h
		double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
		int screenRealHeight=0;
		try {
		    Display display = getWindowManager().getDefaultDisplay();
		    DisplayMetrics dm = new DisplayMetrics();
		    // Display.getRealMetrics is called by reflection; any failure leaves screenRealHeight
		    // at 0 and selects the fallback branch below.
		    Class<?> c = Class.forName("android.view.Display");
		    Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
		    method.invoke(display, dm);
		    screenRealHeight = dm.heightPixels;
		}catch(Exception e) {
		    e.printStackTrace();
		}
		
		// In the fallback branch the box is not centred vertically: its top sits one margin below
		// the frame's top.
		if (screenRealHeight<=0) {
			int ww = rl_frame.getWidth();
			int wh = rl_frame.getHeight();
			int margin = UIUtil.getInstance(this).convertDIP2PX(20);
			double py = margin;
			int h = wh - margin*2;
			int w = (int) (h * ratio);
			while (w >= ww) {
				h = h - 20;
				w = (int) (h * ratio);
				LogUtils.e("setup width = " + w);
				LogUtils.e("setup height = " + h);
			}
			// ww - w is divided as an int before the conversion to double, so an odd gap is
			// truncated (7 gives 3.0).
			double px = (ww - w) / 2;
			double ratioW = w / baseItemAttrs.getWidth_origin();
			double ratioH = h / baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(w);
			baseItemAttrs.setHeight(h);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		} else{
			Rect r = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int visibleBottom = r.bottom;
			int ww = rl_frame.getWidth();
			int wh = rl_frame.getHeight();
			int margin = UIUtil.getInstance(this).convertDIP2PX(20);
			// A visible frame that reaches the full real screen height is taken to mean the
			// navigation bar overlaps the frame, so the bar's height is subtracted from the usable
			// height.
			if (visibleBottom==screenRealHeight) {
				int navHeight = getNavigationBarHeight();
				wh=wh-navHeight;
			}
			int h = wh-margin*2;
			int w = (int) (h * ratio);

			while (w >= ww) {
				h = h - 20;
				w = (int) (h * ratio);
				LogUtils.e("setup width = " + w);
				LogUtils.e("setup height = " + h);
			}
			double px = (ww - w) / 2;
			// py is centred on the full frame height, not on the height that was reduced by the
			// navigation bar.
			double py = (rl_frame.getHeight() - h) / 2;
			double ratioW = w / baseItemAttrs.getWidth_origin();
			double ratioH = h / baseItemAttrs.getHeight_origin();
			baseItemAttrs.setWidth(w);
			baseItemAttrs.setHeight(h);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}

		return baseItemAttrs;
	}

	/**
	 * Saves the root RenderLayout's state into targetModel. Child 0 is the root because the button
	 * bar is only ever added after it. Does nothing while the frame is empty, for example while
	 * the root background is still loading.
	 */
	public void updateWork() {
		RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
		if (rootlayout == null) {
			return;
		}
		targetModel.setEditor_detail(rootlayout.save());
	}
	
	public void showButtons(ImageItem imageItem,RenderLayout _rl_mpb_buttons_owner, boolean isBlink) {
		// Removing any existing bar first keeps at most one bar in rl_frame.
		hideButtons();
		this.imageItem_change = imageItem;
		this.mpb_buttons_owner = _rl_mpb_buttons_owner;

		mpb_buttons = ((RelativeLayout) View.inflate(MakeMagnetAlbum.this, R.layout.mpb_buttons, null));
		int px = 0;
		int py = 0;
		ViewParent viewParent = imageItem.getParent();
		// Sums the offsets of nested RenderLayouts up to the first ancestor that is not one, which
		// converts the item's position into rl_frame coordinates. Example: root at (4,130), nested
		// group at (50,60) and item at (10,20) with height 200 give px=64 and py=210+200=410.
		while (viewParent instanceof RenderLayout) {
			View _view = (View) viewParent;
			px = px + (int) _view.getX();
			py = py + (int) _view.getY();
			viewParent = _view.getParent();
		}
		px = px + (int) imageItem.getX();
		py = py + (int) imageItem.getY();
		// 按钮放在图片下方
		py += imageItem.getHeight();
		LogUtils.e("px = " + px + ",py = " + py);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(MakeMagnetAlbum.this)
				.convertDIP2PX(147), UIUtil.getInstance(MakeMagnetAlbum.this)
				.convertDIP2PX(50));
		rlp.setMargins(px, py, 0, 0);
		mpb_buttons.setLayoutParams(rlp);
		// A blinking bar starts invisible and gets no click listeners, so it only pulses and
		// cannot trigger change, turn or mirror.
		if (isBlink) {
			mpb_buttons.setAlpha(0);
		}else {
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
	 * The alpha goes from 0.01 to 1 over 500ms, and onAnimationEnd reverses it. The pulse
	 * therefore repeats until mpb_buttons no longer refers to the bar that was blinking.
	 */
	public void blinkButtons(){
		// The bar captured here is compared with mpb_buttons on every frame to detect that it has
		// been replaced or hidden.
		final RelativeLayout blinkBar = mpb_buttons;
		ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
		boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					private FloatEvaluator mEvaluator = new FloatEvaluator();

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						int currentValue = (Integer) animator.getAnimatedValue();
						// Values 1..100 become fractions 0.01..1, which the evaluator maps
						// directly to alpha.
						float fraction = currentValue / 100f;
						Float alpha = mEvaluator.evaluate(fraction, 0, 1);
						if (mpb_buttons != blinkBar) {
							// Listeners are removed before cancel, so the end callback cannot
							// reverse and restart the animation.
							animator.removeAllListeners();
							animator.cancel();
						} else {
							blinkBar.setAlpha(alpha);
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
	 * Recurses through groups, passing the same attrs down. For an image node it stores the ratios
	 * on the model, then builds a matrix that centres the decoded image in the item box and scales
	 * it to cover the box. Example: item 200x100, ratios 1, image 400x300. The translation is
	 * (-100,-100), and the smaller side is the height, so the first scale is 1/3. Width 133.3 is
	 * under 200, so it is scaled again by 1.5, giving 200x150 centred on (100,50).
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
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			float width = (float) (width_orign * attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			float point_w = width / 2f;
			float point_h = height / 2f;
			LogUtils.d("tiny initaffine point_w : " + point_w);
			LogUtils.d("tiny initaffine point_w : " + point_h);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			// Only the file's bounds are read; no pixels are decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_model.getImage_src(), options);
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;
			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
			double image_width;
			double image_height;
			// For a rotated image, width and height are swapped, and each is scaled by the other
			// axis's ratio.
			if (UIUtil.isRotate(_model.getImage_src())) {
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			} else {
				image_width = (float) (image_width_orign * attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}
			float image_point_w = (float) (image_width / 2d);
			float image_point_h = (float) (image_height / 2d);
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;

			// 位移
			matrix.postTranslate(dis_w, dis_h);
			LogUtils.e("matrixx   postTranslate    "+matrix.toShortString());
			double image_min = Math.min(image_width, image_height);
			LogUtils.d("tiny image src w: " + image_width);
			LogUtils.d("tiny image src h " + image_height);
			// Picks the branch by the image's smaller side; when width and height are equal, the
			// width branch is taken.
			if (image_min == image_width) {
				// 如果宽为小值
				float width_cut_after_faherGroup_scale = width;
				double width_cut_after_faherGroup_scale_div_image_width = image_width / image_height;
				float height_cut_after_faherGroup_scale = (float) (width_cut_after_faherGroup_scale / width_cut_after_faherGroup_scale_div_image_width);

				float point_sx = (float) (width_cut_after_faherGroup_scale / image_width);
				float point_sy = (float) (height_cut_after_faherGroup_scale / image_height);
				matrix.postScale(point_sx, point_sy, point_w, point_h);

				// The second scale runs only if the first fit still leaves the image shorter than
				// the box, and it enlarges the image until it covers the box's height.
				if (height_cut_after_faherGroup_scale < height) {
					float height_cut_after_faherGroup_scale_1 = height;
					float width_cut_after_faherGroup_scale_1 = width_cut_after_faherGroup_scale;
					float height_cut_after_faherGroup_scale_1_div_width_cut_after_faherGroup_scale_1 = width_cut_after_faherGroup_scale_1
							/ height_cut_after_faherGroup_scale;
					float width_cut_after_faherGroup_scale_1_1 = (float) (height_cut_after_faherGroup_scale_1 * height_cut_after_faherGroup_scale_1_div_width_cut_after_faherGroup_scale_1);
					float sx_1 = width_cut_after_faherGroup_scale_1_1 / width_cut_after_faherGroup_scale_1;
					float sy_1 = height_cut_after_faherGroup_scale_1 / height_cut_after_faherGroup_scale;
					matrix.postScale(sx_1, sy_1, point_w, point_h);
				}
			} else {
				// 如果高为小值
				float height_cut_after_faherGroup_scale = height;
				double width_cut_after_faherGroup_scale_div_image_width = image_width / image_height;
				float width_cut_after_faherGroup_scale = (float) (height_cut_after_faherGroup_scale * width_cut_after_faherGroup_scale_div_image_width);

				float point_sx = (float) (width_cut_after_faherGroup_scale / image_width);
				float point_sy = (float) (height_cut_after_faherGroup_scale / image_height);
				matrix.postScale(point_sx, point_sy, point_w, point_h);

				if (width_cut_after_faherGroup_scale < width) {
					float width_cut_after_faherGroup_scale_1 = width;
					float height_cut_after_faherGroup_scale_1 = height_cut_after_faherGroup_scale;
					float height_cut_after_faherGroup_scale_1_div_width_cut_after_faherGroup_scale_1 = width_cut_after_faherGroup_scale
							/ height_cut_after_faherGroup_scale;
					float width_cut_after_faherGroup_scale_1_1 = (float) (width_cut_after_faherGroup_scale_1 / height_cut_after_faherGroup_scale_1_div_width_cut_after_faherGroup_scale_1);
					float sx_1 = width_cut_after_faherGroup_scale_1 / width_cut_after_faherGroup_scale;
					float sy_1 = width_cut_after_faherGroup_scale_1_1 / height_cut_after_faherGroup_scale;
					matrix.postScale(sx_1, sy_1, point_w, point_h);
				}
			}
			LogUtils.e("matrixx    postScale    "+matrix.toShortString());
			// The matrix is stored on the model as a string, replacing the identity string set in
			// onActivityResult.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}
	
	public void hideButtons() {
		if(mpb_buttons != null){
			rl_frame.removeView(mpb_buttons);
			// Clearing mpb_buttons also stops a running blink at its next frame; imageItem_change
			// is left set for the click handlers.
			mpb_buttons_owner = null;
			mpb_buttons = null;
		}
	}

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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			// Saves the edit, resets the group flags, clears editor_src, and returns the model
			// with RESULT_CANCELED.
			updateWork();
			ScApplication.getInstance().sendTouchImageEvent(sendcout);
			sendcout++;
			resetModel(targetModel.getEditor_detail());
			targetModel.setEditor_src("");
			Intent intent = new Intent();
			intent.putExtra("model", targetModel);
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.rl_mpb_change:
			// hideBorder must be called before hideButtons, because hideButtons sets
			// mpb_buttons_owner to null.
			mpb_buttons_owner.hideBorder();
			hideButtons();
			Intent _intent = new Intent(MakeMagnetAlbum.this, ChoosePhotoAlbum.class);
			_intent.putExtra("isChange", true);
			// imageItem_change is kept here so onActivityResult knows which item receives the
			// picked photo.
			startActivityForResult(_intent, 0);
			break;
		case R.id.rl_mpb_turn:
			mpb_buttons_owner.hideBorder();
			hideButtons();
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
		boolean reval;
		switch (keyCode) {
		// Back routes through the confirmation dialog instead of finishing at once; returning true
		// consumes the key.
		case KeyEvent.KEYCODE_BACK:// 返回键
			doFinish();
			reval = true;
			break;
		default:
			reval = super.onKeyDown(keyCode, event);
		}
		return reval;
	}	
	
	public void doFinish(){
		// The first listener closes the dialog and finishes without saving; the second only closes
		// the dialog.
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
			
			@Override
			public void onTrigger() {
				ScApplication.getInstance().dismissDialog();
				finish();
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
		work = null;
		// The context check keeps a newer instance's frame, which has already replaced this one in
		// the static field, from being cleared.
		if (rl_frame != null && rl_frame.getContext() == this) {
			rl_frame = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result carrying an "image" extra changes the model; requestCode and resultCode
		// are not checked.
		if (data != null && data.getSerializableExtra("image") != null) {
			Image image = (Image) data.getSerializableExtra("image");
			Model model = imageItem_change.getModel();
			model.setImage_src(image.getPath());
			model.setImage_local(image.getPath());
			// The affine is reset to identity before initAffine, so the new matrix is built from
			// scratch for the new photo.
			model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
			initAffine(model, imageItem_change.getAttrs());
		}
		// Cleared in every case, including when the picker returns no image.
		imageItem_change = null;
	}

	/**
	 * Clears maked and makeIndex on every group node, recursing only through groups; non-group
	 * nodes are left unchanged.
	 */
	private void resetModel(Model model){
		if(model.getType().equals(BaseItemAttrs.TYPE_GROUP)){
			model.setMaked(false);
			model.setMakeIndex(0);
			for(Model _model:model.getGroup_children()){
				resetModel(_model);
			}
		}
	}
}
