/*
 * Builds an editable, screen-fitted layout from a template Model tree, lets the user swap, rotate
 * or mirror single images, and returns the edited tree as the activity result. onCreate reads the
 * work from PhotoWallPreview.work and the model from the intent. resolve then walks the tree: the
 * root group waits for a layout pass so setup can fit it into rl_frame, and each group loads its
 * background before its children are resolved. onStop saves the tree through updateWork and tears
 * the views down, and onStart rebuilds them from the saved tree. A floating button bar acts on one
 * image at a time through imageItem_change.
 */
package com.fenritra.mkmy.view.photowall;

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

/**
 * 编辑界面
 */
public class MakePhotoWall extends FragmentActivity implements View.OnClickListener {
    /**
     * Taken from the static PhotoWallPreview.work in onCreate; its getFatherzip() is passed to
     * each background load, and onDestroy drops the reference.
     */
    Work work;
    /**
     * Model received as the "model" extra. Its editor detail is the tree that resolve draws, that
     * updateWork overwrites with the saved layout, and that the Done button returns.
     */
    Model targetModel;

    ViewStub vs_frame;
    /**
     * Static so other code can reach the frame; onDestroy clears it only while it still belongs to
     * this instance.
     */
    public static RelativeLayout rl_frame;
    RelativeLayout rl_frame_wrapper;
    ProgressBar pb_mpb;
    LinearLayout ll_mpb_thumbs_wrapper;
    TextView tv_mpb_thumbs;
    LinearLayout ll_titlebar_left;
    LinearLayout ll_titlebar_right;

    /**
     * Layout whose border is hidden when a bar button is pressed; set by showButtons and cleared
     * by hideButtons.
     */
    RenderLayout mpb_buttons_owner;
    /**
     * The floating bar added to rl_frame; null whenever no bar is shown, which the blink update
     * listener checks to stop itself.
     */
    RelativeLayout mpb_buttons;
    /**
     * Kept so hideButtons can stop the endless fade that blinkButtons starts.
     */
    ValueAnimator blinkAnimator;

    /**
     * Root group attributes, created on the first layout pass; their ratios are the screen scale
     * that resetModel divides out.
     */
    GroupItemAttrs globalItemAttrs;
    /**
     * Image the bar acts on. The change button keeps it so onActivityResult can put the chosen
     * photo into it; turn, mirror and onActivityResult clear it.
     */
    ImageItem imageItem_change;

