package com.fenritra.mkmy.view.lomocard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.LomoCardPreviewAdapter;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.ui.ScDialog.OnTriggerlistener;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.UIUtil.OnLoadlistener;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.RequestUtil.OnDonelistener;
import com.fenritra.mkmy.utils.net.RequestUtil.OnFinishlistener;
import com.fenritra.mkmy.utils.net.RequestUtil.onCheckDone;
import com.fenritra.mkmy.utils.net.RequestUtil.onUploadDone;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.Share;
import com.fenritra.mkmy.view.center.Cart;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that builds, previews, reorders and uploads one work. Page composition and upload both
 * run as callback chains on the main thread. Fields such as index, repIndex, uploadIndex and the
 * root bitmap carry each chain's position between callbacks.
 */
public class LomoCardPreview extends FragmentActivity implements OnClickListener {

    LinearLayout ll_titlebar_left;
    LinearLayout ll_titlebar_right;
    RecyclerView rv_preview_grid;
    RelativeLayout rl_titlebar;
    PopupWindow popupWindow;
    View v_preview_struct;
    ImageView iv_preview_share;
    TextView tv_titlebar_right_text;
    LomoCardPreviewAdapter lcpa;
    Load load;
    /**
     * Every Glide target created while composing the current page is added here. The handler
     * clears them all and empties the list once the page is saved, so finished requests do not
     * keep their bitmaps.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();

    ScDialog dialog;
    RequestUtil ru;
    WorkDao wd;

    /**
     * Width divided by height of the first top-level model, passed to the adapter so every grid
     * cell gets that aspect.
     */
    private double lcpaRatio;
    List<Model> models;
    /**
     * One entry per composed page, in the order pages finish. It becomes the adapter data when
     * makeAll completes, and in state 1 its thumb paths become the work's thumbs.
     */
    List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();
    /**
     * Absolute paths of the JPEGs written to the cache folder, one per composed page. These files
     * are what uploadThumbs sends, and onDestroy deletes them.
     */
    List<String> thumbs = new ArrayList<String>();
    /**
     * Collects the sha of each image that doUploadOrigins uploads or finds already present.
     * Cleared whenever an upload run is reset.
     */
    List<String> origins = new ArrayList<String>();
    List<Image> images;
    /**
     * Bitmap and canvas of the page being drawn. A null rootCanvas means the next make call starts
     * a new page.
     */
    Bitmap rootBitmap = null;
    Canvas rootCanvas = null;
    Paint paint;
    /**
     * Static, so it outlives this instance. onDestroy sets it to null, and onStart and onResume
     * reload it by workId whenever they find it null.
     */
    public static Work work;
    String workId;

    /**
     * Copies of tapped items, holding at most two. A second tap triggers the swap in checkItem and
     * clears the list.
     */
    List<PreviewImageItem> check_items = new ArrayList<PreviewImageItem>();
    /**
     * Position of the top-level model that makeAll is composing. The handler increments it after
     * each saved page.
     */
    int index = 0;
    /**
     * Scale from model coordinates to bitmap pixels. For example, a model of 800 by 600 gives a
     * 400 by 300 page bitmap, and an x offset of 30 is drawn at 15.
     */
    float ratio = 0.5f;
    /**
     * Cleared when the work opens already past state 1, because those pages come from stored
     * thumbnails rather than local composition. doFinish uses it to choose whether to reopen
     * LomoCardList.
     */
    boolean isEdit = true;

