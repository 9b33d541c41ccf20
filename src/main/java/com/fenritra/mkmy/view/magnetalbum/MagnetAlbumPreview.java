/*
 * Shows a preview of a magnet-album work and drives its upload. For a work not yet submitted,
 * onCreate waits for the frame's first layout, fills the template's image slots with the chosen
 * photos, fits each editor page to the screen with setup and initAffine, then renders one JPEG per
 * editor page at half scale through makeAll, check, make and the handler, and finally builds the
 * live view tree with resolve. The right title button starts processWork, whose checkWorkState
 * walks the work's stored state from 0 to 5 and saves each step through WorkDao, so a pause or
 * failure resumes from the last finished step. Rendering cursors, the shared canvas and the upload
 * flags are fields shared across these callbacks.
 */
package com.fenritra.mkmy.view.magnetalbum;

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

public class MagnetAlbumPreview extends FragmentActivity implements
        View.OnClickListener {

    LinearLayout ll_titlebar_left;
    LinearLayout ll_titlebar_right;
    /**
     * Shared helper for cache deletion, SHA-256 hashing, file checks, uploads and cancelUpload;
     * some steps create their own local RequestUtil instead.
     */
    RequestUtil ru;
    RelativeLayout rl_frame;
    TextView tv_titlebar_right_text;
    ViewStub vs_frame;
    Paint paint;
    WorkDao wd;
    /**
     * Static, and set to null by onPause and onDestroy; onStart and onResume reload it from
     * WorkDao by workId when it is null.
     */
    public static Work work;
    /**
     * The chosen photos, taken in order by setImageInfo to fill the template's image slots.
     */
    List<Image> images;
    Load load;
    String workId;
    /**
     * Repositioning listener installed by the root branch of resolve; kept in a field so the next
     * root resolve can remove it before adding a new one.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;
    String TAG = "MagnetAlbumPreview";

    /**
     * Scale of the rendered thumbnails against model units: every size and position in make is
     * multiplied by it, so a 1200x800 page becomes a 600x400 bitmap.
     */
    float ratio = 0.5f;
    /**
     * Off-screen target for the page being rendered. make creates it when rootCanvas is null and
     * the handler nulls rootCanvas after saving, so each editor page starts on a fresh bitmap.
     */
    Bitmap rootBitmap = null;
    Canvas rootCanvas = null;
    /**
     * True until the first group background of a page is drawn. That group is the page itself, so
     * its background goes at 0,0 rather than at its own x,y; the handler sets the flag back to
     * true after each page.
     */
    boolean isSkipFirstGroupPosition = true;
    /**
     * Glide targets started by make and resolve, kept so they can be cleared when a page is saved
     * or the view tree is rebuilt.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds the title bar, a ViewStub for the frame and the fl_load container for
        // the loading fragment.
        setContentView(R.layout.photowallpreview);
        PushAgent.getInstance(this).onAppStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        paint = new Paint();
        // One paint with white fill is shared by every draw in make, so any change to its alpha or
        // Xfermode there is put back right after use.
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        ru = new RequestUtil();
        wd = new WorkDao(this);
        try {
            // Removes the cache folder that the handler later recreates and fills with page JPEGs;
            // a failure here is only logged.
            ru.deleteFileSafely(new File(Environment
                    .getExternalStorageDirectory().getCanonicalPath()
                    + "/mkmy/user/cache/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        isCart = getIntent().getBooleanExtra("isCart", false);
        // The work must arrive as a serializable extra: workId is read from it at once and is what
        // onStart and onResume use to reload the static field.
        work = (Work) getIntent().getSerializableExtra("work");
        workId = work.getMid();
        // Photos are read from the application object, not the intent.
        images = ScApplication.getInstance().getChooseImages();
        initView();
        initLoad();
        // The frame is inside a ViewStub, so it has to be inflated before rl_frame can be found.
        vs_frame.inflate();
        rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
        ViewTreeObserver vto2 = rl_frame.getViewTreeObserver();
        // setup reads rl_frame's width and height, which are zero until the first layout, so all
        // building waits for this listener; it removes itself first, so it runs once.
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rl_frame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // States below 5 mean the work is not submitted and is built from its template;
                // from 5 on only the uploaded cover is shown and isEdit is cleared, which makes
                // doFinish simply finish.
                if (work.getState() < 5) {
                    // Replaces the loading fragment with a fresh one before the long render;
                    // removeLoad in makeAll removes this newer one.
                    initLoad();
                    init((Model) work.getDetail_client().get(0));
                } else {
                    isEdit = false;
                    ImageView imageView = new ImageView(MagnetAlbumPreview.this);
                    Glide.with(MagnetAlbumPreview.this).load("http://cdn.example/" + work.getCoverurl())
                            .asBitmap()
                            .format(DecodeFormat.ALWAYS_ARGB_8888)
                            .into(imageView);
                    rl_frame.addView(imageView);
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) rl_frame
                            .getLayoutParams();
                    // Centers the cover image within the frame.
                    rl_frame.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                    rl_frame.setLayoutParams(rl);
                    removeLoad();
                }
            }
        });
    }

    /**
     * Prepares and starts page rendering. The pages are the children of the root's first child
     * group. setImageInfo runs over every page before initAffine, because initAffine reads image
     * bounds from the file paths setImageInfo stores. Each editor page gets its own GroupItemAttrs
     * fitted by setup, whose ratioW and ratioH initAffine copies onto the page's image models.
     */
    private void init(com.fenritra.mkmy.model.Model model) {
        models = model.getGroup_children().get(0).getGroup_children();
        for (int i = 0; i < models.size(); i++) {
            com.fenritra.mkmy.model.Model _model = models.get(i);
            setImageInfo(_model);
        }
        for (int i = 0; i < models.size(); i++) {
            com.fenritra.mkmy.model.Model _model = models.get(i);
            if (_model.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
                GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                globalItemAttrs.setId(_model.getEditor_detail().getItem_id());
                globalItemAttrs.setWidth_origin(Double.parseDouble(_model.getEditor_detail().getWidth()));
                globalItemAttrs.setHeight_origin(Double.parseDouble(_model.getEditor_detail().getHeight()));
                setup(globalItemAttrs);
                initAffine(_model.getEditor_detail(), globalItemAttrs);
            }
        }
        // thumbs is refilled in page order by check and the handler, so it starts empty here.
        thumbs.clear();
        makeAll();
    }

    /**
     * Shared cursor: during init setImageInfo uses it to hand out photos in order, then makeAll
     * resets it to 0 and reuses it to hand out thumbs to editor pages.
     */
    int addIndex = 0;
    boolean hasMeasured = false;

    /**
     * Builds the on-screen view tree for a model, recursively. A group with null parentItemAttrs
     * is the root: it tears down the frame's current content and defers building to the next
     * layout pass so setup can size it. Inner groups become RenderLayouts scaled by the parent's
     * ratios and are added once their background arrives; text, image, picture and editor leaves
     * become attribute objects handed to the parent RenderLayout. Exceptions are logged and that
     * branch is dropped, so a leaf reached with a null parent throws and is skipped.
     */
    public void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
                if (parentItemAttrs == null) {
                    // Each known child type is cleaned before removal; views of other types are
                    // just removed.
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
                    // Loads from the previous build are cleared so their callbacks no longer feed
                    // removed views.
                    for (SimpleTarget<Bitmap> target : targets) {
                        if (target != null) {
                            Glide.clear(target);
                        }
                    }
                    targets.clear();
                    // Only one repositioning listener is kept live; the old one is removed before
                    // it is replaced.
                    if (ogll != null) {
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
                        ogll = null;
                    }
                    // After each layout pass this re-fits the frame's first child with setup and
                    // lays it out at the computed px,py, overriding where the parent placed it. It
                    // reads attrs from the child's tag, so that child needs a BaseItemAttrs tag,
                    // which the root RenderLayout gets below.
                    ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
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
                    ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                    // The root is built in a one-shot layout listener that removes itself at its
                    // end, also when building threw.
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

                                //params
                                final RenderLayout _rl = new RenderLayout(MagnetAlbumPreview.this);
                                // The root has no x,y origin: setup alone gives its size, position
                                // and ratioW/ratioH, which every child inherits through
                                // parentItemAttrs.
                                setup(globalItemAttrs);
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                                _rl.setTag(globalItemAttrs);
                                _rl.setLayoutParams(vlp);
                                _rl.setModel(model);

                                //background
                                UIUtil.loadBitmap(MagnetAlbumPreview.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                    @Override
                                    public void onLoad(final Bitmap bitmap) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _rl.setBackgroundDrawable(new BitmapDrawable(bitmap));

                                                for (Model _mi : model.getGroup_children()) {
                                                    resolve(_mi, _rl, globalItemAttrs);
                                                }
                                                ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                                                vto2.addOnGlobalLayoutListener(ogll);

                                                //add child
                                                parentLayout.addView(_rl);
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
                    // An inner group takes its parent's ratios and its own model-unit size and
                    // origin; getWidth and getHeight are read only after convert(), which sizes
                    // the RenderLayout.
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();

                    //params
                    final RenderLayout _rl = new RenderLayout(this);
                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                    _rl.setTag(globalItemAttrs);
                    _rl.setModel(model);
                    _rl.setLayoutParams(vlp);

                    //background
                    UIUtil.loadBitmap(this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                        @Override
                        public void onLoad(final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the root branch, a null background leaves the layout
                                    // without one; the group is added to its parent before its
                                    // children are resolved into it.
                                    if (bitmap != null) {
                                        _rl.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    }
                                    parentLayout.addView(_rl);
                                    for (Model _mi : model.getGroup_children()) {
                                        resolve(_mi, _rl, globalItemAttrs);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
                // Leaves follow one pattern: parent ratios, then model-unit size and origin, then
                // convert(), then type-specific fields. The cast holds because only the group
                // branches pass a layout down, and they pass their own RenderLayout.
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
                // Mask, image path and affine are copied from the model as they stand when resolve
                // runs, after make has rewritten the affine of rendered images.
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
            } else if (model.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
                // For an editor leaf, editor_src is the rendered page JPEG that makeAll copied
                // onto the model before resolve runs.
                EditorItemAttrs editorItemAttrs = new EditorItemAttrs();
                editorItemAttrs.setType(BaseItemAttrs.TYPE_EDITOR);
                LogUtils.e("src1 = " + model.getEditor_src());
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
                ((RenderLayout) parentLayout).addView(editorItemAttrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pages being rendered, in order; index walks it and replaceModleById swaps an edited page
     * in at the same position.
     */
    List<com.fenritra.mkmy.model.Model> models = null;

    /**
     * Drives rendering one page at a time: while index is in range it hands the page to check,
     * which renders it or skips it and calls back here. Past the end, thumbs holds one path per
     * editor page in page order and the loop copies them back as editor_src; pages [editor, image,
     * editor] with thumbs [a, b] give the first editor a and the third b. Then the view tree is
     * built and the loader removed.
     */
    private void makeAll() {
        if (index < models.size()) {
            check(models.get(index));
        } else {
            LogUtils.e("全部完成");
            addIndex = 0;
            for (int i = 0; i < models.size(); i++) {
                com.fenritra.mkmy.model.Model _model = models.get(i);
                if (_model.getType().equals("editor")) {
                    _model.setEditor_src(thumbs.get(addIndex));
                    addIndex++;
                }
            }
            resolve((Model) work.getDetail_client().get(0), rl_frame, null);
            removeLoad();
        }
    }


    /**
     * Page cursor for rendering; check advances it for skipped or already-rendered pages, the
     * handler after a page JPEG is saved.
     */
    int index = 0;
    /**
     * items holds a PreviewImageItem for each page rendered here, pointing at the copy from
     * saveFileToLocal; thumbs holds one path per editor page, in page order, and later feeds
     * uploadThumbs.
     */
    List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();
    List<String> thumbs = new ArrayList<String>();

    /**
     * An editor page with an empty editor_src is rendered from the first child of its
     * editor_detail; a non-empty one is reused as the thumbnail without rendering. Non-editor
     * pages add nothing to thumbs. The skip paths call makeAll directly, so a run of skipped pages
     * deepens the call stack by two frames per page.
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

    /** 生成总图 */

    private void make(Model model) {
        // Renders one node of a page into rootBitmap and advances the walk. The first call for a
        // page finds rootCanvas null and creates a white bitmap the size of that node, the page's
        // top group, times ratio. A group draws its background once, then makes its children in
        // makeIndex order; leaves report completion through the handler, which bumps the parent's
        // makeIndex and calls make on the parent again until the top group posts itself as
        // finished.
        if (rootCanvas == null) {
            rootBitmap = Bitmap.createBitmap(
                    (int) (Integer.parseInt(model.getWidth()) * ratio),
                    (int) (Integer.parseInt(model.getHeight()) * ratio),
                    Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(
                    new RectF(
                            0,
                            0,
                            (int) (Integer.parseInt(model.getWidth()) * ratio),
                            (int) (Integer.parseInt(model.getHeight()) * ratio)),
                    paint);
        }
        // Absolute position in model units: the x,y of every ancestor except the top one, plus the
        // node's own. An image at (10,20) in a group at (100,50) in the page gives _x = 100 + 10 =
        // 110 and _y = 50 + 20 = 70; the page's own x,y is left out because the page is drawn at
        // 0,0.
        float _x = 0;
        float _y = 0;
        Model parentModel = model.getModel();
        while (true) {
            if (parentModel != null && parentModel.getModel() != null) {
                _x = _x + Float.parseFloat(parentModel.getX());
                _y = _y + Float.parseFloat(parentModel.getY());
                parentModel = parentModel.getModel();
            } else {
                break;
            }
        }
        _x = _x + Float.parseFloat(model.getX());
        _y = _y + Float.parseFloat(model.getY());
        LogUtils.e("_x = " + _x);
        LogUtils.e("_y = " + _y);
        final float px = _x;
        final float py = _y;
        // A group already marked made does not reload its background: it makes its next child or,
        // with all children done, posts itself to the handler.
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
                // Background pass for an unmade group, requested at the group's size times ratio.
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                    @Override
                    public void onLoad(Bitmap bitmap) {
                        if (bitmap != null) {
                            // The first background drawn for a page is the page's own, so it goes
                            // at the origin.
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawBitmap(bitmap, 0, 0, paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                            }
                        } else {
                            // With no bitmap the rectangle is drawn with alpha 0, and alpha goes
                            // back to 255 afterwards because the paint is shared.
                            paint.setAlpha(0);
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawRect(
                                        new RectF((int) (px * ratio),
                                                (int) (py * ratio),
                                                (int) ((px + Integer.parseInt(model.getWidth())) * ratio),
                                                (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                            }
                            paint.setAlpha(255);
                        }
                        // Marked made before recursing so later make(model) calls from the handler
                        // take the branch above; a group with no children calls make on itself and
                        // is posted as finished.
                        model.setMaked(true);
                        if (model.getMakeIndex() < model.getGroup_children().size()) {
                            Model _model = model.getGroup_children().get(model.getMakeIndex());
                            LogUtils.e("_model.getType() = " + _model.getType());
                            _model.setModel(model);
                            make(_model);
                        } else {
                            make(model);
                        }
                    }
                });
            }
        } else if (model.getType().equals("image")) {
            // Only bounds are decoded; width and height are swapped for images UIUtil.isRotate
            // flags, then scaled by ratio to size the Glide request.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);
            final int outWidth;
            final int outHeight;
            if (UIUtil.isRotate(model.getImage_src())) {
                outWidth = (int) (options.outHeight * ratio);
                outHeight = (int) (options.outWidth * ratio);
            } else {
                outWidth = (int) (options.outWidth * ratio);
                outHeight = (int) (options.outHeight * ratio);
            }
            SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight){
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
                public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());
                    // The image is drawn into its own layer bounded by the item's scaled
                    // rectangle, so the mask below cuts only this image; restoreToCount(sc)
                    // composites the layer back and runs on both the mask and the no-mask path.
                    int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);
                    Matrix matrix_orign = new Matrix();
                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);
                    // The stored affine is in screen units from initAffine; dividing its
                    // translation entries 2 and 5 by ratioW and ratioH gives model units, and that
                    // version is written back to the model. It is then moved to the item's
                    // position and its translation scaled by ratio: translation 150 with ratioW
                    // 0.75 gives 200, plus px 100 gives 300, times 0.5 gives 150.
                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
                    float[] f2 = new float[9];
                    matrix_orign.getValues(f2);
                    f2[2] = f2[2] * (float) (1.0 / model.getRatioW());
                    f2[5] = f2[5] * (float) (1.0 / model.getRatioH());
                    matrix_orign.setValues(f2);
                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());
                    model.setImage_affine(UIUtil.matrixToString(matrix_orign));
                    matrix_orign.postTranslate(px, py);
                    float[] f = new float[9];
                    matrix_orign.getValues(f);
                    // Scale entries are left alone, since the bitmap itself was requested at ratio
                    // size.
                    f[2] = f[2] * ratio;
                    f[5] = f[5] * ratio;
                    matrix_orign.setValues(f);
                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);
                    // With a mask, the mask file is fetched and drawn with DST_IN over the same
                    // rectangle, keeping the image only where the mask is opaque; the Xfermode is
                    // reset at once because the paint is shared.
                    if (!TextUtils.isEmpty(model.getImage_mask())) {
                        RequestUtil ru = new RequestUtil();
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {
                                try {
                                    SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {
                                        @Override
                                        public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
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
                                    Glide.with(MagnetAlbumPreview.this).load(file.getAbsolutePath()).asBitmap()
                                            .format(DecodeFormat.ALWAYS_ARGB_8888)
                                            .centerCrop()
                                            .into(target_mask);
                                    // Tracked so the handler clears it when the page is saved.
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
            Glide.with(this).load("file://" + model.getImage_src()).asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888)
                    .centerCrop()
                    .into(target_image);
            targets.add(target_image);
        } else if (model.getType().equals("text")) {
            LogUtils.e("make text");
            // Empty text draws nothing but still posts completion.
            if (!TextUtils.isEmpty(model.getText_text())) {
                Paint paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                paintText.setTextSize(Float.parseFloat(model.getText_size())
                        * ratio);
                // Text color, typeface and centering are fixed here, not taken from the model.
                paintText.setColor(Color.parseColor("#444444"));
                Typeface typeface = Typeface.defaultFromStyle(Typeface.NORMAL); // 字体样式
                paintText.setTypeface(typeface);
                paintText.setAntiAlias(true);
                paintText.setTextAlign(Paint.Align.CENTER);
                RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);
                final Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
                // Centers text vertically: baseline = (top + bottom - fm.bottom - fm.top) / 2. For
                // a rectangle from 0 to 100 with fm.top -30 and fm.bottom 8, the baseline is (100
                // - 8 + 30) / 2 = 61, putting the glyph box from 31 to 69 around 50.
                final float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
            }
            Object[] objs = new Object[2];
            objs[0] = model;
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = objs;
            handler.sendMessage(msg);
        } else if (model.getType().equals("picture")) {
            // The picture file is fetched, decoded at its own size and stretched into the item's
            // scaled rectangle without a paint; an empty source just posts completion.
            if (!TextUtils.isEmpty(model.getPicture_src())) {
                Paint paintText = new Paint();
                paintText.setFilterBitmap(false);
                paintText.setStyle(Paint.Style.FILL);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                final RequestUtil pictureUtil = new RequestUtil();
                pictureUtil.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(final File file) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        Glide.with(MagnetAlbumPreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                            @Override
                            public void onResourceReady(Bitmap glideBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (glideBitmap != null && rootCanvas != null) {
                                    rootCanvas.drawBitmap(glideBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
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
     * Fills image slots with the chosen photos, depth first through groups and editor details,
     * taking photos in order by addIndex, so the first slot met gets the first photo. The path
     * goes into both image_src and image_local; image_local is hashed later in checkWorkState.
     * With more slots than photos, each extra slot throws in images.get, the catch logs it, and
     * those slots keep their template values.
     */
    public void setImageInfo(Model model) {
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
     * Completion point for make. A node with a parent bumps the parent's makeIndex and calls make
     * on it, which resumes that group's child walk. A node without one is a finished page: the
     * bitmap is saved as a JPEG at quality 70 named by the current time, the canvas dropped and
     * the bitmap recycled, targets cleared, and the page recorded in items and thumbs before index
     * moves on. Posting rather than calling make directly returns to the looper between steps.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Object[] objs = (Object[]) msg.obj;
                    final Model model = (Model) objs[0];
                    Model modelFather = model.getModel();
                    if (modelFather != null) {
                        // This index is the parent's child cursor and shadows the page cursor
                        // field.
                        int index = modelFather.getMakeIndex();
                        index++;
                        modelFather.setMakeIndex(index);
                        make(modelFather);
                    } else {
                        try {
                            File sdCache = new File(Environment
                                    .getExternalStorageDirectory()
                                    .getCanonicalPath()
                                    + "/mkmy/user/cache/");
                            if (!sdCache.exists()) {
                                sdCache.mkdirs();
                            }
                            // The cache folder was removed in onCreate and is recreated here on
                            // the first page.
                            final File sdFile = new File(sdCache,
                                    System.currentTimeMillis() + ".jpg");
                            sdFile.createNewFile();
                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
                            FileOutputStream fos = new FileOutputStream(sdFile);
                            rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();
                            // rootCanvas is nulled before recycling so the next make builds a new
                            // bitmap rather than drawing on the recycled one.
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
                            // items gets the copy returned by saveFileToLocal, while thumbs gets
                            // the cache path that is later uploaded.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(model);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);
                            thumbs.add(sdFile.getAbsolutePath());
                            // Progress shows only between pages: with 4 pages, finishing index 1
                            // shows (1 + 1.0) / 4 = 50%; the last page shows nothing because
                            // makeAll removes the loader.
                            if (index + 1 < models.size()) {
                                double completePercent = (index + 1.0) / models.size();
                                int cp = (int) (100 * completePercent);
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
            }
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_titlebar_left:
                doFinish();
                break;
            case R.id.ll_titlebar_right:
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

    /*--------------------------分享流水开始--------------------------*/
    private RenderUtil renderUtil;
    /**
     * Upload events arrive as codes: 0 failure, 1 done, 2 refresh progress, 3 resume after login,
     * 4 and 5 network toasts, 6 one more file uploaded. While isPause is set every message is
     * dropped.
     */
    Handler handler_upload = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        ScApplication.getInstance().dismissDialog();
                        // Setting isPause makes late callbacks from the cancelled upload fall
                        // through here and in the pipeline, until a retry's processWork.
                        isPause = true;
                        isProcessing = false;
                        ru.cancelUpload();
                        uploadedNum = 0;
                        uploadIndex = -1;
                        // Reloads the work from the database and offers a retry dialog.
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
                        // Counts a finished file and refreshes the dialog.
                        uploadedNum++;
                        updateUploadInfos();
                        break;
                }
            }
            return false;
        }
    });

    /**
     * Entry point for uploading. Without a logged-in user it opens Login for result, and
     * onActivityResult resumes through message 3. Otherwise it marks processing, clears isPause,
     * shows the progress dialog and lets checkWorkState continue from the work's current state.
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

    int uploadTotal = 0;
    int uploadedNum = 0;
    int todo = -1;
    ScDialog dialog;
    int uploadIndex = -1;

    /**
     * Marks the cover as rendered: state 1 is saved, so a resumed upload skips rendering.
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
                    Intent intent = new Intent(MagnetAlbumPreview.this, Main.class);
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
            work = wd.queryOneById(work.getMid());
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            dialog = ScApplication.getInstance().showDialogTwoButton(this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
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
     * Reads dialog, so it relies on the progress dialog from processWork still being set; the
     * failure and pause paths null it.
     */
    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    /**
     * Resumable state machine over work.getState(), each step saved through WorkDao: 0 renders the
     * cover, 1 uploads cover and page thumbnails, 2 uploads the JSON description, 3 submits it, 5
     * reports success. Each step's callback sets the next state and calls this again; with isPause
     * set nothing runs, and states 4 and 6 do nothing here.
     */
    public void checkWorkState() {
        if (!isPause) {
            switch (work.getState()) {
                case 0:
                    LogUtils.e("当前状态 = STATE_INIT");
                    if (renderUtil == null) {
                        // The renderer is created once and reused if state 0 runs again.
                        renderUtil = new RenderUtil(this, work);
                    }
                    renderUtil.make(work.getDetail_client().get(0), new RequestUtil.OnDonelistener() {
                        @Override
                        public void onDone(File file) {
                            mCoverUrl = file.getAbsolutePath();
                            confirmWork();
                            checkWorkState();
                        }
                    }, new OnFinshListener<Integer>() {
                        @Override
                        public void onFinsh(Integer result) {
                            LogUtils.d(TAG + " -> onFinsh: " + uploadedNum);
                        }
                    });
                    break;

                case 1:
                    LogUtils.e("当前状态 = STATE_MAKED");
                    // uploadTotal counts the cover plus one per thumbnail, so 3 thumbs give 4; it
                    // is set only when zero, keeping the count if this state repeats.
                    if (uploadTotal == 0) {
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    // mCoverUrl is set by the state 0 callback in this activity instance.
                    final File coverFile = new File(mCoverUrl);
                    uploadCover(coverFile, new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {
                            // Files are referred to as length, a dash and the SHA-256 hash; a
                            // 2048-byte file becomes "2048-" followed by its hash. Thumbs and
                            // image sources use the same form.
                            Long length = coverFile.length();
                            String sha = ru.encodeSHA256(coverFile);
                            String param = length + "-" + sha;
                            LogUtils.d("PhotoWallPreview -> coverimage: " + param);
                            work.setCoverurl(param);
                            wd.updateWork(work);

                            uploadThumbs(new RequestUtil.OnFinishlistener() {
                                @Override
                                public void onFinish(Object result) {
                                    List<String> _thumbs = new ArrayList<String>();
                                    // Null thumb entries are skipped, so the stored list can be
                                    // shorter than thumbs.
                                    for (String pi : thumbs) {
                                        if (pi != null) {
                                            Long length = new File(pi).length();
                                            String sha = ru.encodeSHA256(new File(pi));
                                            String param = length + "-" + sha;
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
                    // detail is the flattened list of editor page contents from getDetail. For
                    // each page not typed cover, the first image's image_src is replaced by the
                    // length-sha of its local file, so the JSON names content rather than device
                    // paths; pages without an image are skipped.
                    List<Model> detail = getDetail(null);
                    work.setDetail(detail);
                    List<Model> models = work.getDetail();
                    for (int i = 0; i < models.size(); i++) {
                        Model model = models.get(i);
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

                    // Reached straight from a resume, the total is just the JSON file.
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    // The affine strings are rewritten into the row format before the work is
                    // serialized.
                    for (Model model: work.getDetail()) {
                        changeAffine(model);
                    }

                    // makeJson returns null on error, which uploadJson turns into failure message
                    // 0; on success the JSON's sha is stored as the work's json with state 3.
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
     * mCoverUrl is the rendered cover file path from state 0; isCover is set by confirmWork.
     */
    String mCoverUrl;
    boolean isCover = false;

    /**
     * Check, then upload if needed: a check result of "404" uploads the file, "200" finishes at
     * once. Any other check result calls neither ofl nor the failure message, so the flow stops
     * there. Upload replies are JSON whose status must be "200"; anything else, or an upload or
     * check error, sends failure message 0.
     */
    public void uploadCover(final File file, final RequestUtil.OnFinishlistener ofl) {
        LogUtils.d("PhotoWallPreview -> uploadCover: " + file.getAbsolutePath());
        ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(final String result, final String sha) {
                if (result.equals("404")) {
                    ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                        @Override
                        public void onDone(String result) {
                            LogUtils.e("Cover上传result = " + result);
                            if (JSON.parseObject(result).getString("status")
                                    .equals("200")) {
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
                    LogUtils.e("Cover已有文件" + result);
                    ofl.onFinish(result);
                }
            }

            @Override
            public void onFailure(String result, String sha) {
                LogUtils.e("Cover校验出错 = " + result);
                handler_upload.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Serializes the whole work with fastjson and copies the string in 1024-char chunks into a new
     * time-stamped file under /mkmy/user/json/. Any exception yields null; the inner IOException
     * is rethrown to the outer catch after finally closes both streams.
     */
    public File makeJson() {
        File sdFile;
        try {
            LogUtils.e("work name = " + work.getName());
            String str = JSON.toJSONString(work);
            LogUtils.e("str = " + str);
            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath()
                    + "/mkmy/user/json/");
            if (!basePath.exists()) {
                basePath.mkdirs();
            }
            sdFile = new File(basePath, System.currentTimeMillis() + ".json");
            sdFile.createNewFile();
            BufferedReader bufferedReader = null;
            BufferedWriter bufferedWriter = null;
            try {
                bufferedReader = new BufferedReader(new StringReader(str));
                bufferedWriter = new BufferedWriter(new FileWriter(sdFile));
                char[] buf = new char[1024];
                int len;
                while ((len = bufferedReader.read(buf)) != -1) {
                    bufferedWriter.write(buf, 0, len);
                }
                bufferedWriter.flush();
                bufferedReader.close();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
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
     * Flattens groups into the editor_detail of each non-group node, in tree order; nodes without
     * one add nothing. A root holding [editor A, group [editor B, text]] gives [A's detail, B's
     * detail]. Called with null it starts from work.getDetail_client().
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
     * Rewrites each image's affine as nine floats in rows, spaces within a row and "; " between
     * rows, so the identity becomes "1.0 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0 1.0". Groups recurse; other
     * types are left as they are.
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
     * Depth first; returns the first image met. Editor and other types are not searched and give
     * null.
     */
    public Model getFirstImage(Model model) {
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                Model firstImage = getFirstImage(_model);
                if (firstImage != null) {
                    return firstImage;
                }
            }
        } else if (model.getType().equals("image")) {
            return model;
        }
        return null;
    }

    /**
     * Same check-then-upload path as uploadCover, guarded by isPause on entry and again before
     * ofl, and reporting success with message 6. Here any check result other than "404" counts as
     * already present. ofl gets the sha from the check, which becomes the work's json.
     */
    public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {
        if (!isPause) {
            if (file == null) {
                handler_upload.sendEmptyMessage(0);
                return;
            }
            ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
                @Override
                public void onDone(final String result, final String sha) {
                    if (result.equals("404")) {
                        ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                            @Override
                            public void onDone(String result) {
                                LogUtils.e("上传result = " + result);
                                if (JSON.parseObject(result).getString("status")
                                        .equals("200")) {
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
                            public void onFailure(String result) {
                                Log.e("yz", "上传出错 tryCount = ");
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
                public void onFailure(String result, String sha) {
                    LogUtils.e("校验出错 = " + result);
                    handler_upload.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Runs before onResume, so a work nulled in onPause is reloaded by workId before processing
     * resumes. For submitted works the preview items are made read-only; in cart mode the right
     * title text is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (work == null) {
            work = wd.queryOneById(workId);
        }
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
     * Uploads thumbs one at a time, each success in doUploadThumbs calling this again. uploadIndex
     * starts at -1 and is bumped before use, so with two thumbs it goes 0, 1, then 2, which ends
     * the run, resets it to -1 and calls ofl with null. While paused nothing happens.
     */
    public void uploadThumbs(RequestUtil.OnFinishlistener ofl) {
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
     * Checks one thumb and uploads it on "404", or skips ahead on "200"; both successes send
     * message 6 and move to the next thumb. Other check results stop the run; errors send failure
     * message 0.
     */
    public void doUploadThumbs(final File file, final RequestUtil.OnFinishlistener ofl) {
        ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(final String result, final String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            if (JSON.parseObject(result).getString("status")
                                    .equals("200")) {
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
                } else if (result.equals("200")){
                    LogUtils.e("已有文件" + result);
                    handler_upload.sendEmptyMessage(6);
                    uploadThumbs(ofl);
                }
            }

            @Override
            public void onFailure(String result, String sha) {
                LogUtils.e("校验出错 = " + result);
                handler_upload.sendEmptyMessage(0);
            }
        });
    }

    /** 提交作品 */
    public void addWork() {
        // Submits the uploaded JSON's sha as the json parameter. A status "200" reply saves state
        // 5 and lets checkWorkState report success; another reply or a network error shows a toast
        // through message 4 and leaves the state at 3, so a later processWork submits again.
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(this, "正在提交...");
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
     * Hands the work to PreBuy as a serializable extra.
     */
    public void toShare() {
        Intent intent = new Intent(this, PreBuy.class);
        intent.putExtra("work", work);
        startActivity(intent);
    }
    /*--------------------------分享流水结束--------------------------*/

    boolean isPause = false;
    /**
     * isProcessing runs from processWork until state 5 or failure; isPause is set by onPause and
     * by failure and stops upload steps and messages until processWork clears it.
     */
    boolean isProcessing = false;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A pause in the middle of processing is resumed from the saved state; otherwise isPause
        // is simply cleared.
        if (isPause && isProcessing) {
            isPause = false;
            if (work == null) {
                work = wd.queryOneById(workId);
            }
            /** 需要恢复处理中状态 */
            processWork();
        } else {
            isPause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Leaving mid-upload cancels the transfer and TAG requests, drops the dialog and counters,
        // and nulls work so it is reloaded with the last saved state.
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
        // Deletes the page copies listed in items; the cache JPEGs stay until the next onCreate
        // removes the folder.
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

    /**
     * Swaps in the page with the same item id at the same position; with no match models stays
     * unchanged.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A returned model means a page was edited: it replaces the old page and rendering
        // restarts from page 0 with thumbs and items emptied. Pages still carrying an editor_src,
        // set by the previous makeAll, are reused by check; only those with an empty one are
        // rendered again.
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
     * isCart hides the right title text; isEdit is cleared when the screen opened on a submitted
     * work.
     */
    boolean isCart = false;
    boolean isEdit = true;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back goes through doFinish so an unfinished work can be discarded.
            case KeyEvent.KEYCODE_BACK:
                doFinish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    public void doFinish() {
        // States 1 to 4 ask before leaving: the first listener deletes the stored work and returns
        // to Main, the second just closes the dialog. From state 5, a work submitted here returns
        // to MagnetAlbumInfo; one opened already submitted, or a state 0 work, just finishes.
        if (work.getState() > 0 && work.getState() < 5) {
            ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    wd.deleteWorkByID(work.getMid());
                    Intent intent = new Intent(MagnetAlbumPreview.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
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
        } else if (work.getState() >= 5) {
            if (isEdit) {
                finish();
                // Brings back the Info screen below (it keeps its "info" extra); a new one has none.
                startActivity(new Intent(this, MagnetAlbumInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Fits a box of the origin aspect ratio into rl_frame and stores the fitted size, offset and
     * ratioW/ratioH on the attrs. The local ratio is width over height and shadows the 0.5 render
     * field. Height starts at frame height minus 20 dp on each side and drops 20 px at a time
     * until the width fits; px centers horizontally.
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        double ratio = baseItemAttrs.getWidth_origin()
                / baseItemAttrs.getHeight_origin();
        int screenRealHeight = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm1 = new DisplayMetrics();
            // The real screen height comes from Display.getRealMetrics, called by reflection; if
            // that fails the height stays 0 and the first branch is used.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm1);
            screenRealHeight = dm1.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (screenRealHeight <= 0) {
            // Fallback branch: py is just the top padding.
            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int padding = UIUtil.getInstance(this).convertDIP2PX(20);
            double py = padding;
            int height = frameHeight - padding * 2;
            int width = (int) (height * ratio);
            while (width >= frameWidth) {
                height = height - 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            // Integer division happens before the widening to double, so an odd gap loses half a
            // pixel.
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
            int padding = UIUtil.getInstance(this).convertDIP2PX(20);
            // When the visible frame reaches the real screen bottom, the navigation bar height is
            // taken off the frame height.
            if (visibleHeight == screenRealHeight) {
                int navHeight = getNavigationBarHeight();
                frameHeight = frameHeight - navHeight;
            }
            // For a 1080x1600 frame, 60 px padding and origin 1500x1000 (ratio 1.5): height 1480
            // gives width 2220, the loop stops at 700 with width 1050, then px = 15, py = (1600 -
            // 700) / 2 = 450, ratioW = 1050 / 1500 = 0.7 and ratioH = 700 / 1000 = 0.7.
            int height = frameHeight - padding * 2;
            int width = (int) (height * ratio);
            while (width >= frameWidth) {
                height = height - 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            double px = (frameWidth - width) / 2;
            // py centers in the full frame height, before the navigation bar is taken off.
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
     * Reads the system navigation_bar_height dimen, giving 0 when the resource is absent.
     */
    public int getNavigationBarHeight() {
        Resources res = getResources();
        int result = 0;
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Sets each image's affine so its photo center-crops its slot on screen. Starting from the
     * stored affine it moves the photo's center onto the slot's center, then scales about that
     * center so the shorter side fills the slot. For a 200x200 slot and a 500x300 scaled photo:
     * shift (-150, -50), then 200 / 300 scales it to 333x200, which covers the slot. Groups
     * recurse; other types are left alone.
     */
    public void initAffine(com.fenritra.mkmy.model.Model _model, BaseItemAttrs attrs) {
        if (_model.getType().equals("group")) {
            for (com.fenritra.mkmy.model.Model model_child : _model.getGroup_children()) {
                initAffine(model_child, attrs);
            }
        } else if (_model.getType().equals("image")) {
            // make divides the translation by these ratios later to get back to model units.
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
            double image_width;
            double image_height;
            LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
            // For photos UIUtil.isRotate flags, width and height are swapped before scaling.
            if (UIUtil.isRotate(_model.getImage_src())) {
                image_width = (float) (image_height_orign * attrs.getRatioH());
                image_height = (float) (image_width_orign * attrs.getRatioW());
            } else {
                image_width = (float) (image_width_orign * attrs.getRatioW());
                image_height = (float) (image_height_orign * attrs.getRatioH());
            }
            /** 两者中心的距离 */
            float image_point_w = (float) (image_width / 2);
            float image_point_h = (float) (image_height / 2);
            float dis_w = point_w - image_point_w;
            float dis_h = point_h - image_point_h;
            matrix.postTranslate(dis_w, dis_h);
            LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

            double image_min = Math.min(image_width, image_height);
            LogUtils.d("tiny image src w: " + image_width);
            LogUtils.d("tiny image src h " + image_height);
            // The narrower side is matched first; if the other side then falls short of the slot,
            // a second scale makes it fill, keeping the proportions.
            if (image_min == image_width) {
                float side = width;
                double image_ratioWH = image_width / image_height;
                float image_after_scale_w = side;
                float image_after_scale_h = (float) (side / image_ratioWH);
                float scale_w = (float) (image_after_scale_w / image_width);
                float scale_h = (float) (image_after_scale_h / image_height);
                matrix.postScale(scale_w, scale_h, point_w, point_h);
                if (image_after_scale_h < height) {
                    side = height;
                    float currentW = image_after_scale_w;
                    float currentH = image_after_scale_h;
                    image_ratioWH = currentW / currentH;
                    image_after_scale_h = side;
                    scale_w = (float) (side * image_ratioWH) / currentW;
                    scale_h = image_after_scale_h / currentH;
                    matrix.postScale(scale_w, scale_h, point_w, point_h);
                }
            } else {
                float side = height;
                double image_ratioWH = image_width / image_height;
                float image_after_scale_h = side;
                float image_after_scale_w = (float) (side * image_ratioWH);
                float scale_w = (float) (image_after_scale_w / image_width);
                float scale_h = (float) (image_after_scale_h / image_height);
                matrix.postScale(scale_w, scale_h, point_w, point_h);
                if (image_after_scale_w < width) {
                    side = width;
                    float currentW = image_after_scale_w;
                    float currentH = image_after_scale_h;
                    image_ratioWH = currentW / currentH;
                    image_after_scale_w = side;
                    image_after_scale_h = (float) (side / image_ratioWH);
                    scale_w = image_after_scale_w / currentW;
                    scale_h = image_after_scale_h / currentH;
                    matrix.postScale(scale_w, scale_h, point_w, point_h);
                }
            }

            LogUtils.e("matrixx    postScale    " + matrix.toShortString());
            _model.setImage_affine(UIUtil.matrixToString(matrix));
            LogUtils.e("设置matrix = " + matrix);
        }
    }

    /**
     * Replaces the loading fragment in fl_load with a new Load(2), allowing state loss so it also
     * works after state is saved.
     */
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the fragment last set by initLoad.
     */
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Wires both title bar buttons to onClick and finds the frame stub and the right title text.
     */
    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        vs_frame = (ViewStub) findViewById(R.id.vs_frame);
        ((TextView) findViewById(R.id.tv_title_center)).setText("预览");
        tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);
    }
}
