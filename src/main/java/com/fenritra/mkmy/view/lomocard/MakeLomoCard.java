/*
 * Renders a card template, a tree of Model nodes, as nested RenderLayout views inside a frame, and
 * lets the user swap, rotate or mirror its photos before returning the edited model. resolve walks
 * the tree. The root group waits for the frame's first layout, is fitted to the frame by setup,
 * and gets its children only after its background bitmap arrives. Nested groups and text, image
 * and picture items are scaled by the ratios of their parent group. onStop saves the views into
 * the model and tears them down, and onStart rebuilds them from the same model.
 */
package com.fenritra.mkmy.view.lomocard;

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

public class MakeLomoCard extends FragmentActivity implements View.OnClickListener {
    private final static String TAG = "MakeLomoCard";

    /**
     * Static: holds the frame of the most recently created instance. It is found in onCreate after
     * the stub is inflated, and onDestroy releases it only when it still belongs to this instance.
     */
    public static RelativeLayout rl_frame;

    LinearLayout ll_titlebar_left;
    LinearLayout ll_titlebar_right;
    TextView tv_titlebar_center;
    RelativeLayout rl_frame_wrapper;
    LinearLayout ll_mpb_thumbs_wrapper;
    TextView tv_mpb_thumbs;
    ProgressBar pb_mpb;
    ViewStub vs_frame;
    /**
     * Static reference taken from LomoCardPreview.work in onCreate. Its getFatherzip() is passed
     * to every group background load, and onDestroy sets it to null.
     */
    public static Work work;
    /**
     * Root of the template tree, read from the "model" extra. resolve builds views from it,
     * updateWork saves the views back into it, and the right title button returns it as the
     * result.
     */
    Model targetModel;
    /**
     * Glide targets handed to UIUtil.loadBitmap for group backgrounds. onStop and every root
     * resolve pass each one to Glide.clear and then empty the list, so loads started for a card
     * that was torn down are cleared.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
    /**
     * Set by onStop so that the next onStart rebuilds the card onStop removed. It starts false
     * because onCreate already builds the card and onStart follows it.
     */
    boolean isRestore = false;