    /**
     * uploadTotal and uploadedNum are the progress dialog's maximum and current value. uploadIndex
     * is the cursor into the list being uploaded, where -1 means no file has started yet.
     */
    int uploadTotal = 0;
    int uploadedNum = 0;
    int uploadIndex = -1;
    /**
     * Action run by resetUploadInfos after a successful upload: 0 shows a saved toast, 1 adds to
     * cart, 2 goes to Main, 3 opens Share, and 4 opens PreBuy. A value of -1 means nothing is
     * pending.
     */
    int todo = -1;
    String TAG = "LomoCardPreview";
    /**
     * Set by onPause while processing. The upload steps and handler_upload check it and stop, so
     * no callback continues the chain or opens a dialog while the screen is paused.
     */
    boolean isPause = false;
    /**
     * True from processWork until state 5 is reached or the user gives up. It blocks the title-bar
     * action from starting a second run, and onResume uses it to restart an interrupted one.
     */
    boolean isProcessing = false;
    boolean isCart = false;
    boolean isMineWork = false;
    /**
     * Next position in images to hand to an image slot. It is shared across all pages, so slots
     * are filled in page order.
     */
    int addIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deskcalendarpreview);
        PushAgent.getInstance(this).onAppStart();

        // Composition and upload can take a while, so the screen stays on for as long as this
        // activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ru = new RequestUtil();
        wd = new WorkDao(this);

        try {
            // Empties the folder that receives the page JPEGs before composing, so files left by
            // earlier runs do not build up. A failure is only printed, and the screen goes on.
            File album_cache = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
            ru.deleteFolderSafely(album_cache);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isCart hides the right title text in onStart. Either flag blocks toMake from opening the
        // editor.
        isCart = getIntent().getBooleanExtra("isCart", false);
        isMineWork = getIntent().getBooleanExtra("isMineWork", false);
        images = ScApplication.getInstance().getChooseImages();

        // With a workId the work is read from WorkDao. Otherwise it arrives serialized in the
        // intent, and its mid becomes workId so later reloads can find it.
        workId = getIntent().getStringExtra("workId");
        if (!TextUtils.isEmpty(workId)) {
            work = wd.queryOneById(workId);
        } else {
            work = (Work) getIntent().getSerializableExtra("work");
            workId = work.getMid();
        }

        initView();
        initLoad();

        // The adapter starts with one empty placeholder per top-level model, so the grid shows the
        // page count before any page is drawn.
        models = work.getDetail();
        List<PreviewImageItem> temp_items = new ArrayList<PreviewImageItem>();
        for (int i = 0; i < models.size(); i++) {
            PreviewImageItem item = new PreviewImageItem();
            temp_items.add(item);
        }

        // Width and height are stored as strings. For example, "1200" and "800" give 1.5. A
        // non-numeric value throws here.
        lcpaRatio = Double.parseDouble(models.get(0).getWidth()) / Double.parseDouble(models.get(0).getHeight());

        GridLayoutManager manager = new GridLayoutManager(this, 1);
        rv_preview_grid.setLayoutManager(manager);
        lcpa = new LomoCardPreviewAdapter(this, rv_preview_grid, temp_items, lcpaRatio);
        rv_preview_grid.setAdapter(lcpa);

        // Below state 2 the thumbnails have not been uploaded, so pages are composed locally. From
        // state 2 onward the stored thumbnail list is shown read-only.
        if (work.getState() < 2) {
            paint = new Paint();
            // One paint is shared by every draw in the composition chain. Any code that changes
            // its alpha or xfermode must set it back afterwards.
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            // With no chosen images, the stored work is reloaded and its own thumbs_local and
            // detail are used again. If that lookup fails, the screen closes before drawing
            // anything.
            if (images == null || images.size() == 0) {
                WorkDao wd = new WorkDao(this);
                work = wd.queryOneById(work.getMid());
                if (work == null) {
                    LogUtils.e("还原作品出错!");
                    finish();
                    return;
                }
                images = work.getThumbs_local();
                models = work.getDetail();
            } else {
                // Assigns the chosen images to every image slot depth-first, then stores the work
                // so the assignment survives a restart.
                for (int i = 0; i < models.size(); i++) {
                    Model _model = models.get(i);
                    setImageInfo(_model);
                }
                work.setThumbs_local(images);
                WorkDao wd = new WorkDao(this);
                wd.updateWork(work);
                LogUtils.e("保存作品 = " + JSON.toJSONString(work));
            }

            // Starts the asynchronous chain at page index 0. The chain ends in makeAll's
            // completion branch.
            makeAll(models);
        } else {
            isEdit = false;

            // Local list that hides the field of the same name, so the field thumbs stays empty in
            // this branch.
            List<String> thumbs = work.getThumbs();
            for (String thumb : thumbs) {
                PreviewImageItem item = new PreviewImageItem();
                item.setThumb(thumb);
                item.setEdit(false);
                items.add(item);
            }
            lcpa.setData(items);
            lcpa.notifyDataSetChanged();
            removeLoad();
            // initView disables the button. It becomes clickable only once the page data is shown,
            // so no action can start on half-built pages.
            ll_titlebar_right.setClickable(true);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onDestroy of an earlier instance may have nulled the static work, so it is read again by
        // id.
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // From state 5 onward the submitted pages can no longer be reordered, so every item loses
        // edit mode.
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
     * Shows the loading fragment in fl_load. commitAllowingStateLoss lets the commit go through
     * even after the activity state has been saved.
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
     * Composes pages one at a time. It is called once from onCreate and again by the handler after
     * each page is saved. When index reaches the model count, the collected items replace the
     * placeholders and the loading view is removed.
     */
    private void makeAll(List<Model> models) {
        if (index < models.size()) {
            make(models.get(index));
        } else {
            LogUtils.e("全部完成");
            lcpa.setData(items);
            lcpa.notifyDataSetChanged();
            removeLoad();
            ll_titlebar_right.setClickable(true);
        }
    }

    /**
     * Recursive drawing step. A group draws its background once, then draws its children one per
     * visit, with makeIndex telling which child is next. The handler advances makeIndex and calls
     * make again after each child posts completion. An image loads, draws and posts completion
     * itself. The finished top-level model posts with no parent, and that makes the handler save
     * the page.
     */
    private void make(Model model) {
        // The canvas is sized from whichever model opens the page, so the top-level model must be
        // the first one passed. For example, "800" and "600" at ratio 0.5 give a 400 by 300 bitmap
        // filled white.
        if (rootCanvas == null) {
            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }

        if (model.getType().equals("group")) {
            // isMaked means the background is already drawn, so this visit comes from the handler
            // after a child finished.
            if (model.isMaked()) {
                if (model.getMakeIndex() < model.getGroup_children().size()) {
                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                    _model.setModel(model);
                    make(_model);
                } else {
                    LogUtils.e("完成一个");

                    // The handler reads only objs[0], the finished model.
                    Object[] objs = {model, model.getBitmap()};
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = objs;
                    handler.sendMessage(msg);
                }
            } else {
                // Loads the group background at the group's scaled size. The callback then works
                // out the group's page position and starts its first child.
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new OnLoadlistener() {

                    @Override
                    public void onLoad(Bitmap bitmap) {
                        // Absolute position is this model's x and y plus those of every ancestor,
                        // linked by setModel before each recursion. For example, a parent at x 10
                        // and a child at x 20 give 30, drawn at 15.
                        float px = 0;
                        float py = 0;
                        Model modelParent = model.getModel();
                        while (modelParent != null) {
                            px = px + Float.parseFloat(modelParent.getX());
                            py = py + Float.parseFloat(modelParent.getY());
                            modelParent = modelParent.getModel();
                        }

                        px = px + Float.parseFloat(model.getX());
                        py = py + Float.parseFloat(model.getY());
                        if (bitmap != null) {
                            rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                        } else {
                            // A missing background is filled with a fully transparent rect, which
                            // under normal blending leaves the area as it was. Alpha is reset to
                            // 255 because the paint is shared.
                            paint.setAlpha(0);
                            rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((Integer.parseInt(model.getWidth()) + px) * ratio), (int) ((Integer.parseInt(model.getHeight()) + py) * ratio)), paint);
                            paint.setAlpha(255);
                        }
                        // Marked before recursing, so that when a child's completion returns here
                        // through the handler, the visit takes the isMaked branch and does not
                        // redraw the background.
                        model.setMaked(true);

                        if (model.getMakeIndex() < model.getGroup_children().size()) {
                            Model _model = model.getGroup_children().get(model.getMakeIndex());
                            _model.setModel(model);
                            make(_model);
                        } else {
                            // A group with no children goes straight back into make. Since the
                            // group is now marked, that call posts its completion.
                            make(model);
                        }
                    }
                });
            }
        } else if (model.getType().equals("image")) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled 设为 false 避免缩放，只读取图片尺寸
            options.inScaled = false;
            // Only the file header is read, filling outWidth and outHeight without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);

            int outWidth;
            int outHeight;
            boolean isRotate = UIUtil.isRotate(model.getImage_src());
            // When UIUtil.isRotate reports rotation, width and height are swapped so the requested
            // size matches how the photo is shown. For example, a 4000 by 3000 file becomes a 1500
            // by 2000 target at ratio 0.5.
            if (isRotate) {
                outWidth = (int) (options.outHeight * ratio);
                outHeight = (int) (options.outWidth * ratio);
            } else {
                outWidth = (int) (options.outWidth * ratio);
                outHeight = (int) (options.outHeight * ratio);
            }

            SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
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
                    float px = 0;
                    float py = 0;
                    Model modelParent = model.getModel();
                    while (modelParent != null) {
                        px = px + Float.parseFloat(modelParent.getX());
                        py = py + Float.parseFloat(modelParent.getY());
                        modelParent = modelParent.getModel();
                    }

                    px = px + Float.parseFloat(model.getX());
                    py = py + Float.parseFloat(model.getY());

                    // The layer covers only this slot, so the DST_IN mask below trims just this
                    // image. restoreToCount(sc) composites the layer onto the page. In the mask
                    // case this happens inside the later mask callback, so the layer stays open
                    // until then.
                    int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((Integer.parseInt(model.getWidth()) + px) * ratio), (int) ((Integer.parseInt(model.getHeight()) + py) * ratio), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    Matrix matrix_orign = new Matrix();
                    // When a page edited in MakeLomoCard is being redrawn, its stored affine is
                    // used. The page offset is added, and then only the translation is multiplied
                    // by ratio. For example, a stored x translation of 40 with px 30 becomes 70,
                    // drawn at 35.
                    if (repIndex != -1) {
                        String affine = model.getImage_affine();
                        LogUtils.e("原始affine = " + affine);
                        matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
                        // Stored before the page offset is added, so the saved affine stays
                        // relative to the slot.
                        model.setImage_affine(UIUtil.matrixToString(matrix_orign));
                        matrix_orign.postTranslate(px, py);

                        float[] f = new float[9];
                        matrix_orign.getValues(f);
                        f[Matrix.MTRANS_X] = f[Matrix.MTRANS_X] * ratio;
                        f[Matrix.MTRANS_Y] = f[Matrix.MTRANS_Y] * ratio;
                        matrix_orign.setValues(f);

                    } else {
                        // On first composition the image is scaled uniformly to the slot width.
                        // For example, a 200-wide slot at ratio 0.5 is 100 px, so a 300 px bitmap
                        // gets ra of about 0.333. That scale alone is stored as the affine.
                        float ra = (Float.parseFloat(model.getWidth()) * ratio) / imageBitmap.getWidth();
                        matrix_orign.postScale(ra, ra);
                        model.setRatioW(ra);
                        model.setRatioH(ra);
                        model.setImage_affine(UIUtil.matrixToString(matrix_orign));
                        // The offset is added in bitmap pixels after the affine is stored, so the
                        // saved value never includes the page position.
                        matrix_orign.postTranslate(px * ratio, py * ratio);
                    }
                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

                    // With a mask, the mask file is fetched with the work's fatherzip and loaded
                    // at slot size, and completion is posted only after it is drawn. Without a
                    // mask, the layer is restored and completion is posted at once.
                    if (!TextUtils.isEmpty(model.getImage_mask())) {
                        RequestUtil ru = new RequestUtil();
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new OnDonelistener() {

                            @Override
                            public void onDone(File file) {
                                try {
                                    SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {

                                        @Override
                                        public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> glideAnimation) {

                                            float px = 0;
                                            float py = 0;
                                            Model modelParent = model.getModel();
                                            while (modelParent != null) {
                                                px = px + Float.parseFloat(modelParent.getX());
                                                py = py + Float.parseFloat(modelParent.getY());
                                                modelParent = modelParent.getModel();
                                            }

                                            px = px + Float.parseFloat(model.getX());
                                            py = py + Float.parseFloat(model.getY());

                                            // DST_IN keeps image pixels only where the mask is
                                            // opaque. The xfermode is removed right after the draw
                                            // because the paint is shared by later draws.
                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                            rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((Integer.parseInt(model.getWidth()) + px) * ratio), (int) (Integer.parseInt(model.getHeight()) + py) * ratio), paint);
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
                                    Glide.with(LomoCardPreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(target_mask);
                                    // Recorded so the handler can clear it once the page is saved.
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
            Glide.with(LomoCardPreview.this).load("file://" + model.getImage_src()).asBitmap().centerCrop().into(target_image);
            targets.add(target_image);
        }
    }

    /**
     * Walks the model tree depth-first and gives each image slot the path of images at addIndex,
     * setting both image_src and image_local. If there are fewer images than slots, the exception
     * is caught and logged, and the rest of that subtree keeps its old paths. Extra images are
     * left unused.
     */
    public void setImageInfo(Model model) {
        try {
            if (model.getType().equals("group")) {
                List<Model> group_children = model.getGroup_children();
                for (Model _model : group_children) {
                    setImageInfo(_model);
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
     * Created on the main thread, so every completion posted from a load callback is handled there
     * one at a time. Message 0 with a parent moves that group to its next child. Without a parent,
     * the page is finished and is saved.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Object[] objs = (Object[]) msg.obj;
                    Model model = (Model) objs[0];

                    Model modelFather = model.getModel();
                    if (modelFather != null) {
                        // Local index is the parent's child cursor. It is not the field index used
                        // for pages.
                        int index = modelFather.getMakeIndex();
                        modelFather.setMakeIndex(++index);
                        make(modelFather);
                    } else {
                        try {
                            File album_cache = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
                            if (!album_cache.exists()) {
                                album_cache.mkdirs();
                            }
                            // The JPEG is named by the current time in milliseconds inside the
                            // cache folder.
                            File sdFile = new File(album_cache, System.currentTimeMillis() + ".jpg");
                            sdFile.createNewFile();

                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = " + Environment.getRootDirectory());

                            FileOutputStream fos = new FileOutputStream(sdFile);
                            // Written as JPEG at quality 70. The canvas is nulled so the next make
                            // call starts a fresh page. The bitmap is recycled only after the
                            // compress call has used it.
                            rootBitmap.compress(CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();
                            rootCanvas = null;
                            rootBitmap.recycle();
                            for (SimpleTarget<Bitmap> target : targets) {
                                if (target != null) {
                                    Glide.clear(target);
                                }
                            }
                            targets.clear();
                            LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
                            RequestUtil ru = new RequestUtil();
                            // The copy returned by saveFileToLocal is what the grid shows. The
                            // cache path goes into thumbs for uploading.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            // A redraw after editing replaces the entries at repIndex in models,
                            // the adapter item, thumbs and images. It then returns without
                            // advancing index, so no further page is composed.
                            if (repIndex != -1) {
                                models.remove(repIndex);
                                models.add(repIndex, model);
                                List<PreviewImageItem> data = lcpa.getData();
                                PreviewImageItem previewImageItem = data.get(repIndex);
                                previewImageItem.setThumb(newPath);
                                lcpa.notifyDataSetChanged();

                                thumbs.remove(repIndex);
                                thumbs.add(repIndex, sdFile.getAbsolutePath());
                                work.setThumbs(thumbs);

                                Image image = images.get(repIndex);
                                image.setPath(sdFile.getAbsolutePath());
                                work.setThumbs_local(images);

                                repIndex = -1;
                                break;
                            }
                            thumbs.add(sdFile.getAbsolutePath());
                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(model);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);

                            // 更新加载进度
                            if ((index + 1) < models.size()) {
                                double completePercent = ((index + 1.0) / models.size());
                                int cp = (int) (completePercent * 100);
                                load.showNum(cp);
                            }
                            index++;
                            makeAll(models);
                        } catch (Exception e) {
                            e.printStackTrace();
                            repIndex = -1;
                            removeLoad();
                            ScApplication.getInstance().showToast("生成预览失败");
                        }
                    }

                    break;
            }
            return false;
        }
    });

    private void initView() {
        rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        ll_titlebar_right.setClickable(false);
        rv_preview_grid = (RecyclerView) findViewById(R.id.rv_preview_grid);
        v_preview_struct = findViewById(R.id.v_preview_struct);
        iv_preview_share = (ImageView) findViewById(R.id.iv_preview_share);
        iv_preview_share.setOnClickListener(this);
        tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back goes through doFinish so an unfinished work can prompt, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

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
            case R.id.iv_preview_share:
                if (work.getState() < 6) {
                    todo = 3;
                    processWork();
                } else {
                    Intent intent = new Intent(this, Share.class);
                    intent.putExtra("shareId", work.getJson());
                    intent.putExtra("shareType", work.getType());
                    startActivity(intent);
                }
                break;
            case R.id.tv_popup_save:
                popupWindow.dismiss();
                if (work.getState() < 6) {
                    todo = 0;
                    processWork();
                } else {
                    ScApplication.getInstance().showToast("无需保存");
                }
                break;
            case R.id.tv_popup_buy:
                popupWindow.dismiss();
                if (work.getState() < 6) {
                    todo = 1;
                    processWork();
                } else {
                    addCart();
                }
                break;
            case R.id.tv_popup_home:
                popupWindow.dismiss();
                if (work.getState() < 6) {
                    dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new OnTriggerlistener() {

                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            dialog = null;
                            WorkDao wd = new WorkDao(LomoCardPreview.this);
                            wd.deleteWorkByID(work.getMid());

                            Intent intent = new Intent(LomoCardPreview.this, Main.class);
                            // CLEAR_TOP together with SINGLE_TOP brings back the existing Main
                            // instance and closes the activities above it, rather than starting a
                            // new Main.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }, new OnTriggerlistener() {

                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            dialog = null;
                            todo = 2;
                            processWork();
                        }
                    });
                    dialog.setCancelText("是");
                    dialog.setConfirmText("保存");
                } else {
                    Intent intent = new Intent(this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
        }
    }

    public void doFinish() {
        if (work.getState() > 0 && work.getState() < 5) {
            dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new OnTriggerlistener() {

                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    wd.deleteWorkByID(work.getMid());
                    startActivity(new Intent(LomoCardPreview.this, LomoCardList.class));
                    finish();
                }
            }, new OnTriggerlistener() {

                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    todo = 0;
                    processWork();
                }
            });
            dialog.setCancelText("是");
            dialog.setConfirmText("取消");
        } else if (work.getState() >= 5) {
            if (isEdit) {
                finish();
                startActivity(new Intent(this, LomoCardList.class));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Needs a logged-in user. Without one, Login opens for a result, and a successful login comes
     * back as message 3, which calls this again. With a user, any open dialog is replaced by the
     * progress dialog and the state machine starts.
     */
    public void processWork() {
        User user = ScApplication.getInstance().getUser_2();
        if (user != null) {
            isProcessing = true;
            ScApplication.getInstance().dismissDialog();
            dialog = ScApplication.getInstance().showDialogNum(this, "正在上传...");
            checkWorkState();
        } else {
            Intent intent = new Intent(this, Login.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and MakeLomoCard both use request code 0, so results are told apart by their
        // extras: isSuccess for login, and model for an edited page.
        if (data != null) {
            String isSuccess = data.getStringExtra("isSuccess");
            if (!TextUtils.isEmpty(isSuccess) && isSuccess.equals("true")) {
                handler_upload.sendEmptyMessage(3);
            }

            Model model = (Model) data.getSerializableExtra("model");
            if (model != null) {
                replaceModleById(model);
            }
        }
    }

    /**
     * Index of the top-level page being redrawn after an edit, or -1 during normal composition.
     * make and the handler take their replacement branches only while it is set.
     */
    private int repIndex = -1;

    /**
     * Finds the first top-level model with the same item_id and redraws only that page from the
     * returned model. An unknown id is ignored.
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
            repIndex = index;
            make(newModel);
        }
    }

    /**
     * The popup is built once and reused. Its three entries route back to onClick by their ids. It
     * is 135 dip wide and drops down under v_preview_struct.
     */
    private void showPopup() {
        if (popupWindow == null) {
            LinearLayout popup = (LinearLayout) View.inflate(this, R.layout.popup, null);

            popupWindow = new PopupWindow(popup, UIUtil.getInstance(this).convertDIP2PX(135), ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            TextView tv_popup_save = (TextView) popup.findViewById(R.id.tv_popup_save);
            tv_popup_save.setOnClickListener(this);
            TextView tv_popup_buy = (TextView) popup.findViewById(R.id.tv_popup_buy);
            tv_popup_buy.setOnClickListener(this);
            TextView tv_popup_home = (TextView) popup.findViewById(R.id.tv_popup_home);
            tv_popup_home.setOnClickListener(this);
        }

        popupWindow.showAsDropDown(v_preview_struct);
    }

    public void toShare() {
        Intent intent = new Intent(this, PreBuy.class);
        intent.putExtra("work", work);
        startActivity(intent);
    }

    /**
     * Sends a single cart entry: pid is the work's json id from state 2, with quantity "1", fold
     * id "9" and the page count taken from thumbs. A status of "200" opens Cart. Any other status
     * shows a failure dialog, and a network error offers to call this method again.
     */
    public void addCart() {
        List<CartItem> carts = new ArrayList<CartItem>();
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("size = " + work.getThumbs().size());
        HashMap<String, String> params = new HashMap<String, String>();
        CartItem ci = new CartItem();
        ci.setPid(work.getJson());
        ci.setNum("1");
        ci.setFoldid("9");
        ci.setPage(String.valueOf(work.getThumbs().size()));
        carts.add(ci);
        String json = JSON.toJSONString(carts);
        LogUtils.e("json = " + json);
        params.put("cart", json);

        ru.cartChange(TAG, params, new Listener<String>() {

            @Override
            public void onResponse(String response) {
                ScApplication.getInstance().dismissDialog();
                LogUtils.e("添加订单response = " + response);
                JSONObject obj = JSON.parseObject(response);
                if (obj.getString("status").equals("200")) {
                    Intent intent = new Intent(LomoCardPreview.this, Cart.class);
                    startActivity(intent);
                } else {
                    dialog = ScApplication.getInstance().showDialogOneButton(LomoCardPreview.this, "提交订单失败，请稍后重试", new OnTriggerlistener() {

                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            dialog = null;
                        }
                    });
                }
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                ScApplication.getInstance().dismissDialog();
                dialog = ScApplication.getInstance().showDialogTwoButton(LomoCardPreview.this, "由于您的网络原因提交失败", 2, new OnTriggerlistener() {

                    @Override
                    public void onTrigger() {
                        ScApplication.getInstance().dismissDialog();
                        dialog = null;
                    }
                }, new OnTriggerlistener() {

                    @Override
                    public void onTrigger() {
                        ScApplication.getInstance().dismissDialog();
                        dialog = null;
                        addCart();
                    }
                });
                dialog.setCancelText("放弃");
                dialog.setConfirmText("重新提交");
            }
        });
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
                case 1:
                    todo = -1;
                    addCart();
                    break;
                case 2:
                    todo = -1;
                    Intent intent1 = new Intent(this, Main.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent1);
                    break;
                case 3:
                    todo = -1;
                    Intent intent = new Intent(this, Share.class);
                    intent.putExtra("shareId", work.getJson());
                    intent.putExtra("shareType", work.getType());
                    startActivity(intent);
                    break;
                case 4:
                    todo = -1;
                    toShare();
                    break;
            }
        } else {
            work = wd.queryOneById(workId);
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            dialog = ScApplication.getInstance().showDialogTwoButton(this, "由于您的网络原因上传中断", 2, new OnTriggerlistener() {

                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    isProcessing = false;
                }
            }, new OnTriggerlistener() {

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
     * Sets the progress dialog's maximum and position from the counters. It needs dialog to be the
     * progress dialog opened by processWork.
     */
    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    /**
     * Turns upload results into UI steps on the main thread: 0 cancels and fails, 1 succeeds, 2
     * refreshes progress, 3 restarts after login, 4 and 5 offer to retry submit or check, and 6
     * counts one finished file. Every message is dropped while paused.
     */
    Handler handler_upload = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        ru.cancelUpload();
                        resetUploadInfos(false);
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
                        ScApplication.getInstance().dismissDialog();
                        dialog = ScApplication.getInstance().showDialogTwoButton(LomoCardPreview.this, "由于您的网络原因提交失败", 2, new OnTriggerlistener() {

                            @Override
                            public void onTrigger() {
                                ScApplication.getInstance().dismissDialog();
                                dialog = null;
                                isProcessing = false;
                            }
                        }, new OnTriggerlistener() {

                            @Override
                            public void onTrigger() {
                                ScApplication.getInstance().dismissDialog();
                                dialog = null;
                                addWork();
                            }
                        });
                        dialog.setCancelText("放弃");
                        dialog.setConfirmText("重新提交");
                        break;
                    case 5:
                        ScApplication.getInstance().dismissDialog();
                        dialog = ScApplication.getInstance().showDialogTwoButton(LomoCardPreview.this, "由于您的网络原因校验失败", 2, new OnTriggerlistener() {

                            @Override
                            public void onTrigger() {
                                ScApplication.getInstance().dismissDialog();
                                dialog = null;
                                isProcessing = false;
                            }
                        }, new OnTriggerlistener() {

                            @Override
                            public void onTrigger() {
                                ScApplication.getInstance().dismissDialog();
                                dialog = null;
                                checkWork();
                            }
                        });
                        dialog.setCancelText("放弃");
                        dialog.setConfirmText("重新校验");
                        break;
                    case 6:
                        uploadedNum++;
                        updateUploadInfos();
                        break;
                }
            }
            return false;
        }
    });

    /**
     * State machine, with one case per stored state. Each step stores the new state and then calls
     * this method again, so an interrupted run continues from the last stored step. Steps 1 and 2
     * upload asynchronously and re-enter from their callbacks. States 4 and 6 only log.
     */
    public void checkWorkState() {
        if (!isPause) {
            switch (work.getState()) {
                case 0:
                    LogUtils.e("当前状态 = STATE_INIT");
                    // State 0 is set to 1 and stored synchronously, then this method runs again
                    // straight away.
                    confirmWork();
                    checkWorkState();
                    break;
                case 1:
                    LogUtils.e("当前状态 = STATE_MAKED");
                    if (uploadTotal == 0) {
                        // One slot per page thumbnail plus one for the JSON uploaded in state 2.
                        // For example, 3 pages give 4. It is computed only when the counter is 0,
                        // which is the case at the start of every run.
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    uploadThumbs(new OnFinishlistener() {

                        @Override
                        public void onFinish(Object result) {
                            // The stored thumbs are rebuilt from the adapter items in their
                            // current order, and the first one becomes the cover.
                            List<String> _thumbs = new ArrayList<String>();
                            for (PreviewImageItem pi : items) {
                                if (pi != null) {
                                    _thumbs.add(pi.getThumb());
                                }
                            }

                            work.setThumbs(_thumbs);
                            work.setCoverurl(_thumbs.get(0));
                            work.setState(2);
                            wd.updateWork(work);
                            checkWorkState();
                        }
                    });
                    break;
                case 2:
                    LogUtils.e("当前状态 = STATE_THUMBED");
                    List<Model> models = work.getDetail();
                    // Each page's first image slot has image_src replaced by the local file's
                    // length and SHA-256 joined with a dash. For example, a 204800-byte file
                    // becomes 204800-<hex>.
                    for (int i = 0; i < models.size(); i++) {
                        Model model = models.get(i);
                        Model imageModel = getFirstImage(model);
                        File file = new File(imageModel.getImage_local());
                        long length = file.length();
                        String sha = ru.encodeSHA256(file);
                        String param = String.valueOf(length) + "-" + sha;
                        imageModel.setImage_src(param);
                    }

                    // A run that resumes directly at state 2 has only the JSON file left to count.
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    List<Model> models_1 = work.getDetail();
                    for (Model model : models_1) {
                        changeAffine(model);
                    }

                    File jsonFile = makeJson();
                    // If the JSON could not be written, message 0 ends the run as a failed upload.
                    if (jsonFile == null) {
                        handler_upload.sendEmptyMessage(0);
                        break;
                    }
                    uploadJson(jsonFile, new OnFinishlistener() {

                        @Override
                        public void onFinish(Object result) {
                            // The sha passed on by uploadJson becomes the work's json id, which
                            // later requests send as "json".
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
                case 4:
                    LogUtils.e("当前状态 = STATE_ORIGINED");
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
     * Sends the json id and fatherzip for checking. Status "200" stores state 6, which only logs.
     * Any other reply or a network error posts message 5, whose retry comes back here.
     */
    public void checkWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(this, "正在校验...");
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());
        RequestUtil ru = new RequestUtil();
        ru.checkWork(TAG, params, new Listener<String>() {

            @Override
            public void onResponse(String response) {
                LogUtils.e("校验作品response = " + response);
                JSONObject obj = JSON.parseObject(response);
                if (obj.getString("status").equals("200")) {
                    LogUtils.e("校验作品成功！");
                    work.setState(6);
                    wd.updateWork(work);
                    checkWorkState();
                } else {
                    LogUtils.e("校验作品错误！");
                    handler_upload.sendEmptyMessage(5);
                }
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtils.e("校验作品失败！");
                handler_upload.sendEmptyMessage(5);
            }
        });
    }

    /**
     * Submits the uploaded work by its json id and fatherzip. Status "200" stores state 5, and the
     * next checkWorkState call reports success. Any other reply or a network error posts message 4
     * to offer a retry.
     */
    public void addWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(this, "正在提交...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());
        RequestUtil ru = new RequestUtil();
        ru.addWork(TAG, params, new Listener<String>() {

            @Override
            public void onResponse(String response) {
                LogUtils.e("提交作品response = " + response);
                JSONObject obj = JSON.parseObject(response);
                if (obj.getString("status").equals("200")) {
                    LogUtils.e("提交作品成功！");
                    work.setState(5);
                    wd.updateWork(work);
                    checkWorkState();
                } else {
                    LogUtils.e("提交作品错误！");
                    handler_upload.sendEmptyMessage(4);
                }
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtils.e("提交作品失败！");
                handler_upload.sendEmptyMessage(4);
            }
        });
    }

    /**
     * Returns the first image leaf in depth-first order, or null when the tree holds no image.
     */
    public Model getFirstImage(Model model) {
        if (model.getType().equals("group")) {
            List<Model> group_children = model.getGroup_children();
            for (Model _model : group_children) {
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
     * Uploads the first image of each page in turn, using the same uploadIndex cursor as
     * uploadThumbs. When the cursor passes the end, it resets to -1 and the listener is told once.
     */
    public void uploadOrigins(final OnFinishlistener ofl) {
        if (!isPause) {
            uploadIndex++;
            List<Model> models = work.getDetail();
            if (uploadIndex < models.size()) {
                Model model = models.get(uploadIndex);
                Model imageModel = getFirstImage(model);
                File file = new File(imageModel.getImage_src());
                doUploadOrigins(file, ofl);
            } else {
                uploadIndex = -1;
                if (ofl != null) {
                    ofl.onFinish(null);
                }
            }
        }
    }

    public void doUploadOrigins(final File file, final OnFinishlistener ofl) {
        // The server check comes first. "404" uploads the file, and "200" means it is already
        // present. In both cases the sha is kept in origins, message 6 counts the file and the
        // next one starts. Failures post message 0.
        ru.checkFile(TAG, file, new onCheckDone() {

            @Override
            public void onDone(String result, String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    ru.uploadFile(file, sha, new onUploadDone() {

                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            JSONObject obj = JSON.parseObject(result);
                            if (obj.getString("status").equals("200")) {
                                LogUtils.e("上传成功" + result);
                                origins.add(sha);
                                handler_upload.sendEmptyMessage(6);
                                uploadOrigins(ofl);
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
                } else if (result.equals("200")) {
                    LogUtils.e("已有文件" + result);
                    origins.add(sha);
                    handler_upload.sendEmptyMessage(6);
                    uploadOrigins(ofl);
                }
            }

            @Override
            public void onFailure(String result, String sha) {
                LogUtils.e("校验出错 = " + result);
                handler_upload.sendEmptyMessage(0);
            }
        });
    }

    public void confirmWork() {
        work.setState(1);
        wd.updateWork(work);
    }

    /**
     * Rewrites a slot's nine affine values as three rows. For example, 1,0,5,0,1,6,0,0,1 becomes
     * "1.0 0.0 5.0; 0.0 1.0 6.0; 0.0 0.0 1.0". Groups are walked recursively.
     */
    public void changeAffine(Model model) {
        if (model.getType().equals("group")) {
            List<Model> group_children = model.getGroup_children();
            for (Model _model : group_children) {
                changeAffine(_model);
            }
        } else if (model.getType().equals("image")) {
            String affine = "";
            float[] matrix = UIUtil.stringToFloat(model.getImage_affine());
            for (int i = 0; i < matrix.length; i++) {
                float f = matrix[i];
                affine += f;
                if (i != 2 && i != 5) {
                    if (i != 8) {
                        affine += " ";
                    }
                } else {
                    affine += "; ";
                }
            }
            model.setImage_affine(affine);
            LogUtils.e("修改affine = " + affine);
        }
    }

    /**
     * Serializes the whole work with fastjson into a time-named file under the json folder. Any
     * failure, including the rethrown IOException, is caught by the outer handler and returns
     * null.
     */
    public File makeJson() {
        File sdFile = null;

        try {
            String str = JSON.toJSONString(work);

            File album_cache = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");
            if (!album_cache.exists()) {
                album_cache.mkdirs();
            }

            sdFile = new File(album_cache, System.currentTimeMillis() + ".json");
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
                // Closing a stream that is already closed has no effect, so these closes only
                // matter when the copy stopped early.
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

    public void uploadJson(final File file, final OnFinishlistener ofl) {
        if (!isPause) {
            // Only a "404" from the check leads to an upload. Any other result is treated as the
            // file being present. The sha reaches the listener either way, except when the screen
            // paused while the request was running.
            ru.checkFile(TAG, file, new onCheckDone() {

                @Override
                public void onDone(String result, String sha) {
                    if (result.equals("404")) {
                        ru.uploadFile(file, sha, new onUploadDone() {

                            @Override
                            public void onDone(String result) {
                                LogUtils.e("上传result = " + result);
                                JSONObject obj = JSON.parseObject(result);
                                if (obj.getString("status").equals("200")) {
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
     * Uploads thumbs in order through uploadIndex. For example, with 3 thumbs, indices 0 to 2
     * upload, and the call at 3 resets the cursor to -1 and reports completion.
     */
    public void uploadThumbs(final OnFinishlistener ofl) {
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

    public void doUploadThumbs(final File file, final OnFinishlistener ofl) {
        // Same check-then-upload flow as doUploadOrigins, but nothing is recorded except the
        // progress message 6 before the next thumb starts.
        ru.checkFile(TAG, file, new onCheckDone() {

            @Override
            public void onDone(String result, String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    ru.uploadFile(file, sha, new onUploadDone() {

                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            JSONObject obj = JSON.parseObject(result);
                            if (obj.getString("status").equals("200")) {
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
                } else if (result.equals("200")) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops uploads, deletes both the cache JPEGs and their saved copies, cancels the requests
        // tagged with TAG, and clears the static work.
        ru.cancelUpload();
        RequestUtil ru = new RequestUtil();
        if (thumbs != null && thumbs.size() != 0) {
            for (String path : thumbs) {
                ru.deleteFileSafely(new File(path));
            }
        }
        if (items != null && items.size() != 0) {
            for (PreviewImageItem pi : items) {
                if(pi!=null){
                    ru.deleteFileSafely(new File(pi.getThumb()));
                }
            }
        }
        RequestUtil.cancel(TAG);
        work = null;
    }

    /**
     * Ignored unless the item is in edit mode. The first tap stores a copy and marks the matching
     * adapter entry as checked. The second tap finds both stored items in the adapter by equals,
     * swaps their model and thumb, unchecks them and clears the selection.
     */
    public void checkItem(PreviewImageItem item) {
        if (item.isEdit()) {
            PreviewImageItem newItem = new PreviewImageItem();
            newItem.setModel(item.getModel());
            newItem.setThumb(item.getThumb());
            newItem.setCheck(item.isCheck());
            check_items.add(newItem);
            if (check_items.size() == 1) {
                List<PreviewImageItem> items = lcpa.getData();
                int i = 0;
                for (PreviewImageItem _item : items) {
                    if (_item != null && _item.equals(item)) {
                        _item.setCheck(true);
                        break;
                    }
                    i++;
                }
                lcpa.setData(items);
                lcpa.notifyItemChanged(i);
            } else if (check_items.size() == 2) {
                List<PreviewImageItem> items = lcpa.getData();
                int i = 0;
                PreviewImageItem AItem = null;
                PreviewImageItem BItem = null;

                for (PreviewImageItem _item : items) {
                    if (_item != null && _item.equals(check_items.get(0))) {
                        AItem = _item;
                        break;
                    }
                    i++;
                }

                int j = 0;
                for (PreviewImageItem _item : items) {
                    if (_item != null && _item.equals(check_items.get(1))) {
                        BItem = _item;
                        break;
                    }
                    j++;
                }

                AItem.setModel(check_items.get(1).getModel());
                AItem.setThumb(check_items.get(1).getThumb());
                AItem.setCheck(false);

                BItem.setModel(check_items.get(0).getModel());
                BItem.setThumb(check_items.get(0).getThumb());
                BItem.setCheck(false);

                lcpa.setData(items);
                lcpa.notifyItemChanged(i);
                lcpa.notifyItemChanged(j);
                check_items.clear();
            }
        }
    }

    /**
     * Opens the editor for one page unless the screen came from the user's works or the cart. The
     * edited model returns through onActivityResult.
     */
    public void toMake(int position) {
        if (!isMineWork && !isCart) {
            Intent intent = new Intent(this, MakeLomoCard.class);
            intent.putExtra("model", models.get(position));
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A run in progress is cancelled and its counters are reset. isPause stops any callback
        // still in flight. isProcessing stays true so that onResume restarts the run.
        if (isProcessing) {
            LogUtils.e("isProcessing = " + isProcessing);
            ru.cancelUpload();
            isPause = true;
            ScApplication.getInstance().dismissDialog();
            dialog = null;
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // Only a run interrupted by onPause is restarted, and it resumes from the state stored
        // last.
        if (isPause && isProcessing) {
            isPause = false;
            processWork();
        } else {
            isPause = false;
        }
        MobclickAgent.onResume(this);
    }
}
