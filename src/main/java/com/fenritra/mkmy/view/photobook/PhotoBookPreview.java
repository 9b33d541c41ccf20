package com.fenritra.mkmy.view.photobook;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.fenritra.mkmy.adapter.PhotoBookPreviewImageAdapter;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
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

public class PhotoBookPreview extends FragmentActivity implements View.OnClickListener {
    /**
     * Shared paint for the white page fill, group backgrounds and photo draws; make changes its
     * alpha and xfermode for one draw and then resets them, so later draws are opaque with normal
     * blending. It is only created when the work still needs rendering (state below 5).
     */
    Paint paint;
    Load load;
    /**
     * Pages of the work, taken from work.getDetail(); index walks this list one page at a time.
     */
    List<Model> models;
    /**
     * Glide targets created while the current page renders; they are cleared and the list emptied
     * once that page's JPEG is written.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<>();
    /**
     * One item per rendered page in render order. When the work has no namemodel, a null is put at
     * position 0 as an extra leading slot, so page positions in this list are shifted by one.
     */
    List<PreviewImageItem> items = new ArrayList<>();
    /**
     * Absolute paths of the JPEGs written for each page; uploaded in state 1 and deleted in
     * onDestroy.
     */
    List<String> thumbs = new ArrayList<>();
    /**
     * SHA values collected by doUploadOrigins; emptied whenever the upload counters are reset.
     */
    List<String> origins = new ArrayList<>();
    /**
     * Bitmap and canvas of the page being composed. rootCanvas is null between pages, which tells
     * make to allocate a new bitmap on the next call.
     */
    Bitmap rootBitmap = null;
    Canvas rootCanvas = null;
    public Work work;
    /**
     * Copies of the items tapped in checkItem; a second copy makes a pair whose two pages are
     * swapped, and the list is then emptied.
     */
    List<PreviewImageItem> check_items = new ArrayList<>();
    /**
     * Position in models of the page being rendered; it only grows, by one each time a page is
     * saved.
     */
    int index = 0;
    /**
     * Scale from model coordinates to preview pixels. At 0.5 a page of width "1200" and height
     * "800" renders to a 600x400 bitmap, and an offset of 100 lands at 50.
     */
    float ratio = 0.5f;
    LinearLayout ll_titlebar_left;
    LinearLayout ll_titlebar_right;
    RelativeLayout rl_titlebar;
    RecyclerView rv_preview_grid;
    PhotoBookPreviewImageAdapter pia;
    View v_preview_struct;
    PopupWindow popupWindow;
    ImageView iv_preview_share;
    TextView tv_titlebar_right_text;
    RequestUtil ru;
    WorkDao wd;
    /**
     * The first group background drawn on each page goes to (0,0) instead of its computed offset;
     * the flag is cleared after that draw and set again when a page is saved.
     */
    boolean isSkipFirstGroupPosition = true;
    /**
     * Cleared when the activity opens on a work that is already submitted (state 5 or more);
     * doFinish then just finishes instead of returning to PhotoBookInfo.
     */
    boolean isEdit = true;
    String workId;
    /**
     * Completion handler for rendering. Message 0 carries an Object[] whose first element is the
     * model that just finished drawing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    Model model = (Model) ((Object[]) msg.obj)[0];

                    // A parent means the model is a child of a group. Raising the parent's
                    // makeIndex and calling make on the parent draws the next child, or reports
                    // the group as done once makeIndex reaches its child count. Example: a group
                    // with 3 children goes 0 to 1 after its first child.
                    Model modelFather = model.getModel();
                    if (modelFather != null) {
                        // This local index is the parent's child counter and hides the page index
                        // field only inside this block.
                        int index = modelFather.getMakeIndex();
                        index = index + 1;
                        modelFather.setMakeIndex(index);
                        make(modelFather);
                    } else {
                        // No parent: this is the model makeAll started for the page, so the whole
                        // page is drawn and can be saved.
                        try {

                            // Render cache folder on external storage; onCreate deletes it before
                            // rendering starts.
                            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");

                            if (!basePath.exists()) {
                                basePath.mkdirs();
                            }

                            // Time-based name keeps the JPEG of each page distinct.
                            File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg"); //输出文件到SD卡
                            sdFile.createNewFile();

                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = " + Environment.getRootDirectory());

                            FileOutputStream fos = new FileOutputStream(sdFile);
                            try {
                                // JPEG at quality 70; the stream is closed in finally even if
                                // compress or flush throws.
                                rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }

                            // Nulling the canvas makes the next make call allocate a fresh page
                            // bitmap; recycle frees this page's pixels, which are already written
                            // to disk.
                            rootCanvas = null;
                            rootBitmap.recycle();

                            // Release every Glide request made for this page so no late callback
                            // draws into a finished page.
                            for (SimpleTarget<Bitmap> target : targets) {
                                if (target != null) {
                                    Glide.clear(target);
                                }
                            }
                            targets.clear();

                            LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());

                            isSkipFirstGroupPosition = true;
                            //保存到本地后再显示出来
                            RequestUtil ru = new RequestUtil();
                            // The copy returned by saveFileToLocal is what the grid shows, while
                            // the cache JPEG path goes to thumbs for upload.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            thumbs.add(sdFile.getAbsolutePath());

                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(model);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);

                            //更新进度条
                            if (index + 1 < models.size()) {

                                double completePercent = (index + 1) / (double) models.size();
                                int cp = (int) (completePercent * 100);
                                load.showNum(cp);
                            }

                            // Move to the next page; makeAll either starts it or, past the last
                            // page, fills the grid.
                            index++;
                            makeAll(models);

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

    /**
     * Set by onPause while a submission is running; checkWorkState, the upload methods and
     * handler_upload do nothing while it is true.
     */
    boolean isPause = false;
    /**
     * True from processWork until state 5 is reached or the user gives up in a failure dialog;
     * while true the right title-bar button ignores clicks.
     */
    boolean isProcessing = false;