    public boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_photowall);
        PushAgent.getInstance(this).onAppStart();
        work = LomoCardPreview.work;
        targetModel = (Model) getIntent().getSerializableExtra("model");
        initView();
        // The frame lives in a ViewStub, so the stub must be inflated before findViewById can
        // return rl_frame and before resolve and setup use it.
        vs_frame.inflate();
        rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
        // Null parent attrs marks the root group, so resolve clears the frame and defers building
        // until the frame has been laid out.
        resolve(targetModel, rl_frame, null);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (isRestore) {
            resolve(targetModel, rl_frame, null);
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
        // Saving must come first, because the edits live in the views and those views are removed
        // a few lines below.
        updateWork();
        // Each known item type releases its own resources through clean() before all views are
        // dropped. Other child types, such as the button bar, are removed without a clean call.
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
            }
        }
        rl_frame.removeAllViews();

        for (SimpleTarget<Bitmap> target : targets) {
            if (target != null) {
                Glide.clear(target);
            }
        }
        targets.clear();
        isRestore = true;
    }

    /**
     * Re-fits the root card on every global layout of the frame. It reruns setup on the first
     * child's tagged attrs and lays that child out at the new position. Only one is kept: each
     * root resolve unregisters the previous one before replacing it.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;

    /**
     * Builds views for one Model node and, for groups, recursively for its children. A null
     * parentItemAttrs means the root: the frame is cleared and building waits for layout.
     * Otherwise the node is scaled by parentItemAttrs' ratios and added to parentLayout, which
     * must be a RenderLayout for non-group nodes. Any exception, for example a width or x that
     * Double.parseDouble rejects, is printed, and that node is skipped. A type that matches none
     * of the four constants adds nothing.
     */
    public void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
                // Root path: this cleanup mirrors onStop. Resolving the root again on a populated
                // frame therefore starts with no views and no pending background loads.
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
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
                        ogll = null;
                    }
                    ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Child 0 is where the root RenderLayout is added. setup changes its
                            // GroupItemAttrs tag in place, so the setTag call keeps the same
                            // object.
                            View _view = parentLayout.getChildAt(0);
                            if (_view != null) {
                                BaseItemAttrs attrs = (BaseItemAttrs) parentLayout
                                        .getChildAt(0).getTag();
                                setup(attrs);
                                _view.setTag(attrs);
                                // Places the card at its fitted bounds. For example, px 66, py
                                // 168, width 948 and height 1264 give left 66, top 168, right 1014
                                // and bottom 1432.
                                _view.layout((int) attrs.getPx(), (int) attrs.getPy(),
                                        (int) attrs.getPx() + (int) attrs.getWidth(),
                                        (int) attrs.getPy() + (int) attrs.getHeight());
                            }
                        }
                    };
                    // The spinner stays visible until the root background has loaded and the root
                    // card has been added to the frame.
                    pb_mpb.setVisibility(View.VISIBLE);
                    ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                    // One-shot listener: setup reads rl_frame's width and height, which are real
                    // only after layout. The listener removes itself after the catch block, so it
                    // runs once even when building throws.
                    vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                long t1 = System.currentTimeMillis();
                                LogUtils.e("onGlobalLayout");
                                final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                                globalItemAttrs.setId(model.getItem_id());
                                globalItemAttrs.setWidth_origin(
                                        Double.parseDouble(model.getWidth()));
                                globalItemAttrs
                                        .setHeight_origin(
                                                Double.parseDouble(model.getHeight()));
                                // The root keeps the template size as its origin. setup fills in
                                // its pixel width, height, position and the ratios that every
                                // descendant inherits through resolve.
                                setup(globalItemAttrs);
                                final RenderLayout renderLayout = new RenderLayout(
                                        MakeLomoCard.this);
                                final ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
                                        (int) globalItemAttrs.getWidth(),
                                        (int) globalItemAttrs.getHeight());
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                renderLayout.setModel(model);
                                // Everything else waits for the background. The callback runs on
                                // the UI thread, resolves the children into the root, registers
                                // ogll and only then adds the root to the frame, so the card
                                // appears with its children already attached.
                                UIUtil.loadBitmap(MakeLomoCard.this, model.getGroup_bg(),
                                        (int) globalItemAttrs.getWidth(),
                                        (int) globalItemAttrs.getHeight(),
                                        work.getFatherzip(), targets,
                                        new UIUtil.OnLoadlistener() {

                                            @Override
                                            public void onLoad(final Bitmap bitmap) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        renderLayout.setBackgroundDrawable(
                                                                new BitmapDrawable(bitmap));
                                                        for (Model _mi : model
                                                                .getGroup_children()) {
                                                            resolve(_mi, renderLayout,
                                                                    globalItemAttrs);
                                                        }
                                                        // ogll is registered before addView, so the layout
                                                        // pass triggered by adding the root already re-fits
                                                        // it.
                                                        ViewTreeObserver vto2 = parentLayout
                                                                .getViewTreeObserver();
                                                        vto2.addOnGlobalLayoutListener(
                                                                ogll);
                                                        parentLayout
                                                                .addView(renderLayout);
                                                        pb_mpb.setVisibility(
                                                                View.GONE);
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
                    // Nested group: convert() is called only after the parent's ratios and all
                    // four origin values are set. getWidth and getHeight are read after it to size
                    // the layout.
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(
                            Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();
                    final RenderLayout renderLayout = new RenderLayout(MakeLomoCard.this);

                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
                            (int) globalItemAttrs.getWidth(),
                            (int) globalItemAttrs.getHeight());


                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setModel(model);
                    renderLayout.setLayoutParams(vlp);

                    UIUtil.loadBitmap(MakeLomoCard.this, model.getGroup_bg(),
                            (int) globalItemAttrs.getWidth(),
                            (int) globalItemAttrs.getHeight(),
                            work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {

                                @Override
                                public void onLoad(final Bitmap bitmap) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null bitmap only leaves the background unset; the
                                            // group and its children are still built.
                                            if (bitmap != null) {
                                                renderLayout.setBackgroundDrawable(
                                                        new BitmapDrawable(bitmap));
                                            }
                                            // A nested group is attached to its parent before its
                                            // own children are resolved. The root path adds its
                                            // layout only after resolving its children.
                                            parentLayout.addView(renderLayout);
                                            for (Model _mi : model.getGroup_children()) {
                                                resolve(_mi, renderLayout,
                                                        globalItemAttrs);
                                            }
                                        }
                                    });
                                }
                            });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
                // Text items go through the same geometry steps as nested groups, plus text,
                // default text, size and max count from the model. The attrs object is passed to
                // RenderLayout.addView, and parentItemAttrs must be non-null here.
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



                ((RenderLayout) parentLayout).addView(textItemAttrs);


            } else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
                // Image items carry the mask name, source and affine string from the model. The
                // affine string is the one initAffine writes when a photo is replaced.
                ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
                imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
                imageItemAttrs.setId(model.getItem_id());
                imageItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                imageItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                imageItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                imageItemAttrs
                        .setHeight_origin(Double.parseDouble(model.getHeight()));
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
                // Beyond the geometry, picture items carry only picture_src and the model.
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


                ((RenderLayout) parentLayout).addView(textItemAttrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform dimen navigation_bar_height by name. getIdentifier returns 0 when the
     * dimen is absent, and the method then returns 0.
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
     * Fits a card of the origin size into rl_frame, keeping its aspect ratio (ratio = origin width
     * / origin height). It writes the pixel width, height, px, py and the scale ratios back into
     * the same object, which it also returns.
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        double ratio = baseItemAttrs.getWidth_origin() /
                baseItemAttrs.getHeight_origin();
        int width = 0;
        int height = 0;
        double px = 0;
        double py = 0;
        int screenRealHeight = 0;
        try {
            // getRealMetrics is looked up by reflection. If any step throws, screenRealHeight
            // stays 0 and the height-based fallback branch runs.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm1 = new DisplayMetrics();
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm1);
            screenRealHeight = dm1.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback, height-based fit: the card starts as tall as the frame minus padding, sits at
        // the top (py 0) and is centred horizontally.
        if (screenRealHeight <= 0) {
            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int padding = 0;
            // padding is 16dp times 4 minus 10dp times 2, which is 44dp, or 132 px at 3 px per dp.
            padding = 1 * UIUtil.getInstance(this).convertDIP2PX(16) * 4;
            padding -= UIUtil.getInstance(this).convertDIP2PX(10) * 2;
            py = 0;
            height = frameHeight - padding;
            width = (int) (height * ratio);
            // Shrinks the height 20 px at a time until the width drops below the frame width. With
            // a 1080x1600 frame, a 600x800 origin and padding 132: 1468 gives width 1101, 1448
            // gives 1086, and 1428 gives 1071 and stops. The result is px 4, py 0 and both ratios
            // 1.785.
            while (width >= frameWidth) {
                height -= 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            // The subtraction and the halving are done in int before widening to double, so a 9 px
            // gap gives px 4.
            px = (frameWidth - width) / 2;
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
            // When the visible frame's bottom equals the real screen height, the navigation bar
            // height is taken off frameHeight before fitting.
            int visibleHeight = rect.bottom;
            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int padding = 0;
            padding = 1 * UIUtil.getInstance(this).convertDIP2PX(16) * 4;
            padding -= UIUtil.getInstance(this).convertDIP2PX(10) * 2;
            if (visibleHeight == screenRealHeight) {
                int deltaY = getNavigationBarHeight();
                frameHeight = frameHeight - deltaY;
            }
            // Width-based fit: the loop below shrinks the card only when it is taller than the
            // frame. Example: frame 1080x1600, origin 600x800, padding 132 give width 948, height
            // 1264, px 66, py 168 and both ratios 1.58.
            width = frameWidth - padding;
            height = (int) (width / ratio);
            while (width >= frameWidth || height > frameHeight) {
                height -= 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            px = (frameWidth - width) / 2;
            // py centres against the full rl_frame height, not the frameHeight reduced by the
            // navigation bar; (1600 - 1264) / 2 gives 168.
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
        // Only child 0 of the frame is saved. Before the root card is added the frame is empty,
        // and nothing is saved.
        RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
        // save() rebuilds the card, targetModel itself, from the views
        if (rootlayout != null) {
            rootlayout.save();
        }
    }






    ImageItem imageItem_change;
    RenderLayout mpb_buttons_owner;

    /**
     * Shows the change, turn and mirror bar under an image, first removing any previous bar. With
     * isBlink the bar starts invisible, gets no click listeners and pulses. Otherwise its three
     * buttons route to onClick, which acts on the stored item and owner.
     */
    public void showButtons(ImageItem _imageItem, RenderLayout _mpb_buttons_owner,
                            boolean isBlink) {
        hideButtons();
        imageItem_change = _imageItem;
        mpb_buttons_owner = _mpb_buttons_owner;
        mpb_buttons = (RelativeLayout) View.inflate(this,
                R.layout.mpb_buttons, null);
        ViewParent viewParent = _imageItem.getParent();
        View view;
        int px = 0;
        int py = 0;
        // Adds the offset of each enclosing RenderLayout, stopping at the first parent that is not
        // one, so px and py become coordinates in rl_frame. A group at 66,168 holding an image at
        // 30,40 that is 200 high gives left 96 and top 408.
        while (viewParent instanceof RenderLayout) {
            view = (View) viewParent;
            px += view.getX();
            py += view.getY();
            viewParent = view.getParent();
        }
        px += _imageItem.getX();
        py += _imageItem.getY();
        py += _imageItem.getHeight();
        LogUtils.e("px = " + px + ",py = " + py);
        // The bar is 147dp by 50dp and is positioned only through its left and top margins.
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
        // Appended after the root card, so child 0 stays the root that ogll and updateWork read.
        rl_frame.addView(mpb_buttons);
        if (isBlink) {
            blinkButtons();
        }
    }

    RelativeLayout mpb_buttons;

    /**
     * Fades the bar from alpha 0.01 to 1 over 500 ms; an animated value of 50 gives alpha 0.5. The
     * bar is captured at start, and once hideButtons clears mpb_buttons or showButtons replaces
     * it, the next update cancels the animation.
     */
    public void blinkButtons() {
        final RelativeLayout bar = mpb_buttons;
        ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
        boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private FloatEvaluator mEvaluator = new FloatEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                float fraction = (float) currentValue / 100f;
                Float alpha = mEvaluator.evaluate(fraction, 0, 1);
                if (mpb_buttons != bar) {
                    animation.removeAllListeners();
                    animation.cancel();
                } else {
                    mpb_buttons.setAlpha(alpha);
                }
            }
        });
        boerderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator va = (ValueAnimator) animation;
                // Reversing from onAnimationEnd makes the fade repeat. Each pass ends, fires this
                // listener again and plays the other way, so the bar keeps pulsing until the
                // update listener finds mpb_buttons null or replaced.
                va.reverse();
            }
        });
        boerderAnimator.setDuration(500).start();
    }

    /**
     * Fits the photo of an image slot to cover it, and recurses through groups with the same
     * attrs. It sets the model's ratios, and it rewrites the affine string by centring the photo
     * on the slot and scaling it about the slot centre. Nodes that are neither "group" nor "image"
     * are left unchanged.
     */
    public void initAffine(Model _model, BaseItemAttrs attrs) {
        if (_model.getType().equals("group")) {
            for (Model model_child : _model.getGroup_children()) {
                initAffine(model_child, attrs);
            }
        } else {
            if (_model.getType().equals("image")) {
                _model.setRatioW(attrs.getRatioW());
                _model.setRatioH(attrs.getRatioH());

                // The starting matrix is parsed from the model's affine string; onActivityResult
                // resets that string to identity before calling.
                Matrix matrix = new Matrix();
                float[] a = UIUtil.stringToFloat(_model.getImage_affine());
                matrix.setValues(a);

                float width_orign = Float.parseFloat(_model.getWidth());
                float height_orign = Float.parseFloat(_model.getHeight());
                float width = (float) (width_orign * attrs.getRatioW());
                float height = (float) (height_orign * attrs.getRatioH());

                float point_w = width / 2;
                float point_h = height / 2;

                LogUtils.d("tiny initaffine point_w : " + point_w);
                LogUtils.d("tiny initaffine point_w : " + point_h);

                // Only the image bounds are read here
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(_model.getImage_src(), options);

                float image_width_orign = options.outWidth;
                float image_height_orign = options.outHeight;

                LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));

                double image_width;
                double image_height;
                // When UIUtil.isRotate reports the file as rotated, width and height are swapped
                // before the ratios are applied.
                if (UIUtil.isRotate(_model.getImage_src())) {
                    image_width = (float) (image_height_orign * attrs.getRatioH());
                    image_height = (float) (image_width_orign * attrs.getRatioW());
                } else {
                    image_width = (float) (image_width_orign * attrs.getRatioW());
                    image_height = (float) (image_height_orign * attrs.getRatioH());
                }




                float image_point_w = (float) (image_width / 2);
                float image_point_h = (float) (image_height / 2);


                // Moves the image centre onto the slot centre. A 300x150 slot and a 600x1200 image
                // give a translation of -150, -525.
                float dis_w = point_w - image_point_w;
                float dis_h = point_h - image_point_h;
                matrix.postTranslate(dis_w, dis_h);
                LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

                float image_after_scale_w;
                float image_after_scale_h;

                float sx;
                float sy;
                double image_ratioWH;
                // Scales so the shorter image side matches the slot, then scales again if the
                // other side still falls short. Ties take the width branch. Example: slot 100x300
                // and square image 200x200 scale by 0.5 to 100x100, then by 3 to 300x300, because
                // the height fell short. Both scales keep sx equal to sy.
                double image_min = Math.min(image_width, image_height);
                LogUtils.d("tiny image src w: " + image_width);
                LogUtils.d("tiny image src h " + image_height);

                if (image_min == image_width) {

                    image_after_scale_w = width;
                    image_ratioWH = image_width / image_height;
                    image_after_scale_h = (float) (width / image_ratioWH);

                    sx = (float) (image_after_scale_w / image_width);
                    sy = (float) (image_after_scale_h / image_height);
                    matrix.postScale(sx, sy, point_w, point_h);

                    if (image_after_scale_h < height) {
                        float currentW = image_after_scale_w;
                        float currentH = image_after_scale_h;
                        image_ratioWH = currentW / currentH;
                        image_after_scale_h = height;
                        image_after_scale_w = (float) (height * image_ratioWH);

                        sx = image_after_scale_w / currentW;
                        sy = image_after_scale_h / currentH;
                        matrix.postScale(sx, sy, point_w, point_h);
                    }
                } else {

                    image_after_scale_h = height;
                    image_ratioWH = image_width / image_height;
                    image_after_scale_w = (float) (height * image_ratioWH);

                    sx = (float) (image_after_scale_w / image_width);
                    sy = (float) (image_after_scale_h / image_height);
                    matrix.postScale(sx, sy, point_w, point_h);

                    if (image_after_scale_w < width) {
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

                // The fitted matrix replaces the model's affine string, which resolve later hands
                // to ImageItemAttrs.
                _model.setImage_affine(UIUtil.matrixToString(matrix));
                LogUtils.e("设置matrix = " + matrix);
            }
        }
    }

    /**
     * Removes the bar and forgets its owner. imageItem_change is kept, so the change action can
     * still find its item when the photo picker returns.
     */
    public void hideButtons() {
        if (mpb_buttons != null) {
            rl_frame.removeView(mpb_buttons);
            mpb_buttons_owner = null;
            mpb_buttons = null;
        }
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        tv_titlebar_center = (TextView) findViewById(R.id.tv_titlebar_center);
        tv_titlebar_center.setText("制作LOMO卡");
        rl_frame_wrapper = (RelativeLayout) findViewById(R.id.rl_frame_wrapper);
        ll_mpb_thumbs_wrapper = (LinearLayout) findViewById(R.id.ll_mpb_thumbs_wrapper);
        tv_mpb_thumbs = (TextView) findViewById(R.id.tv_mpb_thumbs);
        pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
        vs_frame = (ViewStub) findViewById(R.id.vs_frame);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Left title button opens the discard confirmation instead of closing.
            case R.id.ll_titlebar_left:
                doFinish();
                break;
            case R.id.ll_titlebar_right:
                // Right title button: saves the views into targetModel, sends the current count
                // and then increments it, clears the group make flags, and returns the model with
                // result code 0.
                updateWork();
                ScApplication.getInstance().sendTouchImageEvent(sendcout);
                sendcout++;
                resetModel(targetModel);
                Intent change = new Intent();
                change.putExtra("model", targetModel);
                setResult(0, change);
                finish();
                break;
            case R.id.rl_mpb_change:
                // Each action needs mpb_buttons_owner, so the owner's border is hidden before
                // hideButtons clears it.
                mpb_buttons_owner.hideBorder();
                hideButtons();
                Intent intent_change = new Intent(this, ChoosePhotoAlbum.class);
                intent_change.putExtra("isChange", true);
                // imageItem_change stays set so onActivityResult can update that item's model.
                startActivityForResult(intent_change, 0);
                break;
            case R.id.rl_mpb_turn:
                mpb_buttons_owner.hideBorder();
                hideButtons();
                // Turn and mirror act at once, so the stored item is dropped afterwards.
                imageItem_change.turn(90.0f);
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

    /**
     * Counter passed to sendTouchImageEvent on each save through the right title button, then
     * incremented.
     */
    int sendcout = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to the same discard confirmation as the left title button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Asks whether to discard this edit. The first listener dismisses the dialog and finishes
     * without saving or setting a result; the second only dismisses it.
     */
    public void doFinish() {
        ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(
                MakeLomoCard.this, "是否放弃本次编辑？", 2,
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
        dialog.setCancelText("是");
        dialog.setConfirmText("取消");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        work = null;
        // The static frame is cleared only if it belongs to this activity, so a newer instance
        // that already replaced it keeps its frame. work is cleared in every case.
        if (rl_frame != null && rl_frame.getContext() == this) {
            rl_frame = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result carrying an "image" extra changes anything. The stored item's model gets
        // the new path as source and local path, an identity affine, and then a fresh cover fit
        // from initAffine with the item's attrs.
        if (data != null) {
            if (data.getSerializableExtra("image") != null) {
                Image image = (Image) data.getSerializableExtra("image");
                Model model = imageItem_change.getModel();
                model.setImage_src(image.getPath());
                model.setImage_local(image.getPath());
                model.setImage_affine(
                        "[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
                initAffine(model, imageItem_change.getAttrs());
            }
        }
        // Cleared on every return, including a cancelled pick.
        imageItem_change = null;
    }

    /**
     * Resets maked and makeIndex on each group node, recursing only through groups. Non-group
     * nodes are left as they are.
     */
    private void resetModel(Model model) {
        if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
            model.setMaked(false);
            model.setMakeIndex(0);
            for (Model _model : model.getGroup_children()) {
                resetModel(_model);
            }
        }
    }

}
