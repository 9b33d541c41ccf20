package com.fenritra.mkmy.view.magazine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.PhotoBookPreviewImageAdapter;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class MagazinePreview extends FragmentActivity implements OnClickListener {

    /**
     * Also passed as the request tag to RequestUtil, so RequestUtil.cancel(TAG) in onPause and
     * onDestroy targets the requests this screen tagged.
     */
    private static final String TAG = "MagazinePreview";
    RelativeLayout rl_titlebar;
    LinearLayout ll_titlebar_left;
    TextView tv_titlebar_right_text;
    LinearLayout ll_titlebar_right;
    ImageView iv_preview_share;
    View v_preview_struct;
    RecyclerView rv_preview_grid;
    Load load;
    /**
     * The work being previewed. Its state, from 0 up to 6, chooses between rendering pages locally
     * and showing stored thumbnails, and drives checkWorkState. onPause sets it to null when it
     * was loaded by id, and onStart or onResume reload it.
     */
    public Work work;
    /**
     * Top-level models of the work's detail, one per page; index walks this list during rendering.
     */
    List<Model> models;
    String workId;
    RequestUtil ru;
    Paint paint;
    WorkDao wd;
    /**
     * Glide targets started for the page being drawn; they are cleared once the page is saved, so
     * the next page begins with an empty list.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<>();
    /**
     * Finished pages in render order. makeAll inserts a null header at position 0 when rendering
     * ends, and the non-null entries later become the work's thumbnail list in their current grid
     * order.
     */
    List<PreviewImageItem> items = new ArrayList<>();
    /**
     * Paths of the JPEG files written to the cache directory, one per rendered page; uploadThumbs
     * sends them in this order.
     */
    List<String> thumbs = new ArrayList<>();
    /**
     * SHA values collected by doUploadOrigins; cleared on upload failure and on pause.
     */
    List<String> origins = new ArrayList<>();
    /**
     * Bitmap and canvas of the page under construction. A null canvas tells make to allocate a new
     * page on its next call; handler nulls it after the page has been written out.
     */
    Bitmap rootBitmap = null;
    Canvas rootCanvas = null;
    /**
     * Copies of the tapped pages; the second entry triggers the swap in checkItem and the list is
     * then cleared.
     */
    List<PreviewImageItem> check_items = new ArrayList<>();
    PopupWindow popupWindow;
    /**
     * Position in models of the page being rendered; handler advances it after each saved page.
     */
    int index = 0;
    PhotoBookPreviewImageAdapter pia;
    /**
     * Render scale for every coordinate, size and text size. A 1200 by 1600 page, for example, is
     * drawn on a 600 by 800 bitmap.
     */
    float ratio = 0.5f;
    /**
     * While true, the next group background is drawn at the page origin instead of at its computed
     * offset; handler sets it back to true for each new page.
     */
    boolean isSkipFirstGroupPosition = true;
    /**
     * Cleared when the screen opens on a work already in state 5 or more, where nothing was
     * rendered here; doFinish then just finishes without returning to MagazineInfo.
     */
    boolean isEdit = true;
    /**
     * Progress dialog maximum and current value. A total of 0 means the current pass has not
     * computed it yet; case 6 of handler_upload raises uploadedNum.
     */
    int uploadTotal = 0;
    int uploadedNum = 0;
    /**
     * Cursor into thumbs or into the top-level models during an upload; it starts at -1 and is
     * incremented before each use, so the first file is index 0.
     */
    int uploadIndex = -1;
    /**
     * Action run once the work is submitted: 0 shows a saved toast, 1 adds to the cart, 2 returns
     * to Main, 3 opens Share, 4 opens PreBuy; -1 means nothing pending.
     */
    int todo = -1;
    /**
     * Set only by onPause while a pass runs; while true, handler_upload ignores messages and the
     * upload methods return without advancing.
     */
    boolean isPause = false;
    /**
     * True from processWork until the work reaches state 5 or the user gives up in a failure
     * dialog; it keeps the right title button from starting a second pass.
     */
    boolean isProcessing = false;
    /**
     * Read from the intent; when set, onStart hides the right title text.
     */
    boolean isCart = false;

    ScDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobookpreview);
        PushAgent.getInstance(this).onAppStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ru = new RequestUtil();
        wd = new WorkDao(this);
        try {
            // Removes the JPEG files left in the cache directory by an earlier run before new ones
            // are written there; a failure is only logged and rendering goes on.
            ru.deleteFileSafely(new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        isCart = getIntent().getBooleanExtra("isCart",false);
        workId = getIntent().getStringExtra("workId");
        // A work id in the intent takes precedence and is loaded from the database; otherwise the
        // serialized work passed in the intent is used.
        if(!TextUtils.isEmpty(workId)){
            work = wd.queryOneById(workId);
        }else {
            work = (Work) getIntent().getSerializableExtra("work");
        }
        initView();
        initLoad();
        String work_string = JSON.toJSONString(work);
        LogUtils.e("work_string2 = " + work_string);
        models = work.getDetail();
        // One empty placeholder per page plus a null header at position 0, so the grid lays out
        // its final number of cells before any page has been rendered.
        List<PreviewImageItem> temp_items = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            PreviewImageItem item = new PreviewImageItem();
            temp_items.add(item);
        }
        temp_items.add(0, null);
        // This local shadows the render scale field: it is the width-to-height ratio of the first
        // page, for example 600 by 800 gives 0.75, and only the adapter uses it.
        double ratio = Double.parseDouble(models.get(0).getWidth()) / Double.parseDouble(models.get(0).getHeight());
        final GridLayoutManager manager = new GridLayoutManager(this, 2);
        rv_preview_grid.setLayoutManager(manager);
        pia = new PhotoBookPreviewImageAdapter(this, rv_preview_grid, temp_items, ratio);
        // The header position takes both columns of the grid; every other cell takes one.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return pia.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
        rv_preview_grid.setAdapter(pia);
        // Works not yet submitted are rendered here. The shared paint fills white for the page
        // background and draws bitmaps without filtering.
        if (work.getState() < 5) {
            paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            makeAll(models);
        } else {
            // A submitted work shows its stored thumbnails, marked non-editable so checkItem
            // ignores them, and the title button is enabled at once because nothing is rendered.
            isEdit = false;
            for (String thumb : work.getThumbs()) {
                PreviewImageItem item = new PreviewImageItem();
                item.setThumb(thumb);
                item.setEdit(false);
                items.add(item);
            }
            items.add(0, null);
            pia.setData(items);
            pia.notifyDataSetChanged();
            removeLoad();
            ll_titlebar_right.setClickable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // work is null here when onPause dropped it during a pass; it is reloaded from the saved
        // record.
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // Once the work has been submitted, including during this session, every rendered page is
        // locked against swapping.
        if (work.getState() >= 5) {
            for (PreviewImageItem item : items) {
                if (item != null) {
                    item.setEdit(false);
                }
            }
            pia.notifyDataSetChanged();
        }
        if(isCart) {
            tv_titlebar_right_text.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("CommitTransaction")
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        // commitAllowingStateLoss lets the loader be attached or removed even after the activity
        // state has been saved, where a plain commit would throw.
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    @SuppressLint("CommitTransaction")
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Detaches the loader added by initLoad; called when rendering ends or fails.
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * With index inside the list, renders the first child of the current top-level model; handler
     * treats a finished model without a parent link as the end of the page. Past the last page it
     * publishes the items behind a null header, removes the loader and enables the title button.
     */
    private void makeAll(List<Model> models) {
        if (index < models.size()) {
            make(models.get(index).getGroup_children().get(0));
        } else {
            LogUtils.e("全部完成");
            items.add(0, null);
            pia.setData(items);
            pia.notifyDataSetChanged();
            removeLoad();
            ll_titlebar_right.setClickable(true);
        }
    }

    /**
     * Created with the activity on the main thread, so each completion is handled there one at a
     * time and all drawing on rootCanvas takes place on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @SuppressLint("NewApi")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 一个模型绘制完成
                case 0:
                    // Only the first element is read here; the second is filled only when a group
                    // reports its own completion.
                    Object[] objs = (Object[]) msg.obj;
                    Model model = (Model) objs[0];
                    // When a parent link exists, the parent's child cursor moves on and make runs
                    // on the parent again. For a group with three children, finishing child 2 sets
                    // makeIndex to 3, which equals the size, so the group then reports itself.
                    Model modelFather = model.getModel();
                    if (modelFather != null) {
                        // This local shadows the page index field; it holds the parent's child
                        // cursor.
                        int index = modelFather.getMakeIndex();
                        index = index + 1;
                        modelFather.setMakeIndex(index);
                        make(modelFather);
                    } else {
                        try {
                            // The finished page is encoded as a JPEG at quality 70 into the cache
                            // directory, named by the current time in milliseconds.
                            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
                            if (!basePath.exists()) {
                                basePath.mkdirs();
                            }
                            File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
                            sdFile.createNewFile();
                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
                            FileOutputStream fos = new FileOutputStream(sdFile);
                            rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();
                            // The bitmap is recycled only after compress has written it; nulling
                            // the canvas makes the next make call allocate a new page.
                            rootCanvas = null;
                            rootBitmap.recycle();
                            // Releases the loads made for this page so their bitmaps are not held
                            // while later pages are drawn.
                            for (SimpleTarget<Bitmap> target : targets) {
                                if (target != null) {
                                    Glide.clear(target);
                                }
                            }
                            targets.clear();
                            LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
                            isSkipFirstGroupPosition = true;
                            RequestUtil ru = new RequestUtil();
                            // The returned path is what the grid shows and what later becomes the
                            // work's thumbnail list, while the cache path goes into thumbs for
                            // uploading.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            thumbs.add(sdFile.getAbsolutePath());
                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(model);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);
                            // Percentage of pages done, truncated: after index 2 of 8 pages it is
                            // 3 / 8 = 0.375, shown as 37. The last page shows nothing because the
                            // loader is removed right after.
                            if (index + 1 < models.size()) {
                                double completePercent = (double) (index + 1) / (double) models.size();
                                int cp = (int) (completePercent * 100);
                                load.showNum(cp);
                            }
                            index++;
                            makeAll(models);
                        } catch (Exception e) {
                            e.printStackTrace();
                            removeLoad();
                            ScApplication.getInstance().showToast("生成预览失败");
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Draws one model onto the current page and, once its drawing is done, which is often
     * asynchronous, either descends into a group's next child or posts message 0 to handler. A
     * group keeps its progress in the model itself: maked records that its background is drawn and
     * makeIndex names the next child, so handler calls make on the same group again after each
     * child finishes.
     */
    private void make(final Model model) {
        // The first model of a page sizes the bitmap by its own width and height times ratio and
        // fills it white.
        if (rootCanvas == null) {
            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }
        // Absolute position: the offsets of every ancestor except the outermost are added, then
        // the model's own. A child at (10, 20) in a group at (100, 50) inside the page group gives
        // (110, 70), drawn at (55, 35). The outermost is skipped because its background goes at
        // the page origin.
        float _x = 0;
        float _y = 0;
        Model parentModel = model.getModel();
        while (parentModel != null) {
            if (parentModel.getModel() != null) {
                _x += Float.parseFloat(parentModel.getX());
                _y += Float.parseFloat(parentModel.getY());
            }
            parentModel = parentModel.getModel();
        }
        _x += Float.parseFloat(model.getX());
        _y += Float.parseFloat(model.getY());
        LogUtils.e("_x = " + _x);
        LogUtils.e("_y = " + _y);
        final float px = _x;
        final float py = _y;
        if (model.getType().equals("group")) {
            // Second and later visits to a group only move through its children; the background is
            // never drawn twice.
            if (model.isMaked()) {
                if (model.getMakeIndex() < model.getGroup_children().size()) {
                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                    _model.setModel(model);
                    make(_model);
                } else {
                    // All children are done, so the group reports its own completion to handler.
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
                // First visit: the background is loaded at the group's scaled size using the
                // work's fatherzip, drawn, and then the group is marked and its first child
                // started. A group without children calls make on itself again, which takes the
                // branch above and reports completion.
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new OnLoadlistener() {
                    @Override
                    public void onLoad(Bitmap bitmap) {
                        if (bitmap != null) {
                            // The page's first group background is placed at the origin whatever
                            // its offsets say.
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawBitmap(bitmap, 0, 0, paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                            }
                        } else {
                            // Without a background only a fully transparent rectangle is drawn;
                            // alpha is put back to 255 afterwards because this paint is shared by
                            // all drawing on the page.
                            paint.setAlpha(0);
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                            }
                            paint.setAlpha(255);
                        }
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
            // A bounds-only decode reads the file's dimensions without loading pixels. When
            // UIUtil.isRotate reports the file as rotated, width and height are swapped; a 4000 by
            // 3000 file reported as rotated yields a 1500 by 2000 request.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);
            int outWidth;
            int outHeight;
            if (UIUtil.isRotate(model.getImage_src())) {
                outWidth = (int) (options.outHeight * ratio);
                outHeight = (int) (options.outWidth * ratio);
            } else {
                outWidth = (int) (options.outWidth * ratio);
                outHeight = (int) (options.outHeight * ratio);
            }
            // A missing or unreadable file has no bounds; the original size lets the load run and
            // report its failure.
            if (outWidth <= 0 || outHeight <= 0) {
                outWidth = Target.SIZE_ORIGINAL;
                outHeight = Target.SIZE_ORIGINAL;
            }

            // Glide centre-crops the image to exactly the requested size before handing it to this
            // target.
            SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
                @Override
                public void onResourceReady(final Bitmap imageBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());
                    // A layer the size of the model's rectangle isolates the image and any mask;
                    // restoreToCount with sc composites the result onto the page.
                    final int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);
                    Matrix matrix_orign = new Matrix();
                    // The affine string becomes a 3 by 3 matrix whose translation entries, indices
                    // 2 and 5, are divided by the model's ratioW and ratioH; a translation of 300
                    // with ratioW 2 becomes 150. The result is written back into the model, where
                    // changeAffine and makeJson later read it.
                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);
                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
                    float[] f2 = new float[9];
                    matrix_orign.getValues(f2);
                    f2[2] *= 1.0 / model.getRatioW();
                    f2[5] *= 1.0 / model.getRatioH();
                    matrix_orign.setValues(f2);
                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());
                    model.setImage_affine(UIUtil.matrixToString(matrix_orign));

                    // The model's position is added and only the translation is scaled by ratio,
                    // since the bitmap was already requested at ratio size: 150 plus a px of 110
                    // gives 260, drawn at 130.
                    matrix_orign.postTranslate(px ,py);
                    float[] f = new float[9];
                    matrix_orign.getValues(f);
                    f[2] *= ratio;
                    f[5] *= ratio;
                    matrix_orign.setValues(f);
                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

                    // The mask file is fetched through getFile, decoded at the model's scaled size
                    // and drawn with DST_IN, which keeps the image's pixels only where the mask is
                    // opaque. The xfermode is cleared before any other drawing, then the layer is
                    // restored and completion reported.
                    if (!TextUtils.isEmpty(model.getImage_mask())) {
                        RequestUtil ru = new RequestUtil();
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new OnDonelistener() {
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
                                    Glide.with(MagazinePreview.this).load(file.getAbsolutePath()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_mask);
                                    targets.add(target_mask);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
                    } else {
                        // Without a mask the layer is composited at once and the model reports
                        // completion.
                        rootCanvas.restoreToCount(sc);
                        Object[] objs = new Object[2];
                        objs[0] = model;
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    Object[] objs = new Object[2];
                    objs[0] = model;
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = objs;
                    handler.sendMessage(msg);
                }
            };
            // The file path gets a file scheme for Glide; ARGB_8888 decoding keeps the alpha
            // channel.
            Glide.with(this).load("file://" + model.getImage_src()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_image);
            targets.add(target_image);
        } else if (model.getType().equals("text")) {
            LogUtils.e("make text");
            // Text is drawn synchronously in dark grey, centred horizontally in the model's
            // rectangle; an empty text draws nothing but still reports completion.
            if (!TextUtils.isEmpty(model.getText_text())) {
                Paint paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                paintText.setColor(Color.parseColor("#444444"));
                paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paintText.setAntiAlias(true);
                paintText.setTextAlign(Paint.Align.CENTER);
                RectF targetRect = new RectF(px * ratio, py * ratio, (Float.parseFloat(model.getWidth()) + px) * ratio,
                        (Float.parseFloat(model.getHeight()) + py) * ratio);
                Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
                // The baseline centres the font's box vertically. For a rectangle from 100 to 140
                // with font top -20 and bottom 5 it is (240 + 20 - 5) / 2 = 127.5, so the glyphs
                // span 107.5 to 132.5 around the centre 120.
                float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
            }
            // Posting instead of calling back directly means handler processes the completion on a
            // later pass of the main loop.
            Object[] objs = new Object[2];
            objs[0] = model;
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = objs;
            handler.sendMessage(msg);
        } else if (model.getType().equals("picture")) {
            LogUtils.e("11111make picture");
            LogUtils.e("11111make picturesrc" + model.getPicture_src());
            // A picture is fetched through getFile, loaded at the file's full decoded size and
            // stretched into the model's scaled rectangle with no paint; an empty source reports
            // completion straight away.
            if (!TextUtils.isEmpty(model.getPicture_src())) {
                Paint paintText = new Paint();
                paintText.setFilterBitmap(false);
                paintText.setStyle(Paint.Style.FILL);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                RequestUtil ru = new RequestUtil();
                ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        Glide.with(MagazinePreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The canvas may already be gone when the load arrives; completion
                                // is reported either way.
                                if (bitmap != null && rootCanvas != null) {
                                    rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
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

    //初始化控件
    private void initView() {
        // The right title button starts unclickable and is enabled only once every page is
        // rendered or the stored thumbnails are shown.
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

    //按键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and routed to doFinish, which may ask before leaving.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    //控件监听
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
                    }else {
                        toShare();
                    }
                }
                break;
            case R.id.iv_preview_share:
                if (work.getState() < 6) {
                    todo = 3;
                    processWork();
                } else {
                    Intent intent1 = new Intent(this, Share.class);
                    intent1.putExtra("shareId", work.getJson());
                    intent1.putExtra("shareType", work.getType());
                    startActivity(intent1);
                }
                break;
            case R.id.tv_popup_save:
                // The popup is dismissed before the chosen action runs.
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
                            WorkDao wd = new WorkDao(MagazinePreview.this);
                            wd.deleteWorkByID(work.getMid());
                            Intent intent = new Intent(MagazinePreview.this,
                                    Main.class);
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
                    Intent intent2 = new Intent(this, Main.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity whose result carries isSuccess equal to "true", such as Login,
        // restarts processing through message 3, now that a user may be signed in.
        if (data != null) {
            String isSuccess = data.getStringExtra("isSuccess");
            if (!TextUtils.isEmpty(isSuccess) && isSuccess.equals("true")) {
                handler_upload.sendEmptyMessage(3);
            }
        }
    }

    private void showPopup() {
        // The popup is inflated once and reused; its three entries route to onClick.
        if (popupWindow == null) {
            LinearLayout popup = (LinearLayout) View.inflate(this, R.layout.popup,
                    null);
            popupWindow = new PopupWindow(popup, UIUtil.getInstance(this).convertDIP2PX(135),
                    LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            TextView tv_popup_save = (TextView) popup
                    .findViewById(R.id.tv_popup_save);
            tv_popup_save.setOnClickListener(this);
            TextView tv_popup_buy = (TextView) popup
                    .findViewById(R.id.tv_popup_buy);
            tv_popup_buy.setOnClickListener(this);
            TextView tv_popup_home = (TextView) popup
                    .findViewById(R.id.tv_popup_home);
            tv_popup_home.setOnClickListener(this);
        }
        popupWindow.showAsDropDown(v_preview_struct);
    }

    public void toShare() {
        // PreBuy receives the whole serializable work object.
        Intent intent = new Intent(this, PreBuy.class);
        intent.putExtra("work", work);
        startActivity(intent);
    }

    public void addCart() {
        // Builds a single cart entry: pid is the work's json value, which the JSON upload stored,
        // with quantity 1, and the page count is the number of thumbnails, one less when the work
        // has a name model; 21 thumbnails with a name model give "20".
        List<CartItem> carts = new ArrayList<>();
        HashMap<String, String> params = new HashMap<>();
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("size = " + work.getThumbs().size());
        CartItem ci = new CartItem();
        ci.setPid(work.getJson());
        ci.setNum("1");
        ci.setFoldid("10");
        int size = work.getThumbs().size();
        if (!TextUtils.isEmpty(work.getNamemodel())) {
            size--;
        }
        ci.setPage(String.valueOf(size));
        carts.add(ci);
        String json = JSON.toJSONString(carts);
        LogUtils.e("json = " + json);
        params.put("cart", json);
        ru.cartChange(TAG, params, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                ScApplication.getInstance().dismissDialog();
                LogUtils.e("添加订单response = " + response);
                // Only a status of "200" opens the cart; any other status shows a one-button
                // failure dialog.
                if (JSON.parseObject(response).getString("status").equals("200")) {
                    Intent intent = new Intent(MagazinePreview.this, Cart.class);
                    startActivity(intent);
                } else {
                    dialog = ScApplication.getInstance().showDialogOneButton(MagazinePreview.this, "提交订单失败，请稍后重试", new OnTriggerlistener() {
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
                // A network error offers a retry that calls addCart again with a freshly built
                // entry.
                dialog = ScApplication.getInstance().showDialogTwoButton(MagazinePreview.this, "由于您的网络原因提交失败", 2, new OnTriggerlistener() {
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

    public void doFinish() {
        if (work.getState() > 0 && work.getState() < 5) {
            dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    wd.deleteWorkByID(work.getMid());
                    startActivity(new Intent(MagazinePreview.this, MagazineInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
            }, new OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    todo = 0;
                    processWork();
                }
            });
            dialog.setCancelText("是");
            dialog.setConfirmText("保存");
        } else if (work.getState() >= 5) {
            if (isEdit) {
                finish();
                startActivity(new Intent(MagazinePreview.this, MagazineInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    public void processWork() {
        // Without a signed-in user, Login is opened for a result and onActivityResult restarts
        // this method. Otherwise any open dialog is replaced by the numeric progress dialog and
        // the state machine runs from the saved state.
        User user = ScApplication.getInstance().getUser_2();
        if (user != null) {
            isProcessing = true;
            ScApplication.getInstance().dismissDialog();
            dialog = ScApplication.getInstance().showDialogNum(this, "正在上传...");
            checkWorkState();
        } else {
            startActivityForResult(new Intent(this, Login.class), 0);
        }
    }

    // 0上传出错 1上传完成 2刷新进度 3开始处理 4提交失败 5校验失败 6上传数加一
    @SuppressLint("NewApi")
    Handler handler_upload = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // While paused, a late callback from a cancelled request cannot move the pass forward
            // or open a dialog.
            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        // Upload failure: in-flight transfers are cancelled before the retry
                        // dialog is shown.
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
                        // Submission failed: giving up clears isProcessing, while retrying calls
                        // addWork directly, since the work is still in state 3.
                        ScApplication.getInstance().dismissDialog();
                        dialog = ScApplication.getInstance().showDialogTwoButton(
                                MagazinePreview.this, "由于您的网络原因提交失败", 2, new OnTriggerlistener() {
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
                        // Check failed: giving up clears isProcessing, while retrying runs
                        // checkWork again.
                        ScApplication.getInstance().dismissDialog();
                        dialog = ScApplication.getInstance().showDialogTwoButton(
                                MagazinePreview.this, "由于您的网络原因校验失败", 2, new OnTriggerlistener() {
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
                    Intent intent = new Intent(MagazinePreview.this,
                            Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case 4:
                    todo = -1;
                    toShare();
                    break;
                case 3:
                    todo = -1;
                    Intent intent1 = new Intent(
                            MagazinePreview.this, Share.class);
                    intent1.putExtra("shareId", work.getJson());
                    intent1.putExtra("shareType",
                            work.getType());
                    startActivity(intent1);
                    break;
            }
        } else {
            // On failure the work is reloaded from the database, dropping in-memory changes not
            // yet saved, and the counters are reset so the retry recomputes the total and uploads
            // from the first file again.
            if (!TextUtils.isEmpty(workId)) {
                work = wd.queryOneById(workId);
            }
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            dialog = ScApplication.getInstance().showDialogTwoButton(this, "由于您的网络原因上传中断", 2,
                    new OnTriggerlistener() {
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

    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        // Relies on dialog being the numeric progress dialog opened by processWork.
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    public void checkWorkState() {
        if (!isPause) {
            // Each case does one step, saves the new state and calls this method again, so the
            // pass runs through to state 5 unless a failure or a pause stops it.
            switch (work.getState()) {
                case 0:
                    LogUtils.e("当前状态 = STATE_INIT");
                    // State 0 is persisted as 1 and the recursive call continues with the
                    // thumbnail upload.
                    confirmWork();
                    checkWorkState();
                    break;
                case 1:
                    LogUtils.e("当前状态 = STATE_MAKED");
                    // The total is the page count plus one for the JSON uploaded in state 2; 12
                    // pages give 13. It is computed only when the pass has no total yet.
                    if (uploadTotal == 0) {
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }
                    // The thumbnails go up one at a time; files already on the server are only
                    // counted.
                    uploadThumbs(new OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {
                            // After the upload, the thumbnail list is rebuilt from the grid items
                            // in their current order, skipping the header. The cover is the second
                            // entry when the work has a name model, otherwise the first.
                            List<String> _thumbs = new ArrayList<>();
                            for (PreviewImageItem pi : items) {
                                if (pi != null) {
                                    _thumbs.add(pi.getThumb());
                                }
                            }
                            work.setThumbs(_thumbs);
                            if (!TextUtils.isEmpty(work.getNamemodel())) {
                                work.setCoverurl(_thumbs.get(1));
                            } else {
                                work.setCoverurl(_thumbs.get(0));
                            }
                            work.setState(2);
                            wd.updateWork(work);
                            checkWorkState();
                        }
                    });
                    break;
                case 2:
                    LogUtils.e("当前状态 = STATE_THUMBED");
                    // Image sources are rewritten to size and hash values and affine strings to
                    // row form before the JSON is written and uploaded. The returned SHA is stored
                    // as the work's json value.
                    List<Model> models = work.getDetail();
                    for (int i = 0; i < models.size(); i++) {
                        changeImageSrc(models.get(i));
                    }
                    // A total of 1 is set only when the pass starts at this state; otherwise the
                    // count from state 1 already includes the JSON.
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }
                    for (Model model : work.getDetail()) {
                        changeAffine(model);
                    }
                    uploadJson(makeJson(),
                            new OnFinishlistener() {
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
                // States 4 and 6 only log; the pass stops there with isProcessing still set and
                // the progress dialog open.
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
     * A null argument means the whole work. Groups recurse and cover models are left alone. An
     * image's source becomes its local file's length and SHA-256 joined by a dash, so a
     * 204800-byte file gives 204800, a dash, and then the hash.
     */
    private void changeImageSrc(Model model) {
        if (model == null) {
            List<Model> models = work.getDetail();
            for (int i = 0; i < models.size(); i++) {
                changeImageSrc(models.get(i));
            }
        } else if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
            List<Model> group_children = model.getGroup_children();
            for (int i = 0; i < group_children.size(); i++) {
                changeImageSrc(group_children.get(i));
            }
        } else if (model.getModeltype() != null && model.getModeltype().equals("cover")) {

        } else {
            if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
                File file = new File(model.getImage_local());
                long length = file.length();
                String sha = ru.encodeSHA256(file);
                String param = String.valueOf(length) + "-" + sha;
                model.setImage_src(param);
            }
        }
    }

    /**
     * Asks the server to check the submitted work; status "200" saves state 6 and continues, while
     * any other status or a network error shows the check failure dialog through message 5.
     */
    public void checkWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(this, "正在校验...");
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
        HashMap<String, String> params = new HashMap<>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());
        RequestUtil ru = new RequestUtil();
        ru.checkWork(TAG, params, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("校验作品response = " + response);
                if (JSON.parseObject(response).getString("status").equals("200")) {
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

    public void addWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(this, "正在提交...");
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
        HashMap<String, String> params = new HashMap<>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());
        RequestUtil ru = new RequestUtil();
        ru.addWork(TAG, params, new Listener<String>() {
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
     * Depth-first search for the first image model, following child order; returns null when the
     * subtree has none.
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
     * Uploads, for each top-level model in turn, the file named by its first image's source, then
     * resets the cursor and calls ofl. While paused it returns without advancing.
     */
    public void uploadOrigins(final OnFinishlistener ofl) {
        if (!isPause) {
            uploadIndex++;
            List<Model> models = work.getDetail();
            if (uploadIndex < models.size()) {
                Model model = models.get(uploadIndex);
                Model imageModel = getFirstImage(model);
                final File file = new File(imageModel.getImage_src());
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
        // The server check answers "404" when the file is absent, and it is then uploaded; "200"
        // means it is already present and is only counted. Either way the SHA is recorded and the
        // next model follows.
        ru.checkFile(TAG, file, new onCheckDone() {
            @Override
            public void onDone(String result, final String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    ru.uploadFile(file, sha, new onUploadDone() {

                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            if (JSON.parseObject(result).getString("status").equals("200")) {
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
        // Marks the work as confirmed and saves it before any upload starts.
        work.setState(1);
        wd.updateWork(work);
    }

    /**
     * Rewrites each image's affine as three rows split by semicolons; the identity matrix becomes
     * "1.0 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0 1.0". Groups recurse and other types are untouched.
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
                if (i == 2 || i == 5) {
                    affine += "; ";
                } else if (i != 8) {
                    affine += " ";
                }
            }
            model.setImage_affine(affine);
            LogUtils.e("修改affine = " + affine);
        }
    }

    /**
     * Depth-first search for the first text model; returns null when the subtree has none.
     */
    public Model getFirstText(Model model) {
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                Model firstText = getFirstText(_model);
                if (firstText != null) {
                    return firstText;
                }
            }
        } else if (model.getType().equals("text")) {
            return model;
        }
        return null;
    }

    /**
     * For a work with a name model, the name is first taken from the first text of the first page.
     * The whole work is then serialized and written to a time-stamped file in the json directory.
     * Any failure returns null.
     */
    public File makeJson() {
        try {
            // 获取JSON的修改后的字符串
            if (!TextUtils.isEmpty(work.getNamemodel())) {
                Model textModel = getFirstText(work.getDetail().get(0));
                work.setName(textModel.getText_text());
            }
            LogUtils.e("work name = " + work.getName());
            for (Model model : work.getDetail())
                LogUtils.e("model = " + model.getItem_id());
            String str = JSON.toJSONString(work);
            LogUtils.e("str = " + str);

            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");
            if (!basePath.exists()) {
                basePath.mkdirs();
            }
            File sdFile = new File(basePath, System.currentTimeMillis() + ".json");
            sdFile.createNewFile();
            // The string is copied to the file in chunks of 1024 characters.
            BufferedReader readerStr = null;
            try {
                readerStr = new BufferedReader(new StringReader(str));
                BufferedWriter writerFile = new BufferedWriter(new FileWriter(sdFile));
                char[] buf = new char[1024];
                int len = 0;
                while ((len = readerStr.read(buf)) != -1) {
                    writerFile.write(buf, 0, len);
                }
                writerFile.flush();
                readerStr.close();
                writerFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (readerStr != null) {
                    try {
                        readerStr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            LogUtils.e("生成JSON文件 = " + sdFile.getAbsolutePath());
            return sdFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null file, meaning makeJson failed, is reported as an upload failure. Any check result
     * other than "404" is taken to mean the file is already present, and ofl receives the file's
     * SHA only if the screen is not paused.
     */
    public void uploadJson(final File file, final OnFinishlistener ofl) {
        if (!isPause) {
            if (file == null) {
                handler_upload.sendEmptyMessage(0);
                return;
            }
            ru.checkFile(TAG, file, new onCheckDone() {
                @Override
                public void onDone(String result, final String sha) {
                    if (result.equals("404")) {
                        ru.uploadFile(file, sha, new onUploadDone() {

                            @Override
                            public void onDone(String result) {
                                LogUtils.e("上传result = " + result);
                                if (JSON.parseObject(result).getString("status").equals("200")) {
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
     * Sends each cache thumbnail in order and, after the last one, resets the cursor to -1 and
     * calls ofl. While paused it returns without advancing, so the next pass starts again from the
     * first file.
     */
    public void uploadThumbs(final OnFinishlistener ofl) {
        if (!isPause) {
            uploadIndex++;
            if (uploadIndex < thumbs.size()) {
                String path = thumbs.get(uploadIndex);
                File file = new File(path);
                doUploadThumbs(file, ofl);
            } else {
                uploadIndex = -1;
                if (ofl != null) {
                    ofl.onFinish(null);
                }
            }
        }
    }

    public void doUploadThumbs(final File file, final OnFinishlistener ofl) {
        // "404" uploads the file and "200" only counts it; in both cases the next thumbnail
        // follows, and a failed check or upload sends message 0.
        ru.checkFile(TAG, file, new onCheckDone() {
            @Override
            public void onDone(String result, final String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    ru.uploadFile(file, sha, new onUploadDone() {

                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            if (JSON.parseObject(result).getString("status").equals("200")) {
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
        // Stops in-flight transfers, then deletes the cache JPEG files and the files behind the
        // grid items, skipping the null header.
        ru.cancelUpload();
        RequestUtil ru = new RequestUtil();
        if (thumbs != null && thumbs.size() != 0) {
            for (String path : thumbs) {
                File file = new File(path);
                ru.deleteFileSafely(file);
            }
        }
        if (items != null && items.size() != 0) {
            for (PreviewImageItem pi : items) {
                if (pi != null) {
                    File file = new File(pi.getThumb());
                    ru.deleteFileSafely(file);
                }
            }
        }
        RequestUtil.cancel(TAG);
    }

    /**
     * Only editable pages respond. The first tap marks one page; the second swaps model and
     * thumbnail between the two grid entries, clears both marks, and swaps the matching pages in
     * the work's detail before saving the work.
     */
    public void checkItem(final PreviewImageItem item) {
        if (item.isEdit()) {
            PreviewImageItem newItem = new PreviewImageItem();
            newItem.setModel(item.getModel());
            newItem.setThumb(item.getThumb());
            newItem.setCheck(item.isCheck());
            check_items.add(newItem);
            if (check_items.size() == 1) {
                List<PreviewImageItem> items = pia.getData();
                // i counts list positions including the null header at index 0, so it stops at the
                // tapped item's position in the adapter data.
                int i = 0;
                for (PreviewImageItem _item : items) {
                    if (_item != null && _item.equals(item)) {
                        _item.setCheck(true);
                        break;
                    }
                    i++;
                }
                pia.setData(items);
                pia.notifyItemChanged(i + 1);
            } else if (check_items.size() == 2) {
                List<PreviewImageItem> items = pia.getData();
                PreviewImageItem AItem = null;
                PreviewImageItem BItem = null;
                int i = 0;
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

                pia.setData(items);
                pia.notifyItemChanged(i + 1);
                pia.notifyItemChanged(j + 1);
                List<Model> models = work.getDetail();
                // The grid positions are one past the detail positions because of the header; they
                // are shifted back only when the work has no name model.
                if (TextUtils.isEmpty(work.getNamemodel())) {
                    i--;
                    j--;
                }
                Collections.swap(models, i, j);
                work.setDetail(models);
                wd.updateWork(work);
                check_items.clear();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // A running pass stops: transfers are cancelled, counters reset, and a work loaded by id
        // is dropped so onStart reloads it with the last saved state.
        if (isProcessing) {
            LogUtils.e("isProcessing = " + isProcessing);
            ru.cancelUpload();
            RequestUtil.cancel(TAG);
            isPause = true;
            ScApplication.getInstance().dismissDialog();
            dialog = null;
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            if (!TextUtils.isEmpty(workId)) {
                work = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A pass interrupted by onPause restarts from the saved state, reloading the work first if
        // onPause dropped it; in every other case the flag is simply cleared.
        if (isPause && isProcessing) {
            isPause = false;
            if (work == null) {
                work = wd.queryOneById(workId);
            }
            processWork();
        } else {
            isPause = false;
        }
    }
}
