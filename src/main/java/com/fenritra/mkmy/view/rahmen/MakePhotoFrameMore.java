/*
 * Builds an editable photo-frame layout from the "model" extra and returns the edited model.
 * onCreate inflates the frame stub and calls resolve, which turns the model tree into nested
 * RenderLayouts. The root group waits for a layout pass so that setup can fit it to the frame's
 * measured size. Every child inherits the root's width and height ratios. Tapping an image shows a
 * button overlay whose change, turn and mirror actions edit that item. onStop saves the tree into
 * targetModel and tears the views down, and onStart rebuilds them from the saved detail.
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

public class MakePhotoFrameMore extends FragmentActivity implements View.OnClickListener
{
	private static final String TAG = "MakeMagnetAlbum";
	LinearLayout ll_titlebar_left;
	LinearLayout ll_titlebar_right;
	TextView tv_titlebar_center;

	RelativeLayout rl_frame_wrapper;

	/**
	 * Static so other code can reach the frame without an instance; onDestroy nulls it only while
	 * it still refers to this activity's own view.
	 */
	public static RelativeLayout rl_frame;
	ViewStub vs_frame;

	LinearLayout ll_mpb_thumbs_wrapper;
	TextView tv_mpb_thumbs;
	ProgressBar pb_mpb;

	/**
	 * The floating change/turn/mirror bar; null whenever no overlay is shown, which hideButtons
	 * and blinkButtons rely on.
	 */
	RelativeLayout mpb_buttons;
	/**
	 * Group whose border onClick hides before acting; set and cleared together with mpb_buttons.
	 */
	RenderLayout mpb_buttons_owner;
	/**
	 * Image the overlay acts on; it outlives hideButtons so that onActivityResult can still reach
	 * it after the album returns.
	 */
	ImageItem imageItem_change;

	Work work;
	Model targetModel;

	/**
	 * Glide targets that UIUtil.loadBitmap registers for background loads, collected so each
	 * teardown can clear pending loads before the views go away.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();

	/**
	 * Set by onStop after it removes all views, so the next onStart knows the frame is empty and
	 * must be rebuilt.
	 */
	boolean isRestore = false;
	public boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.make_photowall);
		PushAgent.getInstance(this).onAppStart();

		// The shared Work supplies getFatherzip, which every background load below passes to
		// UIUtil.loadBitmap.
		work = PhotoFrameMorePreview.work;
		targetModel = (Model) getIntent().getSerializableExtra("model");
		initView();
		// rl_frame sits inside the stub's layout, so it can only be found after inflate; setup and
		// resolve both read its size.
		vs_frame.inflate();
		rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
		// A null parent attrs marks the top-level call, which defers building until the frame has
		// been laid out.
		resolve(targetModel.getEditor_detail(), rl_frame, null);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (isRestore)
		{
			// The detail was replaced by updateWork in onStop, so the rebuilt tree shows the
			// user's edits rather than the original template.
			resolve(targetModel.getEditor_detail(), rl_frame, null);
			isRestore = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Must run before the views are removed, because updateWork reads the root RenderLayout as
		// child 0 of rl_frame.
		updateWork();
		// Each item kind gets its own clean call before the views are detached; children of other
		// types are just removed.
		for (int i = 0; i < rl_frame.getChildCount(); i++)
		{
			View view = rl_frame.getChildAt(i);
			if (view instanceof ImageItem)
			{
				ImageItem imageItem = (ImageItem) view;
				imageItem.clean();
			} else if (view instanceof RenderLayout)
			{
				RenderLayout renderLayout = (RenderLayout) view;
				renderLayout.clean();
			} else if (view instanceof PictureItem)
			{
				PictureItem pictureItem = (PictureItem) view;
				pictureItem.clean();
			} else if (view instanceof EditorItem)
			{
				EditorItem editorItem = (EditorItem) view;
				editorItem.clean();
			}
		}
		rl_frame.removeAllViews();
		// Clearing the targets stops background loads that would otherwise call onLoad and add
		// views to a frame that is being torn down.
		for (SimpleTarget<Bitmap> target : targets)
		{
			if (target != null)
			{
				Glide.clear(target);
			}
		}
		targets.clear();
		isRestore = true;
	}

	/**
	 * Re-fit listener for the root group; kept in a field so that a later top-level resolve can
	 * unregister it before adding a new one.
	 */
	ViewTreeObserver.OnGlobalLayoutListener ogll;

	/**
	 * 在某个父项下解析后续子项的详细信息
	 * 
	 * @param model
	 * @param parentLayout
	 * @param parentItemAttrs
	 */
	public void resolve(final Model model, final ViewGroup parentLayout,
			GroupItemAttrs parentItemAttrs)
	{
		// Any parse failure in the model's width, height, x or y, or a bad cast, is printed and
		// swallowed, so that subtree is simply not built.
		try
		{
			if (model.getType().equals(BaseItemAttrs.TYPE_GROUP))
			{
				if (parentItemAttrs == null)
				{
					// A top-level rebuild first performs the same teardown as onStop, so calling
					// resolve twice does not stack two roots in the frame.
					for (int i = 0; i < parentLayout.getChildCount(); i++)
					{
						View view = parentLayout.getChildAt(i);
						if (view instanceof ImageItem)
						{
							ImageItem imageItem = (ImageItem) view;
							imageItem.clean();
						} else if (view instanceof RenderLayout)
						{
							RenderLayout renderLayout = (RenderLayout) view;
							renderLayout.clean();
						} else if (view instanceof PictureItem)
						{
							PictureItem pictureItem = (PictureItem) view;
							pictureItem.clean();
						} else if (view instanceof EditorItem)
						{
							EditorItem editorItem = (EditorItem) view;
							editorItem.clean();
						}
					}
					parentLayout.removeAllViews();
					for (SimpleTarget<Bitmap> target : targets)
					{
						if (target != null)
						{
							Glide.clear(target);
						}
					}
					targets.clear();

					// 最顶层解析，添加前需要先清除后面设在parentLayout上的监听，防止onGlobalLayout造成递归循环调用
					if (null != ogll)
					{
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}
					// On every later layout pass this re-runs setup on the root's existing attrs
					// and forces the root's bounds to the fitted rectangle. The root therefore
					// stays centred if the frame size changes, and children are not recomputed.
					ogll = new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							View view = parentLayout.getChildAt(0);
							if (null != view)
							{
								BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0)
										.getTag();
								setup(attrs);
								view.setTag(attrs);
								view.layout((int) attrs.getPx(),(int) attrs.getPy(),(int)attrs.getPx()+(int)attrs.getWidth(),(int)attrs.getPy()+(int)attrs.getHeight());
							}

						}
					};

					// The progress bar stays visible until the root background has loaded and the
					// tree is attached.
					pb_mpb.setVisibility(View.VISIBLE);
					// 最顶层解析，传入globaltree
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
					// Frame width and height are zero until the first layout, so sizing waits for
					// it; the listener removes itself at the end so it builds only once.
					vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							try
							{
								long t1 = System.currentTimeMillis();
								 LogUtils.e("onGlobalLayout");
								// Only the root's original size is set here; setup derives the
								// fitted width, height, offsets and the ratios that every
								// descendant copies.
								GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
								globalItemAttrs.setId(model.getItem_id());
								globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
								globalItemAttrs.setHeight_origin(Double.parseDouble(model
										.getHeight()));
								setup(globalItemAttrs);
								final RenderLayout renderLayout = new RenderLayout(
										MakePhotoFrameMore.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
										(int) globalItemAttrs.getWidth(), (int) globalItemAttrs
												.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model);

								// The background loads asynchronously, and onLoad hops to the UI
								// thread before touching views.
								UIUtil.loadBitmap(MakePhotoFrameMore.this, model.getGroup_bg(),
										(int) globalItemAttrs.getWidth(), (int) globalItemAttrs
												.getHeight(), work.getFatherzip(), targets,
										new UIUtil.OnLoadlistener()
										{
											@Override
											public void onLoad(final Bitmap bitmap)
											{
												runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														renderLayout
																.setBackgroundDrawable(new BitmapDrawable(
																		bitmap));
														// Children are resolved before the root is attached,
														// and ogll is registered before addView, so its
														// first run finds the finished root as child 0.
														for (Model _mi : model.getGroup_children())
														{
															resolve(_mi, renderLayout,
																	globalItemAttrs);
														}
														// 无论何时都在最后设置最外层组的globallayout监听
														ViewTreeObserver vto2 = parentLayout
																.getViewTreeObserver();
														vto2.addOnGlobalLayoutListener(ogll);
														parentLayout.addView(renderLayout);
														pb_mpb.setVisibility(View.GONE);
													}
												});
											}
										});
								long t2 = System.currentTimeMillis();
								 LogUtils.e("t = " + (t2 - t1));
							} catch (Exception e)
							{
								e.printStackTrace();
							}

							parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});

				} else
				{
					// A nested group takes no screen fitting of its own; it reuses the parent's
					// ratios so its coordinates scale exactly like the root's.
					GroupItemAttrs globalItemAttrs = new GroupItemAttrs();

					globalItemAttrs.setId(model.getItem_id());
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());

					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));

					// Called only after both ratios and all four origin values are set; the
					// getWidth and getHeight read below come from it.
					globalItemAttrs.convert();

					final RenderLayout renderLayout = new RenderLayout(this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
							(int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);

					// 背景异步加载，添加子控件放在主线程进行
					UIUtil.loadBitmap(this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(),
							(int) globalItemAttrs.getHeight(), work.getFatherzip(), targets,
							new UIUtil.OnLoadlistener()
							{
								@Override
								public void onLoad(final Bitmap bitmap)
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// A failed background load leaves the group without a
											// background but still builds and attaches it.
											if (null != bitmap)
											{
												renderLayout.setBackgroundDrawable(new BitmapDrawable(
														bitmap));
											}
											// Unlike the root, a nested group is attached before
											// its children are resolved into it.
											parentLayout.addView(renderLayout);
											for (Model _mi : model.getGroup_children())
											{
												resolve(_mi, renderLayout, globalItemAttrs);
											}

										}
									});
								}
							});
				}

			} else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT))
			{
				// Leaf types read parentItemAttrs, so they work only inside a group; a leaf at top
				// level throws NullPointerException, which the outer catch prints.
				TextItemAttrs textItemAttrs = new TextItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
				textItemAttrs.setId(model.getItem_id());
				// 宽高比与父宽高比一致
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
			} else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE))
			{
				ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
				imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
				imageItemAttrs.setId(model.getItem_id());
				// 宽高比与父宽高比一致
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

			} else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE))
			{
				PictureItemAttrs textItemAttrs = new PictureItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_PICTURE);
				textItemAttrs.setPicture_src(model.getPicture_src());
				textItemAttrs.setId(model.getItem_id());
				// 宽高比与父宽高比一致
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
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 获取虚拟按键的高度
	public int getNavigationBarHeight()
	{
		int result = 0;
		Resources res = this.getResources();
		// Looks up the platform dimension by name and returns 0 when it is not defined.
		int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs)
	{
		// Aspect ratio of the design size; the fitted rectangle keeps it.
		double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
		int screenRealHeight = 0;
		try
		{
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm1 = new DisplayMetrics();
			// getRealMetrics is reached by reflection; if the call fails, screenRealHeight stays 0
			// and the branch below is used instead.
			Method method = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm1);
			screenRealHeight = dm1.heightPixels;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Fallback branch: the rectangle is centred horizontally but pinned 20dp from the top
		// rather than centred vertically.
		if (screenRealHeight <= 0)
		{
			// 计算preRender的总高度 width*height 留出上下20dp的空白
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			int padding = UIUtil.getInstance(this).convertDIP2PX(20);
			double py = padding;
			int height = frameHeight - padding * 2;
			int width = (int) (height * ratio);
			// Shrinks the height in 20 px steps until the width fits. For example, a 1080x1500
			// frame with a 60 px padding and a ratio of 1.0 starts at 1380, stops at 1060 and
			// gives px 10.
			while (width >= frameWidth)
			{
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			// The subtraction and halving are integer division, so px is always a whole pixel.
			double px = (frameWidth - width) / 2;

			// Scale from design units to pixels; for example, a 600 px width for a 1000-unit
			// design gives ratioW 0.6, which all descendants inherit.
			double ratioW = width / baseItemAttrs.getWidth_origin();
			double ratioH = height / baseItemAttrs.getHeight_origin();

			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);

		} else
		{
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			// Bottom of the visible window area, compared with the real screen height to decide
			// whether the navigation bar overlaps.
			int visibleHeight = rect.bottom;
			// 计算preRender的总高度 width*height 留出上下20dp的空白
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			int padding = UIUtil.getInstance(this).convertDIP2PX(20);
			// 若可见高度等于实际高度，则需要减去导航栏高度
			if (visibleHeight == screenRealHeight)
			{
				int navHeight = getNavigationBarHeight();
				// When the visible area reaches the real screen bottom, the navigation bar height
				// is taken off the available height.
				frameHeight = frameHeight - navHeight;
			}
			int height = frameHeight - padding * 2;
			int width = (int) (height * ratio);
			while (width >= frameWidth)
			{
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			double px = (frameWidth - width) / 2;
			// Vertical centring uses the frame's full height, not the navigation-reduced
			// frameHeight, so the rectangle can sit lower than the space it was fitted into.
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

	public void updateWork()
	{
		// The root group is always child 0; the button overlay is added later, so it never takes
		// that slot.
		RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
		if (null == rootlayout)
		{
			// Nothing has been built yet, for example while the root background is still loading,
			// so the previous detail is kept.
			return;
		}
		targetModel.setEditor_detail(rootlayout.save());
	}

	public void showButtons(ImageItem imageItem, RenderLayout owner, boolean isBlink)
	{
		// Removing any earlier overlay first keeps at most one bar in the frame.
		hideButtons();
		imageItem_change = imageItem;
		mpb_buttons_owner = owner;
		mpb_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);
		int px = 0;
		int py = 0;
		ViewParent viewParent = imageItem.getParent();
		// Sums the offsets of every enclosing RenderLayout up to the first ancestor of another
		// type, giving a position in rl_frame coordinates.
		while (viewParent instanceof RenderLayout)
		{
			View view = (View) viewParent;
			px += view.getX();
			py += view.getY();
			viewParent = view.getParent();
		}
		px += imageItem.getX();
		py += imageItem.getY();
		// Adding the item's height places the bar under its bottom-left corner. For example, a
		// root at (10,60), a group at (100,200) and an item at (20,30) with height 300 give
		// (130,590).
		py += imageItem.getHeight();
		LogUtils.e("px = " + px + ",py = " + py);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				UIUtil.getInstance(this).convertDIP2PX(147),
				UIUtil.getInstance(this).convertDIP2PX(50));
		rlp.setMargins(px, py, 0, 0);
		mpb_buttons.setLayoutParams(rlp);
		// A blinking bar starts transparent and gets no click listeners, so it is only a visual
		// hint; only the non-blink bar is interactive.
		if (isBlink)
		{
			mpb_buttons.setAlpha(0f);
		} else
		{
			RelativeLayout rl_mpb_change = (RelativeLayout) mpb_buttons
					.findViewById(R.id.rl_mpb_change);
			rl_mpb_change.setOnClickListener(this);
			RelativeLayout rl_mpb_turn = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_turn);
			rl_mpb_turn.setOnClickListener(this);
			RelativeLayout rl_mpb_mirror = (RelativeLayout) mpb_buttons
					.findViewById(R.id.rl_mpb_mirror);
			rl_mpb_mirror.setOnClickListener(this);
		}

		rl_frame.addView(mpb_buttons);
		if (isBlink)
		{
			blinkButtons();
		}

	}

	public void blinkButtons()
	{
		// Captures the overlay at start so the animation can tell when hideButtons or a new
		// showButtons has replaced it.
		final RelativeLayout blinkTarget = mpb_buttons;
		ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
		boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			private FloatEvaluator mEvaluator = new FloatEvaluator();

			@Override
			public void onAnimationUpdate(ValueAnimator animator)
			{
				int currentValue = (Integer) animator.getAnimatedValue();
				// Maps 1..100 onto 0.01..1; evaluating between 0 and 1 returns the same fraction,
				// so alpha rises linearly over the 500 ms.
				float fraction = currentValue / 100f;
				Float alpha = mEvaluator.evaluate(fraction, 0, 1);
				if (null == mpb_buttons || blinkTarget != mpb_buttons)
				{
					// Removing the listeners before cancel stops onAnimationEnd from calling
					// reverse, which would otherwise restart the pulse.
					animator.removeAllListeners();
					animator.cancel();
				} else
				{
					mpb_buttons.setAlpha(alpha);
				}
			}
		});
		boerderAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				ValueAnimator va = (ValueAnimator) animation;
				// Reversing on every end keeps it pulsing. It stops once hideButtons has cleared
				// mpb_buttons or another overlay has replaced it.
				va.reverse();
			}
		});
		boerderAnimator.setDuration(500).start();
	}

	public void initAffine(Model _model, BaseItemAttrs attrs)
	{
		// Groups pass the same attrs down, so every image in the subtree is fitted with one scale.
		if (_model.getType().equals("group"))
		{
			for (Model model_child : _model.getGroup_children())
			{
				initAffine(model_child, attrs);
			}
		} else if (_model.getType().equals("image"))
		{
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());
			Matrix matrix = new Matrix();
			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
			// image得初始宽高
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			// image得转换好的宽高
			float width = (float) (width_orign * attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			// change完后的中点
			float point_w = width / 2;
			float point_h = height / 2;
			LogUtils.d("tiny initaffine point_w : " + point_w);
			LogUtils.d("tiny initaffine point_w : " + point_h);

			// image 的真实宽高
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			// Decodes only the bounds, so the real bitmap size is known without loading the
			// pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_model.getImage_src(), options);
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;

			// image 转化后的宽高

			double image_width;
			double image_height;
			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
			if (UIUtil.isRotate(_model.getImage_src()))
			{ // 图片需旋转时宽高互换
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());

			} else
			{
				image_width = (float) (image_width_orign * attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}

			float image_point_w = (float) (image_width / 2);
			float image_point_h = (float) (image_height / 2);
			// 偏移
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;

			matrix.postTranslate(dis_w, dis_h);
			LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

			// 缩放
			double image_min = Math.min(image_width, image_height);
			LogUtils.d("tiny image src w: " + image_width);
			LogUtils.d("tiny image src h " + image_height);

			// image 按比例缩放以撑满边框
			if (image_min == image_width)
			{
				// image 宽≤高 以宽为准放大
				float image_after_scale_w = width;
				float image_after_scale_h = (float) (width / (image_width / image_height));
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);

				// Scaling about the frame centre keeps the centring done by the translation.
				matrix.postScale(sx, sy, point_w, point_h);

				if (image_after_scale_h < height)
				{
					float current_image_width = image_after_scale_w;
					float current_image_height = image_after_scale_h;

					image_after_scale_h = height;
					double w_h = current_image_width / current_image_height;
					image_after_scale_w = (float) (image_after_scale_h * w_h);

					sx = (float) (image_after_scale_w / current_image_width);
					sy = (float) (image_after_scale_h / current_image_height);
					matrix.postScale(sx, sy, point_w, point_h);

				}
			} else
			{
				// image 宽＞高 以高为准放大
				float image_after_scale_h = height;
				float image_after_scale_w = (float) (height * (image_width / image_height));
				float sx = (float) (image_after_scale_w / image_width);
				float sy = (float) (image_after_scale_h / image_height);
				matrix.postScale(sx, sy, point_w, point_h);
				if (image_after_scale_w < width)
				{
					float current_image_width = image_after_scale_w;
					float current_image_height = image_after_scale_h;
					image_after_scale_w = width;
					double w_h = current_image_width / current_image_height;
					image_after_scale_h = (float) (image_after_scale_w / w_h);
					sx = (float) (image_after_scale_w / current_image_width);
					sy = (float) (image_after_scale_h / current_image_height);
					matrix.postScale(sx, sy, point_w, point_h);
				}

			}

			LogUtils.e("matrixx    postScale    " + matrix.toShortString());

			// Written back as a string; onActivityResult resets the affine to identity first, so
			// this fitted matrix fully replaces the old transform.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}

	public void hideButtons()
	{
		// A no-op when no overlay is shown; imageItem_change is left alone because the change flow
		// still needs it.
		if (null != mpb_buttons)
		{
			rl_frame.removeView(mpb_buttons);
			mpb_buttons_owner = null;
			mpb_buttons = null;
		}
	}

	private void initView()
	{
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		tv_titlebar_center = (TextView) findViewById(R.id.tv_titlebar_center);
		tv_titlebar_center.setText("制作相框");
		rl_frame_wrapper = (RelativeLayout) findViewById(R.id.rl_frame_wrapper);
		ll_mpb_thumbs_wrapper = (LinearLayout) findViewById(R.id.ll_mpb_thumbs_wrapper);
		tv_mpb_thumbs = (TextView) findViewById(R.id.tv_mpb_thumbs);
		pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
		vs_frame = (ViewStub) findViewById(R.id.vs_frame);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.ll_titlebar_left:
				doFinish();
				break;

			case R.id.ll_titlebar_right:
				// Saves the current views into the model before it is returned, then resets the
				// groups' make flags and clears editor_src.
				updateWork();
				// The counter goes out with each save tap and then increments, so repeated taps in
				// one activity send 0, 1, 2 and so on.
				ScApplication.getInstance().sendTouchImageEvent(sendcout);
				sendcout++;
				resetModel(targetModel.getEditor_detail());
				targetModel.setEditor_src("");
				Intent change = new Intent();
				change.putExtra("model", targetModel);
				// The edited model goes back to the caller with result code 0 before the activity
				// closes.
				setResult(0, change);
				finish();
				break;
			case R.id.rl_mpb_change:
				mpb_buttons_owner.hideBorder();
				hideButtons();
				// imageItem_change is deliberately kept here; onActivityResult uses it and clears
				// it.
				Intent intent2 = new Intent(this, ChoosePhotoAlbum.class);
				intent2.putExtra("isChange", true);
				startActivityForResult(intent2, 0);
				break;
			case R.id.rl_mpb_turn:
				mpb_buttons_owner.hideBorder();
				hideButtons();
				// Turn and mirror act at once and then drop the reference, so a later tap needs a
				// new showButtons.
				imageItem_change.turn(90F);
				imageItem_change = null;
				break;
			case R.id.rl_mpb_mirror:
				mpb_buttons_owner.hideBorder();
				hideButtons();
				imageItem_change.mirror();
				imageItem_change = null;
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through the same discard confirmation as the left title-bar button instead of
		// closing directly.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			doFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void doFinish()
	{
		// The first listener dismisses the dialog and finishes, dropping unsaved edits; the second
		// only dismisses it.
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2,
				new ScDialog.OnTriggerlistener()
				{

					@Override
					public void onTrigger()
					{
						ScApplication.getInstance().dismissDialog();
						MakePhotoFrameMore.this.finish();
					}
				}, new ScDialog.OnTriggerlistener()
				{

					@Override
					public void onTrigger()
					{
						ScApplication.getInstance().dismissDialog();
					}
				});
		dialog.setCancelText("是");
		dialog.setConfirmText("取消");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		work = null;
		// A newer instance may already have replaced the static rl_frame, and this check keeps
		// that reference alive.
		if (rl_frame == findViewById(R.id.rl_frame))
		{
			rl_frame = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a result carrying an "image" extra changes anything; a cancelled pick leaves the
		// model as it was.
		if (data != null && data.getSerializableExtra("image") != null)
		{
			Image image = (Image) data.getSerializableExtra("image");
			// Relies on imageItem_change still being set from the change button; the model edited
			// is the item's own, and onStart's rebuild shows it after updateWork saves it.
			Model model = imageItem_change.getModel();
			model.setImage_src(image.getPath());
			model.setImage_local(image.getPath());
			// The identity matrix discards the old photo's transform so that initAffine fits the
			// new photo from scratch.
			model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
			initAffine(model, imageItem_change.getAttrs());
		}
		// Cleared in every case, so a second result cannot act on a stale item.
		imageItem_change = null;
	}

	private void resetModel(Model model)
	{
		// Only groups carry the make flags; leaf models pass through untouched, and the recursion
		// reaches nested groups.
		if (model.getType().equals(BaseItemAttrs.TYPE_GROUP))
		{
			model.setMaked(false);
			model.setMakeIndex(0);
			for (Model _model : model.getGroup_children())
			{
				resetModel(_model);
			}
		}
	}

	/**
	 * Starts at 0 for each activity instance and increments only in the save branch of onClick.
	 */
	int sendcout = 0;

}
