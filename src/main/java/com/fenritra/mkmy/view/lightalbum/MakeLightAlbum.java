/*
 * Builds an editable on-screen copy of one album page from a Model tree passed in the intent, lets
 * the user replace, rotate or mirror its photos, and returns the edited Model as the activity
 * result. resolve walks the tree recursively. The root group waits for the frame's first layout so
 * setup can fit it to the real frame size, and every nested group and item scales by the ratios
 * inherited from its parent. The shared state is targets, the Glide targets released whenever the
 * tree is torn down, and globalItemAttrs, the root fit that resetModel later undoes.
 * imageItem_change and mpb_buttons_owner carry the tapped image from showButtons to onClick and
 * onActivityResult. onStop saves the tree through updateWork and removes all views, and the next
 * onStart rebuilds them from the saved model.
 */
package com.fenritra.mkmy.view.lightalbum;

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
 * Activity for the editing screen and click listener for both the title bar and the floating photo
 * button bar.
 */
public class MakeLightAlbum extends FragmentActivity implements View.OnClickListener {

    private final static String TAG = "MakeMagnetAlbum";

    LinearLayout ll_titlebar_left, ll_titlebar_right, ll_mpb_thumbs_wrapper;
    /**
     * Static, so the field is shared by every instance; onDestroy nulls it only while it still
     * holds this instance's frame, so a newer instance's frame is left in place.
     */
    public static RelativeLayout rl_frame;
    RelativeLayout mpb_buttons;
    RelativeLayout rl_frame_wrapper;
    TextView tv_mpb_thumbs;
    ProgressBar pb_mpb;
    Work work;
    /**
     * Passed to every UIUtil.loadBitmap call; a root rebuild and onStop each clear every non-null
     * entry through Glide and then empty the list.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
    Model targetModel;
    /**
     * Set by onStop after the views are removed and consumed by the next onStart, which rebuilds
     * the tree from the editor detail updateWork just saved; it stays false on the first start
     * because onCreate already built the tree.
     */
    boolean isRestore = false;
    /**
     * The image the button bar acts on, set in showButtons; it outlives hideButtons because the
     * turn, mirror and change paths still need it, and it is reset to null after use.
     */
    ImageItem imageItem_change;
    RenderLayout mpb_buttons_owner;
    ViewStub vs_frame;

    public boolean isFirst = true;
    /**
     * Post-incremented and passed to sendTouchImageEvent on each confirm tap.
     */
    int sendcout = 0;
    /**
     * Root group attrs, whose width and height ratios map model units to screen pixels; the root
     * layout listener sets this field and resetModel divides image translations by its ratios.
     */
    GroupItemAttrs globalItemAttrs;

    /**
     * Order matters: work comes from LightAlbumPreview's static field before anything loads;
     * initView must find vs_frame before the stub is inflated; rl_frame exists only after inflate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.make_lightalbum);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

        work = LightAlbumPreview.work;
        targetModel = (Model) getIntent().getSerializableExtra("model");

        initView();
        vs_frame.inflate();

        rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
        // A null parent marks the root call, which clears the frame and defers building until
        // layout.
        resolve(targetModel.getEditor_detail(), rl_frame, null);
    }

    /**
     * Rebuilds only after an onStop teardown; isRestore is cleared at once so later starts without
     * a stop do not rebuild again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (isRestore) {
            resolve(targetModel.getEditor_detail(), rl_frame, null);
            isRestore = false;
        }
    }

    /**
     * Forwards resume to the analytics agent, paired with the onPause call below.
     */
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