    /**
     * Glide targets handed to UIUtil.loadBitmap, collected so their requests can be cleared in
     * onStop and whenever the root is resolved again.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<>();

    /**
     * Relayout listener for the root layout; kept so the previous one can be removed before a new
     * one is registered.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;

    /**
     * Set by onStop so the next onStart rebuilds the views; false on the first start because
     * onCreate already resolves.
     */
    boolean isRestore = false;
    public boolean isFirst = true;
    String TAG = "MakePhotoWall";
    /**
     * Counter passed to sendTouchImageEvent and increased by one on each Done press.
     */
    int sendcout = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_photowall);
        PushAgent.getInstance(this).onAppStart();
        work = PhotoWallPreview.work;
        targetModel = (Model) getIntent().getSerializableExtra("model");
        // 初始化View
        initView();
        // initView must run first because it finds vs_frame; rl_frame exists only after the stub
        // is inflated, and setup later measures it, so resolve comes last.
        vs_frame.inflate();
        rl_frame = (RelativeLayout)findViewById(R.id.rl_frame);
        // 解析Model并绘制
        resolve(targetModel.getEditor_detail(), rl_frame, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped on the first start; after a stop the views were removed, so they are rebuilt
        // from the tree updateWork saved.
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

        // Saves before the views are removed, because updateWork reads the root layout out of
        // rl_frame.
        updateWork();
        ScApplication.getInstance().isTouch = false;
        // Each item type gets its own clean() before the frame is emptied.
        for (int i = 0; i < rl_frame.getChildCount(); i++) {
            View view = rl_frame.getChildAt(i);
            if (view instanceof ImageItem) {
                ImageItem imageItem = (ImageItem)view;
                imageItem.clean();
            }
            else if (view instanceof RenderLayout) {
                RenderLayout renderLayout = (RenderLayout)view;
                renderLayout.clean();
            }
            else if (view instanceof PictureItem) {
                PictureItem pictureItem = (PictureItem)view;
                pictureItem.clean();
            }
            else if (view instanceof EditorItem) {
                EditorItem editorItem = (EditorItem)view;
                editorItem.clean();
            }
        }
        rl_frame.removeAllViews();

        // Clears the Glide requests of the background loads that resolve started, then forgets
        // them.
        for (SimpleTarget<Bitmap> target: targets) {
            if (target != null) {
                Glide.clear(target);
            }
        }
        targets.clear();

        // Makes the next onStart rebuild the cleared layout.
        isRestore = true;
    }

    /**
     * Draws one Model node into parentLayout by its type: group, text, image or picture; any other
     * type adds nothing. parentItemAttrs carries the parent's screen ratios, and null marks the
     * root, which is fitted to the screen instead. Any exception, such as a size string that is
     * not a number, is printed and ends the work on that node.
     */
    public void resolve(final Model model, final ViewGroup parentLayout, GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
                // Root path: the frame is emptied and its loads cleared first, so resolving again
                // replaces the old layout instead of stacking a second one on it.
                if (parentItemAttrs == null) {
                    for (int i = 0; i < parentLayout.getChildCount(); i++) {
                        View view = parentLayout.getChildAt(i);
                        if (view instanceof ImageItem) {
                            ImageItem imageItem = (ImageItem)view;
                            imageItem.clean();
                        }
                        else if (view instanceof RenderLayout) {
                            RenderLayout renderLayout = (RenderLayout)view;
                            renderLayout.clean();
                        }
                        else if (view instanceof PictureItem) {
                            PictureItem pictureItem = (PictureItem)view;
                            pictureItem.clean();
                        }
                        else if (view instanceof EditorItem) {
                            EditorItem editorItem = (EditorItem)view;
                            editorItem.clean();
                        }
                    }
                    parentLayout.removeAllViews();

                    for (SimpleTarget<Bitmap> target: targets) {
                        if (target != null) {
                            Glide.clear(target);
                        }
                    }
                    targets.clear();

                    // The previous relayout listener is unregistered before it is replaced, so
                    // repeated resolves do not pile up listeners.
                    if (ogll != null) {
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
                        ogll = null;
                    }
                    // On each later layout pass, refits the root layout (child 0) to the frame's
                    // current size through setup and places it at the computed position, since its
                    // layout params carry only a size.
                    ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View view = parentLayout.getChildAt(0);
                            if (view != null) {
                                // The tag is the root's GroupItemAttrs; setup rewrites that same
                                // object in place.
                                BaseItemAttrs attrs = (BaseItemAttrs)parentLayout.getChildAt(0).getTag();

                                // 设置组件
                                setup(attrs);

                                view.setTag(attrs);

                                // With the 1080x1600 frame from the setup example this lays the
                                // root out from (10,270) to (1070,1330).
                                view.layout((int)attrs.getPx(), (int)attrs.getPy(), (int)attrs.getPx() + (int)attrs.getWidth(), (int)attrs.getPy() + (int)attrs.getHeight());
                            }
                        }
                    };

                    // The progress bar stays up until the root background arrives and the root
                    // layout is added.
                    pb_mpb.setVisibility(View.VISIBLE);
                    ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                    // Deferred to the next layout pass because setup needs rl_frame's measured
                    // width and height, which are zero before layout.
                    vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try{
                                long t1 = System.currentTimeMillis();
                                LogUtils.e("onGlobalLayout");

                                // 创建Group（顶级）
                                globalItemAttrs = new GroupItemAttrs();

                                // 设置组件
                                globalItemAttrs.setId(model.getItem_id());
                                // Only the design size is set on the root; setup derives its
                                // on-screen size, position and ratios from it.
                                globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                                globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                                setup(globalItemAttrs);

                                // 创建布局管理器
                                final RenderLayout renderLayout = new RenderLayout(MakePhotoWall.this);
                                // Size only; the position comes from the layout call in the ogll
                                // listener.
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                renderLayout.setModel(model);

                                // 设置Group背景
                                UIUtil.loadBitmap(MakePhotoWall.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                    @Override
                                    public void onLoad(final Bitmap bitmap) {
                                        // Views may only be touched on the UI thread, so this
                                        // holds whichever thread the load calls back on.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));

                                                // 遍历所有Model并进行解析绘制
                                                for (Model _mi: model.getGroup_children()) {
                                                    // Children are built with the root attrs as parent,
                                                    // so they share its screen ratios, and they go into
                                                    // renderLayout before it is attached.
                                                    resolve(_mi, renderLayout, globalItemAttrs);
                                                }

                                                ViewTreeObserver vto3 = parentLayout.getViewTreeObserver();
                                                // Registered here, after the children are built, so
                                                // that it refits the finished root on later passes.
                                                vto3.addOnGlobalLayoutListener(ogll);

                                                // 添加布局管理器到主页面
                                                parentLayout.addView(renderLayout);

                                                pb_mpb.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });

                                long t2 = System.currentTimeMillis();
                                LogUtils.e("t = " + (t2 - t1));
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Removed after the try, so this setup runs on a single layout pass
                            // even if it throws.
                            parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
                else {
                    // 创建Group
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();

                    // 设置组件
                    globalItemAttrs.setId(model.getItem_id());
                    // Nested groups reuse the parent's ratios instead of calling setup; convert()
                    // is called once ratios and design size and position are all set, and the
                    // width and height read next come from these attrs.
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();

                    // 创建布局管理器
                    final RenderLayout renderLayout = new RenderLayout(MakePhotoWall.this);
                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setModel(model);
                    renderLayout.setLayoutParams(vlp);

                    // 设置Group背景
                    UIUtil.loadBitmap(MakePhotoWall.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                        @Override
                        public void onLoad(final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the root, a missing bitmap leaves this group without
                                    // a background, but it is still added.
                                    if (bitmap != null) {
                                        renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    }

                                    // 添加布局管理器
                                    parentLayout.addView(renderLayout);

                                    // 进行递归
                                    for (Model _mi: model.getGroup_children()) {
                                        // The group is attached before its children are resolved
                                        // and only when the load calls back, so its order among
                                        // siblings follows when that callback runs.
                                        resolve(_mi, renderLayout, globalItemAttrs);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
                // 创建文字管理器
                TextItemAttrs textItemAttrs = new TextItemAttrs();
                textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
                textItemAttrs.setId(model.getItem_id());
                // Leaves read the parent's ratios; at the root parentItemAttrs is null, this call
                // throws, and the catch drops the node.
                textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                textItemAttrs.convert();
                // Text content, default text, size and maximum length are copied from the model
                // for the text item.
                textItemAttrs.setText(model.getText_text());
                textItemAttrs.setDefaultText(model.getText_defaultText());
                textItemAttrs.setSize(model.getText_size());
                textItemAttrs.setMaxCount(model.getText_maxCount());
                textItemAttrs.setModel(model);

                // 添加组件
                ((RenderLayout)parentLayout).addView(textItemAttrs);

            } else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
                // 创建ImageItem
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
                // Mask, source path and affine matrix string are copied from the model for the
                // image item.
                imageItemAttrs.setMaskName(model.getImage_mask());

                imageItemAttrs.setImageName(model.getImage_src());
                imageItemAttrs.setAffine(model.getImage_affine());
                imageItemAttrs.setModel(model);

                LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());

                // 添加组件
                ((RenderLayout)parentLayout).addView(imageItemAttrs);
            } else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
                // 创建PictureItem
                PictureItemAttrs textItemAttrs = new PictureItemAttrs();
                textItemAttrs.setType(BaseItemAttrs.TYPE_PICTURE);
                // The picture source is the only picture-specific value; the rest matches the
                // other leaves.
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

                // 添加组件
                ((RenderLayout)parentLayout).addView(textItemAttrs);

            }
        }
        catch (Exception e) {
            // Printed and swallowed; views added before the failure stay in place.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the system dimension navigation_bar_height in the android package; getIdentifier
     * returns 0 when it is absent, and the result is then 0.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        Resources res = getResources();

        int resourceId = res.getIdentifier("navigation_bar_height",
                "dimen", "android");

        if ( resourceId > 0 )
            result = res.getDimensionPixelSize( resourceId );

        return result;
    }

    // 设置组件
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        // Fits a box with the attrs' design aspect ratio into rl_frame, leaving 20dp above and
        // below, and writes the on-screen size, position and design-to-screen ratios back into the
        // same attrs. ratio is design width over height, e.g. 2000/2000 = 1.0.
        double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
        int screenRealHeight = 0;
        try {
            Display mDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            Class<Display> mDisplayClass = Display.class;
            // getRealMetrics is called by reflection; if that fails or reports zero height, the
            // fallback branch below is used.
            Method mGetRealMetrics = mDisplayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            mGetRealMetrics.invoke(mDisplay,mDisplayMetrics);
            screenRealHeight = mDisplayMetrics.heightPixels;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // 无法获取屏幕真实高度
        if (screenRealHeight <= 0) {
            // Fallback: the box is centered horizontally but pinned 20dp from the top.
            int width_ = rl_frame.getWidth();
            int height_ = rl_frame.getHeight();
            int margin = UIUtil.getInstance(this).convertDIP2PX(20);

            int width;
            int height;
            double px;
            double py = margin;

            height = height_ - margin * 2;
            width = (int)(height * ratio);
            // Starts from the full free height and shrinks it by 20px until the width derived from
            // the ratio is narrower than the frame. Example: frame 1080x1600, margin 60px, ratio
            // 1.0: height 1480 gives width 1480, and after 21 steps height 1060 gives width 1060 <
            // 1080, which ends the loop.
            while (width >= width_) {
                height -= 20;
                width = (int)(height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }

            // Integer division happens before widening to double: (1080-1060)/2 = 10.
            px = (width_ - width) / 2;

            // Scale from design units to pixels, e.g. 1060 / 2000 = 0.53 for a design 2000 units
            // wide.
            double ratioW = width / baseItemAttrs.getWidth_origin();
            double ratioH = height / baseItemAttrs.getHeight_origin();

            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(height);
            baseItemAttrs.setRatioW(ratioW);
            baseItemAttrs.setRatioH(ratioH);
            baseItemAttrs.setPx(px);
            baseItemAttrs.setPy(py);
        }
        else {
            Rect rect= new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // rect.bottom is the bottom edge of the visible window area.
            int numberBarHeight2= rect.bottom;

            int width_ = rl_frame.getWidth();
            int height_ = rl_frame.getHeight();
            int margin = UIUtil.getInstance(this).convertDIP2PX(20);

            int width;
            int height;
            double px;
            double py;

            // When the visible area reaches the real screen bottom, the navigation bar height is
            // taken off the available height before fitting.
            if (numberBarHeight2 == screenRealHeight) {
                int numberBarHeight = getNavigationBarHeight();

                height_ = height_ - numberBarHeight;
            }

            height = height_ - margin * 2;
            width = (int)(height * ratio);
            while (width >= width_) {
                height -= 20;
                width = (int)(height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }

            px = (width_ - width) / 2;
            // Vertical centering uses the full frame height, not the height reduced for the
            // navigation bar: (1600-1060)/2 = 270 in the example.
            py = (rl_frame.getHeight() - height) / 2;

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


    public void updateWork() {
        // The root layout sits at index 0 of rl_frame, ahead of any button bar; while it has not
        // been added yet, nothing is saved.
        RenderLayout rootlayout = (RenderLayout)rl_frame.getChildAt(0);

        if (rootlayout != null) {
            targetModel.setEditor_detail(rootlayout.save());
        }
    }

    /**
     * Shows the floating change/turn/mirror bar under imageItem, replacing any bar already shown.
     * With isBlink the bar starts invisible and without click listeners and only fades in and out;
     * otherwise its three buttons route to onClick.
     */
    public void showButtons(ImageItem imageItem, RenderLayout mpb_buttons_owner, boolean isBlink) {
        // 清除可能存在的按钮栏
        hideButtons();

        imageItem_change = imageItem;

        this.mpb_buttons_owner = mpb_buttons_owner;
        mpb_buttons = (RelativeLayout)View.inflate(this, R.layout.mpb_buttons, null);

        int px = 0;
        int py = 0;
        ViewParent viewParent = imageItem.getParent();
        // Adds the offsets of each enclosing RenderLayout up to rl_frame, then the item's own
        // offset and height, so the bar's top-left sits at the item's bottom-left in rl_frame
        // coordinates. Example: root at (10,270), nested group at (50,100), item at (20,30) with
        // height 200 gives (80,600).
        while (viewParent instanceof RenderLayout) {
            View view = (View)viewParent;
            px += view.getX();
            py += view.getY();

            viewParent = view.getParent();
        }
        px += imageItem.getX();
        py += imageItem.getY();
        py += imageItem.getHeight();
        LogUtils.e("px = " + px + ",py = " + py);
        // A 147x50dp bar, positioned by its margins inside the RelativeLayout frame.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(this).convertDIP2PX(147), UIUtil.getInstance(this).convertDIP2PX(50));
        rlp.setMargins(px, py, 0, 0);

        mpb_buttons.setLayoutParams(rlp);

        // 闪烁第一次时不设置监听器
        if (isBlink) {
            mpb_buttons.setAlpha(0);
        }
        else {
            RelativeLayout rl_mpb_change = (RelativeLayout)mpb_buttons.findViewById(R.id.rl_mpb_change);
            rl_mpb_change.setOnClickListener(this);
            RelativeLayout rl_mpb_turn = (RelativeLayout)mpb_buttons.findViewById(R.id.rl_mpb_turn);
            rl_mpb_turn.setOnClickListener(this);
            RelativeLayout rl_mpb_mirror = (RelativeLayout)mpb_buttons.findViewById(R.id.rl_mpb_mirror);
            rl_mpb_mirror.setOnClickListener(this);
        }

        rl_frame.addView(mpb_buttons);

        if (isBlink) {
            blinkButtons();
        }
    }

    /**
     * Fades the bar's alpha from 0.01 up to 1.0 over 500ms and then reverses; since every end,
     * including the end of a reverse, calls reverse() again, it keeps blinking until something
     * stops it.
     */
    public void blinkButtons() {
        ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
        blinkAnimator = boerderAnimator;
        boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            /**
             * 估值器FloatEvaluator为插值计算Value提供计算方式
             */
            private FloatEvaluator mEvaluator = new FloatEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // 根据fraction百分比，将0~100转换为0~1,因为估值器支持浮点型
                float currentValue = (int) animator.getAnimatedValue() / 100f;
                // 获得fraction对应的Value值
                Float alpha = mEvaluator.evaluate(currentValue, 0, 1);

                // evaluate(f, 0, 1) returns f itself, so alpha equals value/100, e.g. 50 gives
                // 0.5. Once the bar is gone the animator stops itself, removing listeners first so
                // the end callback cannot reverse it again.
                if (mpb_buttons == null){
                    animator.removeAllListeners();
                    animator.cancel();
                }
                else {
                    mpb_buttons.setAlpha(alpha);
                }
            }
        });

        boerderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator va = (ValueAnimator) animation;
                // Plays the animation back the other way; the end of that run comes back here,
                // which keeps the loop going.
                va.reverse();
            }
        });

        //设置动画的时长
        boerderAnimator.setDuration(500).start();
    }

    /**
     * Recomputes an image's matrix so the new photo is centered in its frame and scaled to cover
     * it, like a center-crop. Groups are walked recursively, and each image under them gets the
     * same attrs ratios. The existing affine is the starting matrix, so callers reset it to
     * identity first.
     */
    public void initAffine(Model _model, BaseItemAttrs attrs) {

        // 通过递归获得真正需要换图的Model(image)
        if (_model.getType().equals("group")) {
            for (Model model_child: _model.getGroup_children()) {
                initAffine(model_child, attrs);
            }
        }
        else if (_model.getType().equals("image")) {
            // The screen ratios are stored on the model, where resetModel later reads them back.
            _model.setRatioW(attrs.getRatioW());
            _model.setRatioH(attrs.getRatioH());
            Matrix matrix = new Matrix();
            matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));

            // 获得该图层框的宽高
            float width_orign = Float.parseFloat(_model.getWidth());
            // Frame size in pixels and its center; the matrix works in these frame-local
            // coordinates.
            float height_orign = Float.parseFloat(_model.getHeight());
            // 转换成缩放后的
            float width = (float)(width_orign * attrs.getRatioW());
            float height = (float)(height_orign * attrs.getRatioH());

            // 计算居中并缩放

            // 获得中心点坐标
            float point_w = width / 2;
            float point_h = height / 2;

            LogUtils.d("tiny initaffine point_w : " + point_w);
            LogUtils.d("tiny initaffine point_w : " + point_h);

            // 获得该图片的宽高
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the pixel size of the file at image_src, not its
            // pixels, and inScaled off keeps that raw size.
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_model.getImage_src(), options);

            // 转换成缩放后的
            float image_width_orign = options.outWidth;
            float image_height_orign = options.outHeight;
            double image_width;
            double image_height;

            LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));

            // A photo that isRotate reports as rotated has its width and height swapped before
            // scaling.
            if(UIUtil.isRotate(_model.getImage_src())){
                image_width  = (float) (image_height_orign * attrs.getRatioH());
                image_height  = (float) (image_width_orign * attrs.getRatioW());
            }
            else {
                image_width  = (float) (image_width_orign * attrs.getRatioW());
                image_height  = (float) (image_height_orign * attrs.getRatioH());
            }

            //获得图片中心点坐标
            float image_point_w = (float) (image_width / 2);
            float image_point_h = (float) (image_height / 2);

            //获得图片中心点与矩阵中心点的差值
            float dis_w = point_w - image_point_w;
            // Translation that moves the image center onto the frame center. Example: a 400x300
            // design frame at ratio 0.5 becomes 200x150 with center (100,75); a 1000x500 photo
            // becomes 500x250, so the shift is (-150,-50).
            float dis_h = point_h - image_point_h;

            //移动
            matrix.postTranslate(dis_w, dis_h);
            LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

            //scale
            double image_min = Math.min(image_width, image_height);

            LogUtils.d("tiny image src w: " + image_width);
            LogUtils.d("tiny image src h " + image_height);

            // The shorter image side is first matched to the frame's matching side, scaling about
            // the frame center; if the other side then falls short of the frame, a second uniform
            // scale enlarges it to cover.
            if (image_min == image_width) {
                float side = width ;
                double image_ratioWH = image_width / image_height;

                // 缩小或者放大以后的宽度
                float image_after_scale_w = side;
                float image_after_scale_h = (float) (side / image_ratioWH);

                // 图片x，y方向的缩放比例
                float sx = (float)(image_after_scale_w / image_width);
                float sy = (float)(image_after_scale_h / image_height);

                // 以中心点缩放
                matrix.postScale(sx, sy, point_w, point_h);

                // Height still shorter than the frame: scale up uniformly until it equals the
                // frame height.
                if (image_after_scale_h < height) {
                    side = height;

                    float currentW = image_after_scale_w;
                    float currentH = image_after_scale_h;

                    image_ratioWH = currentW / currentH;

                    // 缩小或者放大以后的高度
                    image_after_scale_h = side;

                    // 图片x，y方向的缩放比例
                    sx = (float) (side * image_ratioWH) / currentW;
                    sy = image_after_scale_h / currentH;

                    // 以中心点缩放
                    matrix.postScale(sx, sy, point_w, point_h);
                }
            }

            else {
                // Height is the shorter side here: in the example side 150 gives 300x150 with sx =
                // sy = 0.6, and since 300 ≥ 200 no second scale is needed.
                float side = height ;
                double image_ratioWH = image_width / image_height;

                // 缩小或者放大以后的宽度
                float image_after_scale_h = side ;
                float image_after_scale_w = (float) (side * image_ratioWH);

                // 图片x，y方向的缩放比例
                float sx = (float)(image_after_scale_w / image_width);
                float sy = (float)(image_after_scale_h / image_height);

                // 以中心点缩放
                matrix.postScale(sx, sy, point_w, point_h);

                if (image_after_scale_w < width) {
                    side = width;

                    float currentW = image_after_scale_w;
                    float currentH = image_after_scale_h;

                    image_ratioWH = currentW / currentH;

                    // 缩小或者放大以后的宽度
                    image_after_scale_w = side ;
                    image_after_scale_h = (float) (side / image_ratioWH);

                    // 图片x，y方向的缩放比例
                    sx = image_after_scale_w / currentW;
                    sy = image_after_scale_h / currentH;

                    // 以中心点缩放
                    matrix.postScale(sx, sy, point_w, point_h);
                }
            }

            LogUtils.e("matrixx    postScale    " + matrix.toShortString());
            // Stored back as the model's affine string, the same form that stringToFloat parses.
            _model.setImage_affine(UIUtil.matrixToString(matrix));

            LogUtils.e("设置matrix = " + matrix);
        }
    }

    /**
     * Stops the blink first, removing listeners before cancel so the end callback cannot call
     * reverse() and restart it, then removes the bar and forgets its owner. Does nothing when
     * neither is present.
     */
    public void hideButtons() {
        if (blinkAnimator != null) {
            blinkAnimator.removeAllListeners();
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
        if (mpb_buttons != null) {
            rl_frame.removeView(mpb_buttons);
            mpb_buttons_owner = null;
            mpb_buttons = null;
        }
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout)findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout)findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        rl_frame_wrapper = (RelativeLayout)findViewById(R.id.rl_frame_wrapper);
        ll_mpb_thumbs_wrapper = (LinearLayout)findViewById(R.id.ll_mpb_thumbs_wrapper);
        tv_mpb_thumbs = (TextView)findViewById(R.id.tv_mpb_thumbs);
        pb_mpb = (ProgressBar)findViewById(R.id.pb_mpb);
        vs_frame = (ViewStub)findViewById(R.id.vs_frame);
    }

    @Override
    public void onClick(View view) {
        // Title bar buttons leave or finish the edit; bar buttons act on imageItem_change.
        switch (view.getId()) {
            case R.id.ll_titlebar_left: { // 返回
                doFinish();
                break;
            }
            case R.id.ll_titlebar_right: { // 完成
                // Saves the live layout into targetModel before it is reset and returned.
                updateWork();
                ScApplication.getInstance().sendTouchImageEvent(sendcout);
                sendcout++;
                // 把编辑后的排版还原成未制作过的状态
                resetModel(targetModel.getEditor_detail());

                // editor_src is set to an empty string, and the reset tree travels back in the
                // "model" extra with result code 0.
                targetModel.setEditor_src("");
                Intent change = new Intent();
                change.putExtra("model", targetModel);
                setResult(0, change);
                finish();
                break;
            }
            case R.id.rl_mpb_change: { // 换图
                // Bar and border go, but imageItem_change is kept so onActivityResult knows which
                // image gets the chosen photo.
                mpb_buttons_owner.hideBorder();
                hideButtons();

                Intent intent = new Intent(this, ChoosePhotoAlbum.class);
                intent.putExtra("isChange", true);
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.rl_mpb_turn: { // 旋转
                mpb_buttons_owner.hideBorder();
                hideButtons();

                // Rotates by 90 degrees on each press; the reference is then dropped because the
                // bar is gone.
                imageItem_change.turn(90);
                imageItem_change = null;
                break;
            }
            case R.id.rl_mpb_mirror: { // 镜像
                mpb_buttons_owner.hideBorder();
                hideButtons();

                imageItem_change.mirror();
                imageItem_change = null;
                break;
            }
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back goes through the same confirmation as the title bar's back button and is consumed,
        // so the activity does not close without the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    public void doFinish() {
        // Asks whether to discard this edit. The first listener closes the dialog and finishes
        // without calling setResult; the second only closes it. The button texts are then set to 是
        // (yes) and 取消 (cancel).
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
        // Compared with this instance because rl_frame is static and may already hold a newer
        // instance's frame.
        if (rl_frame != null && rl_frame.getContext() == this) {
            rl_frame = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without data the image stays as it was; in every case the target reference is cleared at
        // the end.
        if (data != null) {
            if (data.getSerializableExtra("image") != null) {
                Image image = (Image)data.getSerializableExtra("image");
                Model model = imageItem_change.getModel();
                model.setImage_src(image.getPath());
                model.setImage_local(image.getPath());
                // The affine is reset to the identity matrix so initAffine starts from no
                // transform.
                model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
                // Fits the new photo to the same frame using the item's current ratios.
                initAffine(model, imageItem_change.getAttrs());
            }
        }

        imageItem_change = null;
    }

    //将编辑好的detail还原成自动生成的样子，只有两个地方要还原，一是maked和makeIndex，二是image的matrix
    private void resetModel(Model model){
        // Groups are reset and walked recursively; text and picture nodes are left as they are.
        if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
            //递归还原子Model
            model.setMaked(false);
            model.setMakeIndex(0);
            for (Model _model: model.getGroup_children()) {
                resetModel(_model);
            }
        }
        else if(model.getType().equals(BaseItemAttrs.TYPE_IMAGE)){
            Matrix matrix_orign = new Matrix();
            String affine = model.getImage_affine();
            LogUtils.v("原始affine = " + affine);
            matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));

            float[] values = new float[9];
            matrix_orign.getValues(values);
            LogUtils.e("haha1 = " + model.getRatioW() + ", " + model.getRatioH());
            // values[2] and values[5] are the x and y translations; each is divided by the root's
            // screen ratio and multiplied by the model's own ratio, which initAffine stores.
            // Example: tx 30 with root ratio 0.5 and model ratio 0.25 gives 30 × 2 × 0.25 = 15.
            // The scale entries stay unchanged.
            values[2] *= (float) (1.0 / globalItemAttrs.getRatioW());
            values[5] *= (float) (1.0 / globalItemAttrs.getRatioH());
            values[2] *= model.getRatioW();
            values[5] *= model.getRatioH();

            matrix_orign.setValues(values);
            model.setImage_affine(UIUtil.matrixToString(matrix_orign));
        }
    }

}