    ScDialog dialog;
    /**
     * Main-thread sink for submission events. Codes: 0 upload failure, 1 submission done, 2
     * refresh progress, 3 restart after login, 4 submit failure, 5 check failure, 6 one file
     * uploaded. All are dropped while paused.
     */
    Handler handler_upload = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        //上传出错清空原图上传列表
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
                        // Give-up clears isProcessing so the user can start again later. Retry
                        // calls addWork directly, since the work is still saved in state 3.
                        dialog = ScApplication.getInstance().showDialogTwoButton(PhotoBookPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
                            @Override
                            public void onTrigger() {
                                ScApplication.getInstance().dismissDialog();
                                dialog = null;
                                isProcessing = false;
                            }
                        }, new ScDialog.OnTriggerlistener() {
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
                        // Same two choices as above, but retry repeats checkWork.
                        dialog = ScApplication.getInstance().showDialogTwoButton(PhotoBookPreview.this, "由于您的网络原因校验失败", 2, new ScDialog.OnTriggerlistener() {
                            @Override
                            public void onTrigger() {
                                ScApplication.getInstance().dismissDialog();
                                dialog = null;
                                isProcessing = false;
                            }
                        }, new ScDialog.OnTriggerlistener() {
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
                        // Counts finished files for the progress dialog; updateUploadInfos shows
                        // it against uploadTotal.
                        uploadedNum++;

                        updateUploadInfos();

                        break;
                    default:
                        break;
                }
            }

            return false;
        }
    });

    /**
     * uploadTotal is the expected file count for the progress dialog, and 0 means it is not set
     * yet for this run. uploadIndex is -1 before the first file because the upload methods
     * increment it before use.
     */
    int uploadTotal = 0;
    int uploadedNum = 0;
    int uploadIndex = -1;
    /**
     * Action to run after a successful submission: 0 save notice, 1 add to cart, 2 go to Main, 3
     * open Share, 4 open PreBuy; -1 means none.
     */
    int todo = -1;
    /**
     * Tag on network requests so RequestUtil.cancel can drop them in onPause and onDestroy.
     */
    String TAG = "PhotoBookPreview";
    /**
     * Set when opened from the cart; onStart then hides the right title-bar text.
     */
    boolean isCart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobookpreview);

        // 友盟消息推送统计打开应用次数
        PushAgent.getInstance(this).onAppStart();
        // Keeps the screen on so rendering and uploads are not cut off by sleep.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ru = new RequestUtil();
        wd = new WorkDao(this);

        try {
            // Empty the render cache so only this session's JPEGs remain there.
            ru.deleteFileSafely(new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A workId loads the work from the local database; without one, the work comes as a
        // Serializable extra and workId stays null.
        isCart = getIntent().getBooleanExtra("isCart", false);
        workId = getIntent().getStringExtra("workId");
        if (!TextUtils.isEmpty(workId)) {
            work = wd.queryOneById(workId);
        } else {
            work = (Work) getIntent().getSerializableExtra("work");
        }

        initView();
        initLoad();

        //work转json
        String work_string = JSON.toJSONString(work);
        LogUtils.e("work_string2 = " + work_string);
        models = work.getDetail();

        // Empty placeholders, one per page, let the grid show the right number of cells while
        // rendering runs; the leading null slot matches the layout used for the final items.
        List<PreviewImageItem> temp_items = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            PreviewImageItem item = new PreviewImageItem();
            temp_items.add(item);
        }
        if (TextUtils.isEmpty(work.getNamemodel())) {
            temp_items.add(0, null);
        }

        // Aspect ratio of the first page for the adapter's cells, e.g. "1200"/"800" gives 1.5.
        // This local hides the ratio field.
        double ratio = Double.parseDouble(models.get(0).getWidth()) / Double.parseDouble(models.get(0).getHeight());

        final GridLayoutManager manager = new GridLayoutManager(this, 2);
        rv_preview_grid.setLayoutManager(manager);
        pia = new PhotoBookPreviewImageAdapter(this, rv_preview_grid, temp_items, ratio);
        // Header positions span both columns; every other cell takes one.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return pia.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
        rv_preview_grid.setAdapter(pia);

        // Below state 5 the work is not submitted yet, so pages are rendered here. Otherwise the
        // stored thumbs are shown, read-only, with no rendering.
        if (work.getState() < 5) {
            paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            makeAll(models);
        } else {
            isEdit = false;
            for (String thumb : work.getThumbs()) {
                PreviewImageItem item = new PreviewImageItem();
                item.setThumb(thumb);
                item.setEdit(false);
                items.add(item);
            }
            if (TextUtils.isEmpty(work.getNamemodel())) {
                items.add(0, null);
            }
            pia.setData(items);
            pia.notifyDataSetChanged();

            removeLoad();

            // The right button becomes clickable only now that thumbnails exist; initView leaves
            // it off.
            ll_titlebar_right.setClickable(true);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // work is nulled by onPause during a submission, so reload the saved copy before reading
        // its state.
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // A submitted work may not be rearranged, so each item is marked read-only.
        if (work.getState() >= 5) {
            for (PreviewImageItem item : items) {
                if (item != null) {
                    item.setEdit(false);
                }
            }
            pia.notifyDataSetChanged();
        }
        if (isCart) {
            tv_titlebar_right_text.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the Load fragment in fl_load. commitAllowingStateLoss lets the commit happen even
     * after the state is saved.
     */
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes the Load fragment down; called when rendering finishes or fails.
     */
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Entry point for each page. It starts rendering at the first group child of the page at
     * index; once index passes the last page, it adds the header slot, fills the grid and enables
     * the right button.
     */
    private void makeAll(List<Model> models) {

        if (index < models.size()) {
            make(models.get(index).getGroup_children().get(0));
        } else {
            LogUtils.e("全部完成");

            if (TextUtils.isEmpty(work.getNamemodel())) {
                items.add(0, null);
            }
            pia.setData(items);
            pia.notifyDataSetChanged();

            removeLoad();

            ll_titlebar_right.setClickable(true);
        }

    }

    /**
     * Draws one model onto rootCanvas, then posts message 0 for it. Groups post only after all
     * their children are done. Most draws wait on image loads, and each step starts from the
     * previous one's callback, so one page renders at a time.
     */
    private void make(final Model model) {

        // First call for a page: allocate a bitmap sized to the model times ratio and fill it with
        // the paint (white). Example: "1200" by "800" at 0.5 gives 600x400.
        if (rootCanvas == null) {

            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }

        float _x = 0;
        float _y = 0;
        Model parentModel = model.getModel();
        // Adds the x and y of every ancestor except the topmost one, then the model's own.
        // Example: a child at (10,20) in a group at (100,50) under the page root gives (110,70).
        while (parentModel != null) {
            if (parentModel.getModel() != null) {
                _x += Float.parseFloat(parentModel.getX());
                _y += Float.parseFloat(parentModel.getY());
                parentModel = parentModel.getModel();
            } else {
                break;
            }

        }
        _x += Float.parseFloat(model.getX());
        _y += Float.parseFloat(model.getY());
        LogUtils.e("_x = " + _x);
        LogUtils.e("_y = " + _y);
        final float px = _x;
        final float py = _y;

        // A group has two phases: not yet maked, draw its background and then start its children;
        // maked, go on with the child at makeIndex or report the group finished.
        if (model.getType().equals("group")) {

            if (model.isMaked()) {

                if (model.getMakeIndex() < model.getGroup_children().size()) {

                    final Model _model = model.getGroup_children().get(model.getMakeIndex());
                    // Link the child to this group so its completion comes back here and its
                    // offset sums correctly.
                    _model.setModel(model);

                    make(_model);

                } else {
                    LogUtils.e("完成一个");

                    // Only the model is read by handler; the bitmap slot goes along unused.
                    Object objs[] = new Object[2];
                    objs[0] = model;
                    objs[1] = model.getBitmap();

                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = objs;
                    handler.sendMessage(msg);
                }

            } else {

                // Runs when the group background has loaded or failed. It draws the background,
                // marks the group maked, then starts its children.
                final UIUtil.OnLoadlistener ollb = new UIUtil.OnLoadlistener() {
                    @Override
                    public void onLoad(Bitmap bitmap) {

                        if (bitmap != null) {

                            // The first background of each page fills the page from (0,0); later
                            // ones go to their scaled offsets.
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawBitmap(bitmap, 0, 0, paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                            }
                        } else {

                            // No bitmap: draw the frame rectangle with alpha 0, then restore alpha
                            // 255 so the shared paint stays opaque for later draws.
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

                            final Model _model = model.getGroup_children().get(model.getMakeIndex());

                            LogUtils.e("_model.getType() = " + _model.getType());

                            _model.setModel(model);

                            make(_model);

                        } else {
                            // A group with no children left calls make again; since it is now
                            // maked, it takes the report-finished branch.
                            make(model);
                        }

                    }
                };

                // Loads the background at the group's scaled size; passing targets lets the page
                // clean-up clear this request.
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, ollb);
            }

        } else if (model.getType().equals("image")) {

            // Decodes bounds only to learn the photo's size without loading pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);
            int outWidth = 0;
            int outHeight = 0;
            // For a rotated photo, width and height are swapped so the target matches how it is
            // shown. Example: 4000x3000 rotated at 0.5 requests 1500x2000.
            if (UIUtil.isRotate(model.getImage_src())) {
                outWidth = (int) (options.outHeight * ratio);
                outHeight = (int) (options.outWidth * ratio);
            } else {
                outWidth = (int) (options.outWidth * ratio);
                outHeight = (int) (options.outHeight * ratio);
            }

            // Glide target at that size. A failed load still posts completion, so the page goes on
            // without this photo.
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
                public void onResourceReady(final Bitmap imageBitmap, GlideAnimation<? super Bitmap> animation) {

                    LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());

                    // A separate layer over the image frame keeps the later DST_IN mask from
                    // touching anything else on the page.
                    final int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);

                    Matrix matrix_orign = new Matrix();
                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);
                    // Indices 2 and 5 of the 3x3 matrix are the x and y translation. They are
                    // divided by ratioW and ratioH, and the result is written back into the model,
                    // which keeps these divided values from then on.
                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
                    float[] f2 = new float[9];
                    matrix_orign.getValues(f2);
                    f2[2] = f2[2] * (float) (1.0 / model.getRatioW());
                    f2[5] = f2[5] * (float) (1.0 / model.getRatioH());
                    matrix_orign.setValues(f2);
                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());
                    model.setImage_affine(UIUtil.matrixToString(matrix_orign));
                    // Move into page coordinates, then scale only the translation by ratio; the
                    // bitmap was already requested at ratio size. Example: tx 40 plus px 100 gives
                    // 140, then 70 at 0.5.
                    matrix_orign.postTranslate(px, py);

                    float[] f = new float[9];
                    matrix_orign.getValues(f);
                    f[2] = (float) (f[2] * ratio);
                    f[5] = (float) (f[5] * ratio);
                    matrix_orign.setValues(f);

                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

                    // With a mask, completion is posted from the mask callback after the layer is
                    // restored. Without a mask, the layer is restored and it is posted right away.
                    if (!TextUtils.isEmpty(model.getImage_mask())) {

                        final RequestUtil ru = new RequestUtil();
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {

                                try {

                                    // The mask is stretched to the frame at preview scale.
                                    SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {

                                        @Override
                                        public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> animation) {

                                            // DST_IN keeps the photo only where the mask is
                                            // opaque. The xfermode is cleared right after, and
                                            // restoreToCount merges the layer back onto the page.
                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                            rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                                            paint.setXfermode(null);
                                            rootCanvas.restoreToCount(sc);

                                            Object objs[] = new Object[2];
                                            objs[0] = model;

                                            Message msg = handler.obtainMessage();
                                            msg.what = 0;
                                            msg.obj = objs;
                                            handler.sendMessage(msg);
                                        }
                                    };

                                    Glide.with(PhotoBookPreview.this)
                                            .load(file.getAbsolutePath())
                                            .asBitmap()
                                            .format(DecodeFormat.ALWAYS_ARGB_8888)
                                            .centerCrop()
                                            .into(target_mask);

                                    // Tracked so the page clean-up clears this request too.
                                    targets.add(target_mask);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);

                    } else {
                        rootCanvas.restoreToCount(sc);

                        Object objs[] = new Object[2];
                        objs[0] = model;

                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                }
            };

            Glide.with(this)
                    .load("file://" + model.getImage_src())
                    .asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888)
                    .centerCrop()
                    .into(target_image);

            targets.add(target_image);

        } else if (model.getType().equals("text")) {

            LogUtils.e("make text");
            // Empty text draws nothing, but completion is still posted below so the parent goes
            // on.
            if (!TextUtils.isEmpty(model.getText_text())) {
                Paint paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                // Text size follows the same preview scale as the frames.
                paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                paintText.setColor(Color.parseColor("#444444"));

                paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                //抗锯齿
                paintText.setAntiAlias(true);
                paintText.setTextAlign(Paint.Align.CENTER);

                RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);

                //居中
                Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
                // Puts the text's vertical middle at the frame centre. Example: top 0, bottom 100,
                // metrics top -30, bottom 8 gives (100 + 0 - 8 + 30) / 2 = 61.
                float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
            }

            Object objs[] = new Object[2];
            objs[0] = model;

            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = objs;
            handler.sendMessage(msg);

        } else if (model.getType().equals("picture")) {

            // No picture source: report done right away and return so no fetch starts.
            if (TextUtils.isEmpty(model.getPicture_src())) {
                Object objs[] = new Object[2];
                objs[0] = model;

                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = objs;
                handler.sendMessage(msg);
                return;
            }

            final Paint paintText = new Paint();
            paintText.setFilterBitmap(false);
            paintText.setStyle(Paint.Style.FILL);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;

            RequestUtil ru = new RequestUtil();
            ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                @Override
                public void onDone(File file) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inJustDecodeBounds = true;

                    // Bounds of the fetched file give its natural size for the Glide target; the
                    // bitmap is then stretched into the frame rectangle.
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    Glide.with(PhotoBookPreview.this)
                            .load(file.getAbsolutePath())
                            .asBitmap()
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {

                                    LogUtils.i("1111bitmap: " + (rootCanvas == null));
                                    // Draw only when both exist; completion is posted either way
                                    // so the chain keeps going.
                                    if (bitmap != null && rootCanvas != null) {

                                        rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
                                    }

                                    Object objs[] = new Object[2];
                                    objs[0] = model;

                                    Message msg = handler.obtainMessage();
                                    msg.what = 0;
                                    msg.obj = objs;
                                    handler.sendMessage(msg);

                                }
                            });
                }
            }, null);
        }
    }

    private void initView() {
        rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);

        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        // Kept unclickable until makeAll or onCreate has thumbnails ready.
        ll_titlebar_right.setClickable(false);

        rv_preview_grid = (RecyclerView) findViewById(R.id.rv_preview_grid);
        v_preview_struct = findViewById(R.id.v_preview_struct);
        iv_preview_share = (ImageView) findViewById(R.id.iv_preview_share);
        iv_preview_share.setOnClickListener(this);

        tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExit = true;
        // Back is handled by doFinish and reported as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }

        return isExit;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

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

                    // The uploaded JSON's SHA, stored as work.getJson(), serves as the share id.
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
                    //首页，提示是否放弃，不放弃进行保存操作
                    dialog = ScApplication.getInstance().showDialogTwoButton(PhotoBookPreview.this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            dialog = null;

                            WorkDao wd = new WorkDao(PhotoBookPreview.this);
                            wd.deleteWorkByID(work.getMid());

                            Intent intent = new Intent(PhotoBookPreview.this, Main.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }, new ScDialog.OnTriggerlistener() {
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
            default:
                break;
        }
    }

    /**
     * Leaving the screen. States 1 to 4 ask whether to drop or save the work; states 5 and up, and
     * state 0, finish without asking.
     */
    public void doFinish() {

        //退出，提示是否放弃，不放弃进行保存操作
        if (work.getState() > 0 && work.getState() < 5) {
            dialog = ScApplication.getInstance().showDialogTwoButton(PhotoBookPreview.this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;

                    // Dropping deletes the saved work, then returns to PhotoBookInfo, reusing it
                    // if already in the back stack.
                    WorkDao wd = new WorkDao(PhotoBookPreview.this);
                    wd.deleteWorkByID(work.getMid());

                    startActivity(new Intent(PhotoBookPreview.this, PhotoBookInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                }
            }, new ScDialog.OnTriggerlistener() {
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
            // isEdit stays true when the work reached state 5 in this session, so the user goes
            // back to PhotoBookInfo.
            if (isEdit) {
                finish();
                startActivity(new Intent(PhotoBookPreview.this, PhotoBookInfo.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Needs a logged-in user. Otherwise Login opens for a result, and onActivityResult posts code
     * 3 to start over. With a user, a progress dialog opens and the state machine starts from the
     * saved state.
     */
    public void processWork() {

        final User user = ScApplication.getInstance().getUser_2();
        if (user != null) {
            isProcessing = true;

            ScApplication.getInstance().dismissDialog();
            dialog = ScApplication.getInstance().showDialogNum(PhotoBookPreview.this, "正在上传...");
            checkWorkState();
        } else {
            Intent intent = new Intent(this, Login.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the isSuccess extra matters; request and result codes are not read.
        if (data != null) {
            String isSuccess = data.getStringExtra("isSuccess");
            if (!TextUtils.isEmpty(isSuccess)) {
                if (isSuccess.equals("true")) {
                    handler_upload.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Builds the popup once, 135 dp wide, and reuses it. The non-null background with
     * outside-touch on lets taps outside close it.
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
     * Adds the work to the server cart as one item. Its page count is the thumb count, less one
     * when namemodel is set: 21 thumbs give "20". Status "200" opens Cart; other statuses show a
     * notice; network errors offer a retry that calls addCart again.
     */
    public void addCart() {

        List<CartItem> carts = new ArrayList<>();

        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("size = " + work.getThumbs().size());
        HashMap<String, String> params = new HashMap<>();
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

        ru.cartChange(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ScApplication.getInstance().dismissDialog();
                LogUtils.e("添加订单response = " + response);

                String status = JSON.parseObject(response).getString("status");

                if (status.equals("200")) {

                    Intent intent = new Intent(PhotoBookPreview.this, Cart.class);
                    startActivity(intent);

                } else {
                    dialog = ScApplication.getInstance().showDialogOneButton(PhotoBookPreview.this, "提交订单失败，请稍后重试", new ScDialog.OnTriggerlistener() {
                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            dialog = null;
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                ScApplication.getInstance().dismissDialog();
                dialog = ScApplication.getInstance().showDialogTwoButton(PhotoBookPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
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

            //上传成功后提交
            switch (todo) {
                case 0:
                    //保存
                    todo = -1;

                    ScApplication.getInstance().showToast("保存成功");
                    break;
                case 1:
                    //购买
                    todo = -1;

                    addCart();
                    break;
                case 2:
                    //首页
                    todo = -1;

                    Intent intent = new Intent(this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    break;
                case 3:
                    //分享
                    todo = -1;

                    Intent intent1 = new Intent(this, Share.class);
                    intent1.putExtra("shareId", work.getJson());
                    intent1.putExtra("shareType", work.getType());
                    startActivity(intent1);

                    break;
                case 4:
                    //预购买
                    todo = -1;

                    toShare();
                    break;
                default:
                    break;
            }

        } else {

            // Reloading drops in-memory changes not yet saved, such as the rewritten image sources
            // of state 2.
            work = wd.queryOneById(workId);
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;

            dialog = ScApplication.getInstance().showDialogTwoButton(PhotoBookPreview.this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    isProcessing = false;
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
     * dialog must be the progress dialog from processWork; called through handler_upload codes 2
     * and 6.
     */
    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    /**
     * Resumable state machine, saved after each step: 0 to 1 at once; 1 uploads thumbnails and
     * stores them with the cover; 2 rewrites image sources and affines, writes and uploads the
     * JSON; 3 submits; 5 ends the run. States 4 and 6 only log.
     */
    public void checkWorkState() {

        if (!isPause) {
            switch (work.getState()) {
                case 0:
                    LogUtils.e("当前状态 = STATE_INIT");
                    confirmWork();
                    // The state is now 1, so this call goes straight on to the thumbnail upload.
                    checkWorkState();
                    break;
                case 1:
                    LogUtils.e("当前状态 = STATE_MAKED");

                    if (uploadTotal == 0) {
                        // One extra count for the JSON upload in state 2. Example: 12 thumbs give
                        // a total of 13.
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    uploadThumbs(new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {

                            // Thumb paths come from the grid items in their current order, which
                            // reflects swaps, and skip the null header slot.
                            List<String> _thumbs = new ArrayList<String>();
                            for (PreviewImageItem pi : items) {
                                if (pi != null) {
                                    _thumbs.add(pi.getThumb());
                                }
                            }

                            work.setThumbs(_thumbs);
                            // With a namemodel, the cover is the second thumb, otherwise the
                            // first: thumbs [a, b, c] give b or a.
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

                    List<Model> models = work.getDetail();
                    for (int i = 0; i < models.size(); i++) {
                        Model model = models.get(i);
                        // Cover pages keep their image source.
                        if (model.getModeltype() != null) {
                            if (model.getModeltype().equals("cover")) {
                                continue;
                            }
                        }
                        Model imageModel = getFirstImage(model);
                        if (imageModel == null) {
                            continue;
                        }
                        // The source of each page's first photo becomes its local file length and
                        // SHA-256, joined by "-".
                        File file = new File(imageModel.getImage_local());

                        long length = file.length();
                        String sha = ru.encodeSHA256(file);

                        String param = String.valueOf(length) + "-" + sha;

                        imageModel.setImage_src(param);
                    }

                    // Set here only when the run starts in state 2, with the JSON as its only
                    // upload.
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    for (Model model : work.getDetail()) {

                        changeAffine(model);
                    }

                    // A null file means writing the JSON failed, which is reported like an upload
                    // failure.
                    File jsonFile = makeJson();
                    if (jsonFile == null) {
                        handler_upload.sendEmptyMessage(0);
                        break;
                    }
                    uploadJson(jsonFile, new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {

                            // The upload returns the JSON file's SHA, stored as the work's id for
                            // addWork, checkWork, sharing and the cart.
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
     * Asks the server to check the submitted work; status "200" saves state 6 and goes back to the
     * state machine, anything else posts code 5 for a retry dialog.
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
        ru.checkWork(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("校验作品response = " + response);

                String status = JSON.parseObject(response).getString("status");

                if (status.equals("200")) {
                    LogUtils.e("校验作品成功！");

                    work.setState(6);
                    wd.updateWork(work);
                    checkWorkState();

                } else {
                    LogUtils.e("校验作品错误！");
                    handler_upload.sendEmptyMessage(5);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtils.e("校验作品失败！");
                handler_upload.sendEmptyMessage(5);
            }
        });
    }

    /**
     * Submits the uploaded JSON with the fatherzip; status "200" saves state 5 and goes back to
     * the state machine, other statuses and network errors post code 4.
     */
    public void addWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(this, "正在提交...");

        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
        HashMap<String, String> params = new HashMap<>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());

        RequestUtil ru = new RequestUtil();
        ru.addWork(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("提交作品response = " + response);
                String status = JSON.parseObject(response).getString("status");
                if (status.equals("200")) {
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
     * Depth-first search in child order; returns the first image model, or null when the tree has
     * none.
     */
    public Model getFirstImage(Model model) {

        if (model.getType().equals("group")) {

            for (Model _model : model.getGroup_children()) {
                Model imageModel = getFirstImage(_model);
                if (imageModel != null) {

                    return imageModel;
                }
            }
            return null;
        } else if (model.getType().equals("image")) {

            return model;
        } else {

            return null;
        }
    }

    /**
     * Steps through the pages one per call, uploading each page's first image; past the last page
     * it resets uploadIndex to -1 and calls ofl.
     */
    public void uploadOrigins(final RequestUtil.OnFinishlistener ofl) {

        if (!isPause) {

            uploadIndex++;

            List<Model> models = work.getDetail();
            if (uploadIndex < models.size()) {

                Model model = models.get(uploadIndex);
                Model imageModel = getFirstImage(model);

                doUploadOrigins(new File(imageModel.getImage_src()), ofl);

            } else {

                //上传完成
                uploadIndex = -1;

                if (ofl != null) {
                    ofl.onFinish(null);
                }
            }
        }
    }

    /**
     * The server's check result picks the path: "404" uploads the file, "200" means it already
     * exists. Both record the SHA, post code 6 and go on to the next page.
     */
    public void doUploadOrigins(final File file, final RequestUtil.OnFinishlistener ofl) {
        ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, final String sha) {
                LogUtils.e("校验 result = " + result);

                if (result.equals("404")) {
                    //未存在则上传
                    ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);

                            String status = JSON.parseObject(result).getString("status");

                            if (status.equals("200")) {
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

    /**
     * Moves a new work to state 1 and saves it.
     */
    public void confirmWork() {
        work.setState(1);
        wd.updateWork(work);  //修改作品的state
    }

    /**
     * Rewrites every image affine in the tree as three rows split by "; ". Example:
     * [1,0,5,0,1,7,0,0,1] becomes "1.0 0.0 5.0; 0.0 1.0 7.0; 0.0 0.0 1.0".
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
     * Same depth-first search as getFirstImage, for text models.
     */
    public Model getFirstText(Model model) {

        if (model.getType().equals("group")) {

            for (Model _model : model.getGroup_children()) {
                Model imageModel = getFirstText(_model);
                if (imageModel != null) {

                    return imageModel;
                }
            }
            return null;
        } else if (model.getType().equals("text")) {

            return model;
        } else {

            return null;
        }
    }

    /**
     * With a namemodel, the work name is taken from the first text of the first page. The whole
     * work is then serialized and written to a time-named file in the json folder; any exception
     * returns null.
     */
    public File makeJson() {

        File sdFile = null;
        try {

            if (!TextUtils.isEmpty(work.getNamemodel())) {

                Model textModel = getFirstText(work.getDetail().get(0));
                work.setName(textModel.getText_text());
            }

            LogUtils.e("work name = " + work.getName());

            for (Model model : work.getDetail()) {
                LogUtils.e("model = " + model.getItem_id());
            }


            String str = JSON.toJSONString(work);
            LogUtils.e("str = " + str);

            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");

            if (!basePath.exists()) {
                basePath.mkdirs();
            }

            sdFile = new File(basePath, System.currentTimeMillis() + ".json"); //输出文件到SD卡
            sdFile.createNewFile();

            BufferedReader bufferedReader = null;
            BufferedWriter bufferedWriter = null;
            try {

                bufferedReader = new BufferedReader(new StringReader(str));
                bufferedWriter = new BufferedWriter(new FileWriter(sdFile));
                // Copies the string to the file in blocks of up to 1024 chars.
                char buf[] = new char[1024]; // 字符缓冲区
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
     * Uploads the JSON unless the server already has it ("404" uploads, other results count as
     * present), then passes the SHA to ofl. The callback is skipped if the activity was paused
     * meanwhile.
     */
    public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {

        if (!isPause) {

            ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
                @Override
                public void onDone(String result, final String sha) {

                    if (result.equals("404")) {
                        //未存在则上传
                        ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                            @Override
                            public void onDone(String result) {
                                LogUtils.e("上传result = " + result);

                                String status = JSON.parseObject(result).getString("status");

                                if (status.equals("200")) {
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
     * Sends thumbs one at a time, each next file starting from the previous one's callback.
     * Example with 3 thumbs: uploadIndex goes -1 to 0, 1, 2, then at 3 it resets to -1 and calls
     * ofl.
     */
    public void uploadThumbs(final RequestUtil.OnFinishlistener ofl) {

        if (!isPause) {
            uploadIndex++;
            if (uploadIndex < thumbs.size()) {
                String path = thumbs.get(uploadIndex);
                doUploadThumbs(new File(path), ofl);
            } else {

                //上传完成
                uploadIndex = -1;

                if (ofl != null) {
                    ofl.onFinish(null);
                }
            }
        }
    }

    /**
     * "404" from the check uploads the file; "200" skips it as already there. Both post code 6 and
     * move to the next thumb, and errors post code 0.
     */
    public void doUploadThumbs(final File file, final RequestUtil.OnFinishlistener ofl) {

        ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, String sha) {
                LogUtils.e("校验 result = " + result);

                if (result.equals("404")) {
                    //未存在则上传
                    ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);

                            String status = JSON.parseObject(result).getString("status");

                            if (status.equals("200")) {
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

        // Stop transfers, then delete the rendered JPEGs and each non-null item's thumb file.
        ru.cancelUpload();

        RequestUtil ru = new RequestUtil();
        if (thumbs != null && thumbs.size() != 0) {
            for (String path : thumbs) {
                ru.deleteFileSafely(new File(path));
            }
        }

        if (items != null && items.size() != 0) {
            for (PreviewImageItem pi : items) {
                if (pi != null) {
                    ru.deleteFileSafely(new File(pi.getThumb()));
                }
            }
        }

        RequestUtil.cancel(TAG);
    }

    /**
     * Swaps two pages by tapping them in turn; items that are not editable are ignored. The first
     * tap marks its item checked; the second swaps model and thumb between the two grid items,
     * clears both checks, and swaps the same pages in the saved work.
     */
    public void checkItem(PreviewImageItem item) {

        if (item.isEdit()) {
            PreviewImageItem newItem = new PreviewImageItem();
            newItem.setModel(item.getModel());
            newItem.setThumb(item.getThumb());
            newItem.setCheck(item.isCheck());

            check_items.add(newItem);

            if (check_items.size() == 1) {
                List<PreviewImageItem> items = pia.getData();
                // Finds the tapped item with equals, counting null slots too; the adapter position
                // is taken as list index plus one.
                int i = 0;
                for (PreviewImageItem _item : items) {
                    if (_item != null) {
                        if (_item.equals(item)) {
                            _item.setCheck(true);
                            break;
                        }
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
                    if (_item != null) {
                        if (_item.equals(check_items.get(0))) {

                            AItem = _item;

                            break;
                        }
                    }
                    i++;
                }
                int j = 0;
                for (PreviewImageItem _item : items) {
                    if (_item != null) {
                        if (_item.equals(check_items.get(1))) {

                            BItem = _item;

                            break;
                        }
                    }
                    j++;
                }

                // 交换两项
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
                // Without a namemodel the list has a leading null, so list positions are one ahead
                // of pages. Example: [null, A, B, C] with A and C tapped gives 1 and 3, so pages 0
                // and 2 are swapped.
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

        // Only a running submission is paused. Transfers are cancelled, progress is reset and work
        // is nulled so onResume reloads the last saved state.
        if (isProcessing) {
            LogUtils.e("isProcessing = " + isProcessing);

            //暂停时取消上传和清空上传信息

            ru.cancelUpload();
            RequestUtil.cancel(TAG);
            //暂停标识
            isPause = true;

            ScApplication.getInstance().dismissDialog();
            dialog = null;
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            work = null;
        }

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the saved work if onPause dropped it.
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // A submission cut off by a pause restarts; checkWorkState then resumes from the saved
        // state.
        if (isPause && isProcessing) {
            isPause = false;
            processWork();
        } else {
            isPause = false;
        }

        MobclickAgent.onResume(this);
    }
}