    /**
     * updateWork runs first because it reads the root RenderLayout's save(), which is gone once
     * the views are removed; each child is then given clean() according to its type before
     * removeAllViews.
     */
    @Override
    protected void onStop() {
        super.onStop();

        updateWork();

        // gc
        for (int i = 0; i < rl_frame.getChildCount(); i++) {
            View view = rl_frame.getChildAt(i);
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
        rl_frame.removeAllViews();

        // Glide.clear cancels the load bound to each target and releases its resources now that
        // the views using them are gone.
        for (SimpleTarget<Bitmap> target : targets) {
            if (target != null) {
                Glide.clear(target);
            }
        }
        targets.clear();

        isRestore = true;
    }

    /**
     * Listener that keeps the root layout placed; it is kept in a field so a later root rebuild
     * can unregister it before adding a new one.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;

    /**
     * Recursive builder dispatching on model type: a group with null parent attrs is the root, a
     * group with attrs is nested, and text, image and picture become leaf items. Each non-root
     * node takes ratioW and ratioH from parentItemAttrs, so a leaf needs non-null parent attrs.
     * Any exception, such as a width string that does not parse as a double, is caught and printed
     * here, so only this node and its subtree are skipped while siblings resolved by separate
     * calls still appear.
     */
    public void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {

                // Root branch: clears previous views, targets and ogll first, so a rebuild from
                // onStart replaces the old root instead of adding a second one.
                if (parentItemAttrs == null) {

                    // gc
                    for (int i = 0; i < parentLayout.getChildCount(); i++) {
                        // Each existing child is cleaned by its type before the removeAllViews
                        // that follows.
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

                    // Unregisters the old positioning listener before a new one is created, so
                    // only one ever repositions child 0.
                    if (ogll != null) {
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
                        ogll = null;
                    }
                    ogll = new ViewTreeObserver.OnGlobalLayoutListener() {

                        // On every layout pass, setup re-fits child 0's attrs to the current frame
                        // and the root is laid out at its px and py with the fitted size. For
                        // example, px 7, py 90, width 1065 and height 1420 give layout(7, 90,
                        // 1072, 1510).
                        @Override
                        public void onGlobalLayout() {
                            // re-position the root layout whenever the frame is laid out
                            View view = parentLayout.getChildAt(0);
                            if (view != null) {
                                BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt((0)).getTag();
                                setup(attrs);
                                view.setTag(attrs);
                                view.layout((int) attrs.getPx(), (int) attrs.getPy(), (int) attrs.getPx()
                                                + (int) attrs.getWidth(),
                                        (int) attrs.getPy() + (int) attrs.getHeight());
                            }
                        }
                    };

                    // The progress bar stays visible until the root is added inside the
                    // background-load callback.
                    pb_mpb.setVisibility(View.VISIBLE);
                    ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                    // One-shot listener: setup needs rl_frame's real width and height, which are
                    // only known after the first layout, and the listener removes itself at the
                    // end even if building threw.
                    vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                long t1 = System.currentTimeMillis();
                                LogUtils.e("onGlobalLayout");

                                // The root fit is rebuilt from the model's size on each root
                                // build; setup stores pixel size, position and the ratios that
                                // every descendant inherits.
                                globalItemAttrs = new GroupItemAttrs();
                                globalItemAttrs.setId(model.getItem_id());
                                globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                                globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                                setup(globalItemAttrs);

                                final RenderLayout renderLayout = new RenderLayout(MakeLightAlbum.this);
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs
                                        .getWidth(), (int) globalItemAttrs.getHeight());
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                renderLayout.setModel(model);

                                // The background loads at the fitted pixel size; the callback
                                // posts its work to the UI thread because views are changed there.
                                UIUtil.loadBitmap(MakeLightAlbum.this, model.getGroup_bg(),
                                        (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(),
                                        work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                            @Override
                                            public void onLoad(final Bitmap bitmap) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));

                                                        // Children are resolved before the root is attached;
                                                        // nested groups attach themselves later, once their
                                                        // own backgrounds load.
                                                        for (final Model _mi : model.getGroup_children()) {
                                                            resolve(_mi, renderLayout, globalItemAttrs);
                                                        }

                                                        // ogll is registered before addView so the layout
                                                        // pass caused by adding the root already positions
                                                        // it.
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

                } else {
                    // Nested group: this local shadows the field, so the root fit is not
                    // overwritten; the parent's ratios are set along with the origin size and
                    // position before convert() runs.
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();

                    final RenderLayout renderLayout = new RenderLayout(MakeLightAlbum.this);
                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(),
                            (int) globalItemAttrs.getHeight());
                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setModel(model);
                    renderLayout.setLayoutParams(vlp);

                    // A null bitmap leaves the background unset, but the layout is still added and
                    // its children resolved.
                    UIUtil.loadBitmap(MakeLightAlbum.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(),
                            (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                @Override
                                public void onLoad(final Bitmap bitmap) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bitmap != null) {
                                                renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                            }

                                            // Unlike the root, a nested group attaches itself to
                                            // its parent before resolving its children.
                                            parentLayout.addView(renderLayout);

                                            for (final Model _mi : model.getGroup_children()) {
                                                resolve(_mi, renderLayout, globalItemAttrs);
                                            }
                                        }
                                    });
                                }
                            });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {

                // Text leaf: attrs follow the same ratio, origin and convert() order as a nested
                // group, plus text, default text, size and max count; the attrs, not a view, are
                // handed to the parent RenderLayout's addView.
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
                textItemAttrs.setText(model.getText_text());
                textItemAttrs.setDefaultText(model.getText_defaultText());
                textItemAttrs.setSize(model.getText_size());
                textItemAttrs.setMaxCount(model.getText_maxCount());
                textItemAttrs.setModel(model);

                ((RenderLayout) parentLayout).addView(textItemAttrs);

            } else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {

                // Image leaf: besides geometry the attrs carry the mask name, image source and
                // affine string that initAffine and resetModel rewrite.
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

                ((RenderLayout) parentLayout).addView(imageItemAttrs);

            } else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {

                // Picture leaf: same geometry steps, with the picture source set before the
                // ratios.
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
     * Looks up the platform's navigation_bar_height dimen by name; returns 0 when the resource id
     * is not found.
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
     * Fits a box with the attrs' origin aspect ratio inside rl_frame and writes pixel size,
     * position and the ratios back into the same attrs, which it also returns. The real display
     * height is read through Display.getRealMetrics by reflection; if that fails or yields 0, the
     * fallback branch is used.
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();

        int screenRealHeight = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm1 = new DisplayMetrics();
            Class c = Class.forName("android.view.Display");
            Method method = null;

            method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm1);
            screenRealHeight = dm1.heightPixels;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback branch: after fitting, it shrinks the height by another 50 px, top-aligns the
        // box at the padding and centers it horizontally.
        if (screenRealHeight <= 0) {
            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int paddingTopBottom = UIUtil.getInstance(this).convertDIP2PX(20);

            double py = paddingTopBottom;
            int height = frameHeight - 2 * paddingTopBottom;
            int width = (int) (ratio * height);
            while (width >= frameWidth) {
                height -= 20;
                width = (int) (ratio * height);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            height = height - 50;
            width = (int) (ratio * height);

            // (frameWidth - width) / 2 is integer division before widening to double, so an odd
            // difference drops its half pixel.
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
            int b = rect.bottom;

            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int paddingTopBottom = UIUtil.getInstance(this).convertDIP2PX(20);

            // When the visible frame reaches the bottom of the real screen, the navigation bar
            // height is taken off the usable frame height.
            if (b == screenRealHeight) {
                int n = getNavigationBarHeight();
                frameHeight = frameHeight - n;
            }
            // Starts at the frame height minus 20 dp top and bottom and steps down 20 px until the
            // width fits. With frame 1080x1600, 60 px of padding and origin 600x800, the height
            // goes 1480, 1460, 1440, 1420, where width 1065 < 1080. That gives px 7, py
            // (1600-1420)/2 = 90 and both ratios 1.775.
            int height = frameHeight - 2 * paddingTopBottom;
            int width = (int) (ratio * height);
            while (width >= frameWidth) {
                height -= 20;
                width = (int) (ratio * height);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }

            double px = (frameWidth - width) / 2;
            // py is centered on the full frame height, not the height reduced for the navigation
            // bar.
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

    public void updateWork() {
        // Child 0 is the root RenderLayout; the button bar is added after it, so it never takes
        // index 0. Nothing is saved until the root has been built.
        if (!(rl_frame.getChildAt(0) instanceof RenderLayout)) {
            return;
        }
        RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
        // Replaces the editor detail with the live tree's saved form, which onStart's rebuild and
        // the confirm click then use.
        targetModel.setEditor_detail(rootlayout.save());
    }

    // NOTE :
    // mpb_buttons - marginLeft
    // mpb_buttons - marginTop
    // need to be calculated when change album item
    public void showButtons(final ImageItem imageItem, RenderLayout owner, boolean isBlink) {
        // Removes any previous bar first, so rl_frame holds at most one bar, then places a fresh
        // 147x50 dp bar just below the image. Its left and top margins are the image's offset
        // summed through each enclosing RenderLayout: for a root at (7,90), a group at (10,20) and
        // an image at (5,5) with height 100, the margins are (22, 215). With isBlink the bar
        // starts transparent, gets no click listeners and blinks.
        hideButtons();

        imageItem_change = imageItem;
        mpb_buttons_owner = owner;

        mpb_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);

        int px = 0;
        int py = 0;
        ViewParent viewParent = imageItem.getParent();
        // The walk stops at the first parent that is not a RenderLayout, so only offsets inside
        // the frame are added.
        while (viewParent instanceof RenderLayout) {
            View view = (View) viewParent;
            // Compound assignment to an int truncates each float offset separately.
            px += view.getX();
            py += view.getY();
            viewParent = view.getParent();
        }
        px += imageItem.getX();
        py += imageItem.getY();

        py += imageItem.getHeight();

        LogUtils.e("px = " + px + ",py = " + py);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(this).convertDIP2PX(147),
                UIUtil.getInstance(this).convertDIP2PX(50));
        rlp.setMargins(px, py, 0, 0);

        mpb_buttons.setLayoutParams(rlp);

        if (isBlink) {
            mpb_buttons.setAlpha(0);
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
     * Fades the buttons from alpha 0.01 to 1 over 500 ms. Each end calls reverse(), so the fade
     * keeps going back and forth until mpb_buttons no longer holds the bar it started with; the
     * next update then cancels it.
     */
    public void blinkButtons() {
        // The bar is captured so the update listener can tell whether mpb_buttons has since been
        // replaced or cleared.
        final RelativeLayout blinkBar = mpb_buttons;
        ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
        boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private FloatEvaluator mEvaluator = new FloatEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentValue = (Integer) animator.getAnimatedValue();
                // The 1..100 integer becomes a fraction, for example 50 gives 0.5 and alpha 0.5.
                float fraction = currentValue / 100f;
                Float alpha = mEvaluator.evaluate(fraction, 0, 1);
                if (mpb_buttons == null || mpb_buttons != blinkBar) {
                    // Listeners are removed before cancel, because cancel ends the animation and
                    // onAnimationEnd would otherwise call reverse and restart it.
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
                ValueAnimator va = ((ValueAnimator) animation);
                va.reverse();
            }
        });
        boerderAnimator.setDuration(500).start();
    }

    /**
     * Recomputes an image model's affine so the photo is centered and covers its frame, recursing
     * through groups; the type checks use the literals "group" and "image". The photo's size comes
     * from a bounds-only decode, and its sides are swapped when UIUtil.isRotate reports a rotated
     * file. Both the frame size and the photo size are scaled by the item's ratios, so the result
     * lives in screen units, and the result is written back to the model.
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

            float point_w = width / 2, point_h = height / 2;
            LogUtils.d("tiny initaffine point_w : " + point_w);
            LogUtils.d("tiny initaffine point_w : " + point_h);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_model.getImage_src(), options);
            float image_width_orign = options.outWidth;
            float image_height_orign = options.outHeight;

            double image_width, image_height;
            LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
            if (UIUtil.isRotate(_model.getImage_src())) {
                image_width = (float) (image_height_orign * attrs.getRatioH());
                image_height = (float) (image_width_orign * attrs.getRatioW());
            } else {
                image_width = (float) (image_width_orign * attrs.getRatioW());
                image_height = (float) (image_height_orign * attrs.getRatioH());
            }
            float image_point_w = (float) (image_width / 2), image_point_h = (float) (image_height / 2);

            float dis_w = point_w - image_point_w;
            float dis_h = point_h - image_point_h;
            // Moves the photo's center onto the frame's center. For a frame of 300x400 and a photo
            // of 200x100, the translation is (50, 150).
            matrix.postTranslate(dis_w, dis_h);
            LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

            float image_after_scale_w, image_after_scale_h, sx, sy, currentW, currentH;
            double image_ratioWH, image_min;
            // The shorter photo side decides the first uniform scale, about the frame center. For
            // the 200x100 photo the height is shorter, so it scales by 400/100 = 4 to 800x400,
            // which is already at least 300 wide, so no second scale is applied.
            image_min = Math.min(image_width, image_height);
            LogUtils.d("tiny image src w: " + image_width);
            LogUtils.d("tiny image src h " + image_height);
            if (image_min == image_width) {
                image_after_scale_w = width;
                image_ratioWH = image_width / image_height;
                image_after_scale_h = (float) (image_after_scale_w / image_ratioWH);

                sx = (float) (image_after_scale_w / image_width);
                sy = (float) (image_after_scale_h / image_height);

                matrix.postScale(sx, sy, point_w, point_h);

                // still shorter than the frame: scale up again to fill the height
                if (image_after_scale_h < height) {
                    // Second uniform scale: sx and sy both equal height / currentH, so the photo
                    // grows until its height fills the frame.
                    currentW = image_after_scale_w;
                    currentH = image_after_scale_h;
                    image_ratioWH = currentW / currentH;
                    image_after_scale_h = height;
                    sx = (float) (height * image_ratioWH) / currentW;
                    sy = image_after_scale_h / currentH;

                    matrix.postScale(sx, sy, point_w, point_h);
                }
            } else {
                image_after_scale_h = height;
                image_ratioWH = image_width / image_height;
                image_after_scale_w = (float) (image_after_scale_h * image_ratioWH);

                sx = (float) (image_after_scale_w / image_width);
                sy = (float) (image_after_scale_h / image_height);

                matrix.postScale(sx, sy, point_w, point_h);
                // still narrower than the frame: scale up again to fill the width
                if (image_after_scale_w < width) {
                    // Mirror of the case above: sx and sy both equal width / currentW, so the
                    // photo grows until its width fills the frame.
                    currentW = image_after_scale_w;
                    currentH = image_after_scale_h;
                    image_ratioWH = currentW / currentH;
                    image_after_scale_w = width;
                    image_after_scale_h = (float) (image_after_scale_w / image_ratioWH);

                    sx = image_after_scale_w / currentW;
                    sy = image_after_scale_h / currentH;

                    matrix.postScale(sx, sy, point_w, point_h);
                }
            }
            LogUtils.e("matrixx    postScale    " + matrix.toShortString());
            _model.setImage_affine(UIUtil.matrixToString(matrix));
            LogUtils.e("\u00c9\u00e8\u00d6\u00c3matrix = " + matrix);
        }
    }

    /**
     * Clears only the bar and its owner; imageItem_change is kept, so callers needing the owner
     * must use it before calling this.
     */
    public void hideButtons() {
        if (mpb_buttons != null) {
            rl_frame.removeView(mpb_buttons);
            mpb_buttons_owner = null;
            mpb_buttons = null;
        }
    }

    /**
     * Must run before vs_frame.inflate() in onCreate, since it looks up the stub.
     */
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

    /**
     * Confirm saves the live tree, converts image translations back to model scale, clears
     * editor_src and returns the model with result code 0. The change, turn and mirror cases call
     * hideBorder before hideButtons because hideButtons nulls mpb_buttons_owner. Change keeps
     * imageItem_change for onActivityResult; turn and mirror apply at once and clear it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ll_titlebar_left: {
                doFinish();
                break;

            }
            case R.id.ll_titlebar_right: {
                updateWork();
                ScApplication.getInstance().sendTouchImageEvent(sendcout++);
                resetModel(targetModel.getEditor_detail());
                targetModel.setEditor_src("");
                Intent change = new Intent();
                change.putExtra("model", targetModel);
                setResult(0, change);
                finish();

                break;
            }

            case R.id.rl_mpb_change: {
                mpb_buttons_owner.hideBorder();
                hideButtons();

                Intent intent2 = new Intent(this, ChoosePhotoAlbum.class);
                intent2.putExtra("isChange", true);
                startActivityForResult(intent2, 0);
                break;
            }

            case R.id.rl_mpb_turn: {
                mpb_buttons_owner.hideBorder();
                hideButtons();
                imageItem_change.turn(90);
                imageItem_change = null;
                break;
            }
            case R.id.rl_mpb_mirror: {
                mpb_buttons_owner.hideBorder();
                hideButtons();
                imageItem_change.mirror();
                imageItem_change = null;
                break;

            }
        }
    }

    /**
     * Back goes to the same confirmation dialog as the left title button and returns true, so the
     * key is consumed rather than finishing the activity directly.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                doFinish();
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;

    }

    /**
     * The first listener passed dismisses and finishes without calling setResult; the second only
     * dismisses. The cancel and confirm labels are set on the returned dialog afterwards.
     */
    public void doFinish() {
        ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this,
                "\u662f\u5426\u653e\u5f03\u672c\u6b21\u7f16\u8f91\uff1f", 2,
                new ScDialog.OnTriggerlistener() {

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
        dialog.setCancelText("\u662f");
        dialog.setConfirmText("\u53d6\u6d88");
    }

    /**
     * Drops the reference to work, and clears the static frame only if it was created with this
     * activity as its context.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        work = null;
        if (rl_frame != null && rl_frame.getContext() == this) {
            rl_frame = null;
        }
    }

    /**
     * When the picker returns an Image, the chosen item's model gets the new path as both source
     * and local path. Its affine is reset to the identity matrix and refitted by initAffine with
     * that item's attrs. Only the model changes here; imageItem_change is cleared in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.getSerializableExtra("image") != null) {
                Image image = (Image) data.getSerializableExtra("image");
                Model model = imageItem_change.getModel();
                model.setImage_src(image.getPath());
                model.setImage_local(image.getPath());
                model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");

                initAffine(model, imageItem_change.getAttrs());
            }
        }
        imageItem_change = null;
    }

    // converts the image translations back from screen scale to model scale
    private void resetModel(Model _model) {
        // Groups have their maked flag and make index reset. For images, matrix entries 2 and 5
        // are the x and y translations; each is divided by the root ratio and multiplied by the
        // model's own ratio, while scale entries stay as they are. For example, a translation of
        // 177.5 with root ratio 1.775 and model ratio 1.0 becomes 100.
        if (_model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
            _model.setMaked(false);
            _model.setMakeIndex(0);
            for (Model model : _model.getGroup_children()) {
                resetModel(model);
            }
        } else if (_model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
            Matrix matrix_orign = new Matrix();
            String affine = _model.getImage_affine();
            LogUtils.v("\u00d4\u00ad\u00ca\u00bcaffine = " + affine);
            matrix_orign.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
            float[] f2 = new float[9];
            matrix_orign.getValues(f2);
            LogUtils.e("haha1 = " + _model.getRatioW() + ", " + _model.getRatioH());
            f2[2] *= (float) (1.0 / globalItemAttrs.getRatioW());
            f2[5] *= (float) (1.0 / globalItemAttrs.getRatioH());

            f2[2] *= _model.getRatioW();
            f2[5] *= _model.getRatioH();

            matrix_orign.setValues(f2);
            _model.setImage_affine(UIUtil.matrixToString(matrix_orign));
        }
    }
}
