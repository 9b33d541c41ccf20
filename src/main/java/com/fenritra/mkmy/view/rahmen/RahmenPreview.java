package com.fenritra.mkmy.view.rahmen;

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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the click listener for both title-bar buttons. Holds the rendering state and
 * the upload state in fields, because each asynchronous callback continues from where the previous
 * step stopped.
 */
public class RahmenPreview extends FragmentActivity implements View.OnClickListener {
    private final static String TAG = "RahmenPreview";

    /**
     * Size in dip of the preview width in makeAll; the height follows the page's aspect ratio.
     */
    private final static int ZOOM = 300;

    private WorkDao mWorkDao;
    private Load load;
    private Paint paint;

    private RequestUtil mRequestUtil;

    private LinearLayout ll_titlebar_left, ll_titlebar_right;

    private View v_preview_struct;

    private TextView tv_titlebar_right_text;

    private ImageView iv_preview_share;

    private RecyclerView rv_preview_grid;

    private ImageView iv_preview_rahmen;

    /**
     * Glide targets created while one page is drawn; the rendering handler clears each one and
     * empties the list after that page is saved.
     */
    private List<SimpleTarget<Bitmap>> targets = new ArrayList<>();

    private String mWorkId;

    public Work work;

    /**
     * Preview entries. A null is inserted at index 0 once all pages are ready, so the real pages
     * start at index 1, both when pages are rendered and when stored thumbs are shown.
     */
    private List<PreviewImageItem> items = new ArrayList<>();

    /**
     * Absolute paths of the JPEGs written to the cache directory; state 1 uploads them in order
     * and onDestroy deletes them.
     */
    private List<String> thumbs = new ArrayList<>();  //缓存预览图的路径

    /**
     * Only ever cleared, on an upload failure in resetUploadInfos.
     */
    private List<String> origins = new ArrayList<>();

    ScDialog dialog;

    /**
     * Set to false in onCreate for works already submitted; doFinish uses it to decide whether to
     * reopen RahmenInfo.
     */
    boolean isEdit = true;
    boolean isPause = false;
    /**
     * True while the upload pipeline runs; blocks a second start from the title-bar button and
     * lets onResume resume a paused run.
     */
    boolean isProcessing = false;
    boolean isCart = false;

    /**
     * Total number of files for the progress dialog, set only while it is 0. Example: 3 page
     * thumbs give 3 + 1 = 4, the extra one being the JSON file.
     */
    private int uploadTotal = 0;
    /**
     * Incremented once for each message 6, that is, once for each file uploaded or already on the
     * server.
     */
    private int uploadedNum = 0;

    /**
     * Cursor into thumbs for uploadThumbs; -1 means no upload has started, so the first increment
     * points at index 0.
     */
    private int uploadIndex = -1;

    /**
     * Action run after a successful submit: 0 shows a saved toast, 1 adds to the cart, 2 returns
     * to Main, 3 opens Share, 4 opens PreBuy; -1 means none.
     */
    private int todo = -1;

    /**
     * Path of the page JPEG saved most recently in the cache directory.
     */
    private String mPreviewPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenpreview);
        PushAgent.getInstance(this).onAppStart();

        // Keeps the screen on, because rendering and uploading run as long chains of asynchronous
        // steps.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRequestUtil = new RequestUtil();
        mWorkDao = new WorkDao(RahmenPreview.this);

        // Empties the cache directory before rendering, so thumbs only holds files from this
        // session.
        deleteIamgeCacheFromSdcard();

        // Must run before anything reads work; every later step dereferences it.
        getWork();

        initViews();

        // Adds the loading fragment; removeLoad takes it away once previews are ready or rendering
        // fails.
        initLoad();

        JSON.toJSONString(work);

        // Stored in the models field so that makeAll and the rendering handler walk the same page
        // list, with index starting at 0.
        models = work.getDetail();

        // States below 5 have not been submitted yet, so their previews are drawn locally from the
        // models.
        if (work.getState() < 5) {

            // The shared paint fills the white page background and draws the bitmaps. make changes
            // its alpha and xfermode for a moment and sets them back afterwards.
            paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            // Starts the first page; the rest continue through the rendering handler, so onCreate
            // returns before any preview exists.
            makeAll(models);

        } else {

            // Submitted works cannot be edited, so each stored thumb name becomes an entry that is
            // not editable.
            isEdit = false;

            for (String thumb : work.getThumbs()) {
                PreviewImageItem item = new PreviewImageItem();
                item.setThumb(thumb);
                item.setEdit(false);
                items.add(item);
            }
            // Keeps the same null header at index 0 that makeAll inserts, so readers of items can
            // skip index 0 either way.
            items.add(0, null);

            // Shows the remote cover image, decoded as ARGB_8888, in the main preview view.
            Glide.with(RahmenPreview.this)
                    .load("http://assets.example/" + work.getCoverurl())
                    .asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888)
                    .into(iv_preview_rahmen);

            removeLoad();
            // The right title-bar button stays disabled from initViews until a preview is shown.
            ll_titlebar_right.setClickable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible, submitted works mark every non-null entry as not
        // editable again.
        if (work.getState() >= 5) {
            for (PreviewImageItem item : items) {
                if (item != null) {
                    item.setEdit(false);
                }
            }
        }

        if (isCart) {  //从购物车过来的不显示提交的按钮
            tv_titlebar_right_text.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the work from the database by id if the field was cleared while in the
        // background.
        if (work == null) {
            work = mWorkDao.queryOneById(mWorkId);
        }

        // A run that was paused mid-upload starts again through processWork. Since every finished
        // step was stored, checkWorkState picks up at the saved state.
        if (isPause && isProcessing) {
            isPause = false;
            processWork();
        } else {
            isPause = false;
        }

        MobclickAgent.onResume(RahmenPreview.this);

    }

    @Override
    protected void onDestroy() {
        // Cancels the uploads in progress, then deletes the rendered JPEGs and every item's thumb
        // path, and finally cancels the requests tagged with TAG.
        super.onDestroy();
        mRequestUtil.cancelUpload();

        RequestUtil ru = new RequestUtil();
        if (!(thumbs == null || thumbs.size() == 0)) {
            for (String path : thumbs) {
                ru.deleteFileSafely(new File(path));
            }
        }
        if (!(items == null || items.size() == 0)) {
            for (PreviewImageItem pi : items) {
                if (pi != null) {
                    ru.deleteFileSafely(new File(pi.getThumb()));
                }
            }
        }

        RequestUtil.cancel(TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by doFinish, which may ask before discarding an unsaved edit instead of
        // closing at once.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from Login, started by processWork with request code 0. Only the
        // extra isSuccess equal to "true" continues: message 3 calls processWork again, now with a
        // logged-in user.
        if (data != null) {
            String isSuccess = data.getStringExtra("isSuccess");

            if (!TextUtils.isEmpty(isSuccess) && isSuccess.equals("true")) {
                handler_upload.sendEmptyMessage(3);
            }
        }
    }

    /**
     * 依次制作全部页面的预览图
     */
    private void makeAll(List<Model> models) {
        // index is the page cursor, advanced by the rendering handler after each page is saved.
        // While pages remain, one page is drawn; once index reaches models.size() the preview is
        // finished.
        if (index < models.size()) {
            make(models.get(index));
        } else {
            LogUtils.e("全部完成");
            // Header slot at index 0; the loop below starts at 1 to skip it.
            items.add(0, null);

            // Each pass reads only the size of the last saved page (mPreviewPath) and loads that
            // page into iv_preview_rahmen.
            for (int i = 1; i < items.size(); i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(mPreviewPath, options);
                // Height-to-width ratio of the saved page; this local ratio hides the 0.5 drawing
                // ratio field. Example: 600x900 gives 1.5.
                float ratio = (float) options.outHeight / (float) options.outWidth;
                thumbDrawingWidth = ZOOM;
                thumbDrawingHeight = ZOOM * ratio;

                // Turns the dip sizes into pixels. Example: a ratio of 1.5 gives 300 dip by 450
                // dip; the height is first cut down to an int.
                thumbDrawingWidth = UIUtil.getInstance(RahmenPreview.this).convertDIP2PX(ZOOM);
                thumbDrawingHeight = UIUtil.getInstance(RahmenPreview.this).convertDIP2PX((int) thumbDrawingHeight);

                // Center-crops the page to the computed pixel size and shows the same small
                // placeholder while loading and on error.
                Glide.with(RahmenPreview.this)
                        .load(mPreviewPath)
                        .asBitmap()
                        .format(DecodeFormat.ALWAYS_ARGB_8888)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_small)
                        .error(R.drawable.placeholder_small)
                        .override((int) thumbDrawingWidth, (int) thumbDrawingHeight)
                        .into(iv_preview_rahmen);
            }

            // Hides the loading fragment and enables the right button, allowing the upload to
            // start.
            removeLoad();
            ll_titlebar_right.setClickable(true);
        }
    }

    /**
     * Replaces the fl_load container with a new Load fragment and keeps it in load, which the
     * rendering handler uses for percentages and removeLoad removes. commitAllowingStateLoss lets
     * the commit go through even after the state has been saved.
     */
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    private void getWork() {
        // A non-empty workId extra loads the work from the database; otherwise the whole Work
        // comes from the serializable extra.
        mWorkId = getIntent().getStringExtra("workId");
        // isCart hides the submit text in onStart.
        isCart = getIntent().getBooleanExtra("isCart", false);
        if (!TextUtils.isEmpty(mWorkId)) {
            work = mWorkDao.queryOneById(mWorkId);
        } else {
            work = (Work) getIntent().getSerializableExtra("work");
        }
    }

    private void deleteIamgeCacheFromSdcard() {
        // Deletes the cache directory that the rendering handler writes page JPEGs to; any
        // exception, for example from getCanonicalPath, is printed and ignored.
        try {
            mRequestUtil.deleteFileSafely(new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initViews() {

        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        // Disabled until previews are ready; onCreate or makeAll enables it.
        ll_titlebar_right.setClickable(false);

        rv_preview_grid = (RecyclerView) findViewById(R.id.rv_preview_grid);


        v_preview_struct = findViewById(R.id.v_preview_struct);
        tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);

        iv_preview_rahmen = (ImageView) findViewById(R.id.iv_preview_rahmen);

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
                        todo = 4;//检测后直接跳转分享界面
                        processWork();
                    } else {
                        toShare();
                    }
                }

                break;

            case R.id.iv_preview_share:
                if (work.getState() < 6) {
                    todo = 3;//检测后直接跳转分享界面
                    processWork();
                } else {
                    Intent intent = new Intent(RahmenPreview.this, PreBuy.class);
                    intent.putExtra("work", work);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    public void processWork() {
        // Uploading needs a logged-in user. Without one, Login is opened for a result and
        // onActivityResult restarts this method through message 3.
        User user = ScApplication.getInstance().getUser_2();
        if (user != null) {
            isProcessing = true;
            // Dismisses any open dialog and shows the numbered progress dialog. updateUploadInfos
            // writes into this dialog, so it has to exist before checkWorkState sends message 2 or
            // 6.
            ScApplication.getInstance().dismissDialog();
            dialog = ScApplication.getInstance().showDialogNum(RahmenPreview.this, "正在上传...");
            checkWorkState();
        } else {
            Intent intent = new Intent(RahmenPreview.this, Login.class);
            startActivityForResult(intent, 0);
        }

    }

    public void addWork() {
        // Submits the uploaded JSON token held in work.getJson() together with fatherzip. On
        // status "200" the state becomes 5, is stored, and checkWorkState finishes the run. Any
        // other status or a network error sends message 4, whose dialog can call this method
        // again.
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(RahmenPreview.this, "正在提交...");
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());
        RequestUtil ru = new RequestUtil();
        ru.addWork(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("提交作品response = " + response);
                if (JSON.parseObject(response).getString("status").equals("200")) {
                    LogUtils.e("提交作品成功！");
                    work.setState(5);
                    mWorkDao.updateWork(work);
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

    public void doFinish() {
        if (work.getState() > 0 && work.getState() < 5) {
            dialog = ScApplication.getInstance().showDialogTwoButton(RahmenPreview.this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    WorkDao wd = new WorkDao(RahmenPreview.this);
                    wd.deleteWorkByID(work.getMid());
                    finish();

                    startActivity(new Intent(RahmenPreview.this, RahmenInfo.class));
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

            // Sets the button labels after the dialog has been created, since they are set on the
            // returned dialog.
            dialog.setCancelText("是");
            dialog.setConfirmText("保存");
        } else {
            if (work.getState() >= 5) {
                // isEdit is still true when the work reached state 5 during this session, so
                // RahmenInfo is opened; works loaded as already submitted just close.
                if (isEdit) {

                    finish();

                    startActivity(new Intent(RahmenPreview.this, RahmenInfo.class));
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    public void resetUploadInfos(boolean isSuccess) {
        // Called from handler_upload: true from message 1 once the state reaches 5, false from
        // message 0 after an upload error.
        ScApplication.getInstance().dismissDialog();
        dialog = null;
        if (isSuccess) {
            switch (todo) {
                case 0://临时存储
                    todo = -1;
                    ScApplication.getInstance().showToast("保存成功");
                    break;

                case 1://加入购物车
                    todo = -1;
                    addCart();
                    break;

                case 2:
                    todo = -1;

                    Intent intent = new Intent(RahmenPreview.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    break;

                case 3://提交分享
                    todo = -1;
                    Intent intent1 = new Intent(RahmenPreview.this, Share.class);
                    intent1.putExtra("shareId", work.getJson());
                    intent1.putExtra("shareType", work.getType());
                    startActivity(intent1);

                    break;

                case 4:
                    todo = -1;
                    toShare();

                    break;

                default:
                    break;
            }
        } else {
            // Reloads the work from the database, so the retry starts from the last stored state
            // and not from changes made in memory. The counters are reset so that the next run
            // sets uploadTotal again.
            work = mWorkDao.queryOneById(mWorkId);
            origins.clear();
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;

            // The first listener gives up and clears isProcessing; the second calls processWork to
            // retry from the stored state.
            dialog = ScApplication.getInstance().showDialogTwoButton(RahmenPreview.this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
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

    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        // Assumes dialog is the progress dialog from processWork. Example: total 4 with 2 uploaded
        // shows 2 of 4.
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    public void checkWork() {

        // Same request shape as addWork, sent with checkWork. On status "200" the state becomes 6
        // and is stored. Any other status or an error sends message 5, whose retry button calls
        // this method again.
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(RahmenPreview.this, "正在校验...");

        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("work.getFatherzip() = " + work.getFatherzip());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("json", work.getJson());
        params.put("fatherzip", work.getFatherzip());
        RequestUtil ru = new RequestUtil();
        ru.checkWork(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("校验作品response = " + response);
                if (JSON.parseObject(response).getString("status").equals("200")) {
                    LogUtils.e("校验作品成功！");
                    work.setState(6);
                    mWorkDao.updateWork(work);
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

    public void checkWorkState() {
        // Each case does one step, stores the new state in mWorkDao and calls this method again
        // from its completion callback. A failure sends message 0, and a retry continues from the
        // stored state. Does nothing while paused.
        if (!isPause) {
            switch (work.getState()) {
                case 0:
                    LogUtils.e("当前状态 = STATE_INIT");
                    // confirmWork sets state 1 at once, so this recursive call goes straight on to
                    // the thumbnail upload.
                    confirmWork();
                    checkWorkState();
                    break;

                case 1:
                    LogUtils.e("当前状态 = STATE_MAKED");
                    // Example: 3 thumbs give a total of 4. Message 2 then sets up the progress
                    // bar.
                    if (uploadTotal == 0) {
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }
                    uploadThumbs(new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {

                            // After every thumb is uploaded, the thumb names are taken from items
                            // and skip the null header; these are the paths saved by
                            // saveFileToLocal.
                            List<String> thumbNames = new ArrayList<>();
                            for (PreviewImageItem pi : items) {
                                if (pi != null) {
                                    thumbNames.add(pi.getThumb());
                                }
                            }
                            work.setThumbs(thumbNames);
                            // With a non-empty namemodel the second thumb becomes the cover URL,
                            // otherwise the first; that needs at least two or one thumb
                            // respectively.
                            if (!TextUtils.isEmpty(work.getNamemodel())) {
                                work.setCoverurl(thumbNames.get(1));
                            } else {
                                work.setCoverurl(thumbNames.get(0));
                            }

                            work.setState(2);
                            mWorkDao.updateWork(work);

                            checkWorkState();
                        }
                    });


                    break;
                case 2:
                    LogUtils.e("当前状态 = STATE_THUMBED");

                    List<Model> models = work.getDetail();

                    // For each page not marked "cover", the first image found depth-first gets
                    // image_src set to its local file size, a dash and the file's SHA-256.
                    // Example: a 204800-byte file with hash h becomes "204800-h". Pages without an
                    // image are skipped.
                    for (int i = 0; i < models.size(); i++) {
                        Model model = models.get(i);
                        if (model.getModeltype() == null || !model.getModeltype().equals("cover")) {
                            Model imageModel = getFirstImage(model);
                            if (imageModel == null) {
                                continue;
                            }

                            File file = new File(imageModel.getImage_local());
                            long length = file.length();
                            String sha = mRequestUtil.encodeSHA256(file);
                            String param = String.valueOf(length) + "-" + sha;
                            imageModel.setImage_src(param);
                        }
                    }

                    // Only non-zero already when the run began at state 1. A run resumed at state
                    // 2 counts only the JSON file.
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    // Rewrites every image affine into the row format before makeJson serializes
                    // the work.
                    for (Model model : work.getDetail()) {
                        changeAffine(model);
                    }
                    File jsonFile = makeJson();
                    // makeJson returns null when writing fails; message 0 treats that like a
                    // failed upload.
                    if (jsonFile == null) {
                        handler_upload.sendEmptyMessage(0);
                        break;
                    }
                    uploadJson(jsonFile, new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {

                            work.setState(3);
                            // The uploaded file's SHA is kept in the json field and is later sent
                            // as the submitted work id, the share id and the cart pid.
                            work.setJson((String) result); //上传文件成功后返回的sha令牌
                            mWorkDao.updateWork(work);

                            checkWorkState();
                        }
                    });
                    break;
                case 3:
                    LogUtils.e("当前状态 = STATE_JSONED");
                    // Submits the work; addWork moves the state to 5 and calls this method again.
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

    public void toShare() {
        // PreBuy receives the whole Work as a serializable extra.
        Intent intent = new Intent(RahmenPreview.this, PreBuy.class);
        intent.putExtra("work", work);
        startActivity(intent);
    }

    public void addCart() {
        List<CartItem> carts = new ArrayList<>();
        LogUtils.e("work.getJson() = " + work.getJson());
        LogUtils.e("size = " + work.getThumbs().size());
        HashMap<String, String> params = new HashMap<String, String>();
        CartItem ci = new CartItem();
        // A single cart item keyed by the uploaded JSON token, quantity "1" and foldid "10".
        ci.setPid(work.getJson());
        ci.setNum("1");
        ci.setFoldid("10");
        // The page count comes from the stored thumbs. Example: 13 thumbs with a namemodel give
        // "12", because the cover is not counted as a page.
        int size = work.getThumbs().size();
        if (!TextUtils.isEmpty(work.getNamemodel())) { //排除封面则不计算在页码里
            size--;
        }

        ci.setPage(String.valueOf(size));
        carts.add(ci);
        // The list is serialized to a JSON array and sent as the "cart" parameter.
        String json = JSON.toJSONString(carts);
        LogUtils.e("json = " + json);

        params.put("cart", json);
        // 提交订单
        mRequestUtil.cartChange(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ScApplication.getInstance().dismissDialog();
                LogUtils.e("添加订单response = " + response);
                // Status "200" opens the cart. Any other status shows a one-button error; a
                // network error offers a retry that calls addCart again.
                if (JSON.parseObject(response).getString("status").equals("200")) {
                    // 跳转到购物车
                    Intent intent = new Intent(RahmenPreview.this, Cart.class);
                    startActivity(intent);
                } else {
                    dialog = ScApplication.getInstance().showDialogOneButton(RahmenPreview.this, "提交订单失败，请稍后重试", new ScDialog.OnTriggerlistener() {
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
                dialog = ScApplication.getInstance().showDialogTwoButton(RahmenPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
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

    public void confirmWork() {
        // Marks the work as rendered (state 1) and stores it synchronously, so checkWorkState can
        // move on in the same call.
        work.setState(1);
        mWorkDao.updateWork(work);
    }

    public void uploadThumbs(RequestUtil.OnFinishlistener ofl) {
        // Sequential upload: each call moves the cursor and starts one file, and that file's
        // success calls this method again. Example: with 3 thumbs the calls use 0, 1 and 2; the
        // fourth call sees 3, resets the cursor to -1 and calls ofl with null.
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

    public void doUploadThumbs(final File file, final RequestUtil.OnFinishlistener ofl) {

        // Asks the server whether the file exists. "404" uploads it with the SHA from the check;
        // "200" counts it as uploaded without sending it. Both go on to the next thumb through
        // uploadThumbs.
        mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) { //没有文件再上传
                    mRequestUtil.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            // Only a JSON reply with status "200" counts as success; any other
                            // status sends message 0, which cancels and offers a retry.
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

    public Model getFirstImage(Model model) {
        // Depth-first search in child order. Returns the first "image" model, or null when the
        // subtree contains none; text and picture leaves count as not found.
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                Model Image = getFirstImage(_model);
                if (Image != null) {
                    return Image;
                }
            }
        } else if (model.getType().equals("image")) {
            return model;
        }
        return null;
    }

    public Model getFirstText(Model model) {
        // The same depth-first search as getFirstImage, for the first "text" model; makeJson uses
        // it to take a title from the cover.
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                Model Text = getFirstText(_model);
                if (Text != null) {
                    return Text;
                }
            }
        } else if (model.getType().equals("text")) {
            return model;
        }
        return null;
    }

    public void changeAffine(Model model) {
        // Recursively rewrites each image's affine as three rows. Example: 1,0,10,0,1,20,0,0,1
        // becomes "1.0 0.0 10.0; 0.0 1.0 20.0; 0.0 0.0 1.0", with "; " after entries 2 and 5 and
        // nothing after entry 8.
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                changeAffine(_model);
            }
        } else if (model.getType().equals("image")) {
            String affine = "";
            float[] test = UIUtil.stringToFloat(model.getImage_affine());
            for (int i = 0; i < test.length; i++) {
                float f = test[i];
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
     * Builds the work's JSON in a timestamped file under mkmy/user/json. Returns null if any step
     * throws.
     */
    public File makeJson() {
        File sdFile = null;

        try {
            // Runs after changeAffine and the image_src rewrite in checkWorkState, so the
            // serialized JSON carries both.
            if (!TextUtils.isEmpty(work.getNamemodel())) {
                Model textModel = getFirstText(work.getDetail().get(0));

                if (textModel != null) {
                    work.setName(textModel.getText_text()); //带封面模板时，将封面上的第一个文字当作标题
                }
            }
            LogUtils.e("work name = " + work.getName());
            for (Model model : work.getDetail()) {
                LogUtils.e("model = " + model.getItem_id());
            }
            // The whole work, including its model tree, is serialized once and then copied to the
            // file.
            final String str = JSON.toJSONString(work);
            LogUtils.e("str = " + str);

            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");
            if (!basePath.exists()) {
                basePath.mkdirs();
            }

            // Named by the current time in milliseconds, so every build writes a new file in the
            // json folder.
            sdFile = new File(basePath, System.currentTimeMillis() + ".json");
            sdFile.createNewFile();

            BufferedReader bufferedReader = null;
            try {
                // Copies the string into the file in chunks of up to 1024 characters.
                bufferedReader = new BufferedReader(new StringReader(str));
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(sdFile));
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
                // Rethrown so that the outer catch sets sdFile to null and the caller sees the
                // failure.
                throw e;
            } finally {

                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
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

    public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {
        // Like doUploadThumbs, except that any check result other than "404" counts as already on
        // the server. On success ofl receives the SHA, which checkWorkState stores as the work's
        // json. Does nothing while paused.
        if (!isPause) {
            mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {
                @Override
                public void onDone(String result, final String sha) {
                    if (result.equals("404")) {
                        mRequestUtil.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                            @Override
                            public void onDone(String result) {

                                LogUtils.e("上传result = " + result);
                                if (JSON.parseObject(result).getString("status").equals("200")) {
                                    LogUtils.e("上传成功" + result);
                                    handler_upload.sendEmptyMessage(6);

                                    // A pause between upload and reply drops the completion; the
                                    // state stays 2, so a resume uploads the JSON again.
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
                                Log.e("upload", "上传出错 tryCount = ");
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
                    // A failed existence check ends the run the same way a failed upload does.
                    handler_upload.sendEmptyMessage(0);
                }
            });
        }
    }

    //上传进度及结果处理
    Handler handler_upload = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Built during construction on the main thread, so these messages run on its looper.
            // Codes: 0 failure, 1 success, 2 progress set-up, 3 restart after login, 4 submit
            // failed, 5 check failed, 6 one file done. Every message is dropped while paused.
            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        // Stops any transfer still running before resetUploadInfos offers a retry.
                        mRequestUtil.cancelUpload();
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

                    case 4: //提交失败
                        ScApplication.getInstance().dismissDialog();
                        // The first listener gives up and clears isProcessing; the second calls
                        // addWork again, since the state is still 3.
                        dialog = ScApplication.getInstance().showDialogTwoButton(RahmenPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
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

                    case 5: //校验失败
                        ScApplication.getInstance().dismissDialog();
                        // The first listener gives up and clears isProcessing; the second runs
                        // checkWork again.
                        dialog = ScApplication.getInstance().showDialogTwoButton(RahmenPreview.this, "由于您的网络原因校验失败", 2, new ScDialog.OnTriggerlistener() {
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

                    case 6: //上传每张图片
                        // Example: with a total of 4, the third message 6 shows 3 of 4.
                        uploadedNum = uploadedNum + 1;
                        updateUploadInfos();
                        break;

                    default:
                        break;
                }
            }
            // Returning false also lets Handler.handleMessage run, which does nothing by default.
            return false;
        }
    });

    /**
     * Page list walked by makeAll; index is the page drawn at the moment.
     */
    private List<Model> models;

    private int index = 0;//制作进度
    /**
     * Bitmap and canvas for the page being drawn. make creates them when rootCanvas is null, and
     * the handler sets rootCanvas back to null after saving, so the next page gets a new bitmap.
     */
    private Bitmap rootBitmap = null;
    private Canvas rootCanvas = null;

    private static final int MSG_INDEX = 0;
    /**
     * Scale from model units to preview pixels. Example: a 2000x3000 page becomes a 1000x1500
     * bitmap.
     */
    private float ratio = 0.5f;
    private float thumbDrawingWidth = 100.0f;
    private float thumbDrawingHeight = 100.0f;
    /**
     * True until the first group background of a page is drawn; that background goes at 0,0 and
     * ignores its offset. Reset after each page.
     */
    private boolean isSkipFirstGroupPosition = true;

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // MSG_INDEX means the model in obj[0] is fully drawn. Going through a message lets the
            // current callback return before the next step starts, always on the main thread.
            switch (msg.what) {
                case MSG_INDEX:
                    final Object[] donemodel = (Object[]) msg.obj;
                    Model _model1 = (Model) donemodel[0];

                    // If there is a parent group, its child cursor moves on and make(parent) draws
                    // the next child or, when none is left, reports the parent as done. This local
                    // index hides the page cursor field.
                    Model _model = _model1.getModel();

                    if (_model != null) {
                        int index = _model.getMakeIndex();
                        index++;
                        _model.setMakeIndex(index);
                        make(_model);//递归父节点
                    } else {
                        // No parent means the page root is done: the page is saved, its resources
                        // freed and the next page started.
                        try {
                            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
                            if (!basePath.exists()) {
                                basePath.mkdirs();
                            }

                            File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
                            sdFile.createNewFile();
                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = " + Environment.getRootDirectory());//system

                            FileOutputStream fos = new FileOutputStream(sdFile);
                            // JPEG at quality 70. The bitmap is recycled right after, so nothing
                            // may draw on it once rootCanvas is cleared.
                            rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();

                            rootCanvas = null;

                            rootBitmap.recycle();

                            // Clears every Glide target used for this page to release its bitmaps
                            // before the next page.
                            for (SimpleTarget<Bitmap> target : targets) {
                                if (target != null) {
                                    Glide.clear(target);
                                }
                            }

                            targets.clear();

                            LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());

                            isSkipFirstGroupPosition = true;

                            RequestUtil ru = new RequestUtil();
                            // The cache path goes into thumbs for uploading, while the entry gets
                            // the copy returned by saveFileToLocal, which later becomes the thumb
                            // name.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            thumbs.add(sdFile.getAbsolutePath());

                            mPreviewPath = sdFile.getAbsolutePath();

                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(_model1);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);

                            // Example: with 4 pages, finishing page 0 shows 25 and page 2 shows
                            // 75; the last page shows nothing, because makeAll then removes the
                            // loader.
                            if (index + 1 < models.size()) {
                                double completePercent = (double) (index + 1) / models.size();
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
            }
            return false;
        }
    });

    private void make(final Model model) {//先底图，再遮罩，然后是子图

        // The first model drawn for a page is its root, so the bitmap matches the root's size
        // times ratio and is filled with white. Width and height must be integer strings for
        // Integer.parseInt.
        if (rootCanvas == null) {//第一次先绘制根节点尺寸

            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888); // 初始化预览大图
            rootCanvas = new Canvas(rootBitmap);

            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);

        }

        // Absolute offset: adds x and y of each ancestor except the topmost, then the model's own.
        // Example: root, then a group at 100,200, then an image at 10,20 gives 110,220, drawn at
        // 55,110 with ratio 0.5.
        float _x = 0, _y = 0;
        Model _parent = model.getModel();
        while (_parent != null && _parent.getModel() != null) {
            _x += Float.parseFloat(_parent.getX());
            _y += Float.parseFloat(_parent.getY());

            _parent = _parent.getModel();
        }

        _x += Float.parseFloat(model.getX());
        _y += Float.parseFloat(model.getY());

        LogUtils.e("_x = " + _x);
        LogUtils.e("_y = " + _y);

        final float px = _x; //当前绘制点
        final float py = _y;

        // A group is visited more than once: the first visit draws its background, and each later
        // visit, through the handler, draws the child at makeIndex until the children run out.
        if (model.getType().equals("group")) {
            if (model.isMaked()) {
                // Once makeIndex passes the last child, the group reports itself as done, and its
                // parent moves on in turn.
                if (model.getMakeIndex() < model.getGroup_children().size()) {
                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                    _model.setModel(model);
                    make(_model);//递归组内子元素
                } else {
                    LogUtils.e("完成一个");
                    Object[] objs = new Object[2];
                    objs[0] = model;
                    objs[1] = model.getBitmap();
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_INDEX;
                    msg.obj = objs;
                    handler.sendMessage(msg);
                }
            } else {
                // Loads the group background at the group's scaled size into a target added to
                // targets, so the handler can clear it once the page is saved.
                UIUtil.loadBitmap(RahmenPreview.this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                    @Override
                    public void onLoad(Bitmap bitmap) {

                        if (bitmap != null) {
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawBitmap(bitmap, 0, 0, paint);

                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                            }
                        } else {
                            // With no background a fully transparent rect is drawn, and the alpha
                            // goes back to 255 at once, since the shared paint is used for later
                            // bitmaps.
                            paint.setAlpha(0);
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);

                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                            }

                            paint.setAlpha(255);
                        }
                        // Marked before descending, so the next visit skips the background. The
                        // else branch covers a group with no children, which make then reports as
                        // done.
                        model.setMaked(true);
                        if (model.getMakeIndex() < model.getGroup_children().size()) {
                            Model _model = model.getGroup_children().get(model.getMakeIndex());
                            LogUtils.e("_model.getType() = " + _model.getType());
                            _model.setModel(model);
                            make(_model);//递归组内子元素
                        } else {
                            make(model);
                        }

                    }
                });
            }
        } else if (model.getType().equals("image")) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;

            // Reads only the image size, without decoding pixels, to size the Glide target.
            BitmapFactory.decodeFile(model.getImage_src(), options);

            int width;
            int height;

            // For images that UIUtil.isRotate reports as rotated, width and height are swapped.
            // Example: 4000x3000 with ratio 0.5 gives a 1500x2000 target.
            if (UIUtil.isRotate(model.getImage_src())) {
                width = (int) (options.outHeight * ratio);
                height = (int) (options.outWidth * ratio);
            } else {
                width = (int) (options.outWidth * ratio);
                height = (int) (options.outHeight * ratio);
            }

            final SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(width, height) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // A failed load leaves the image out and still reports it as done, so the page
                    // goes on.
                    Object[] objs = new Object[2];
                    objs[0] = model;
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_INDEX;
                    msg.obj = objs;
                    handler.sendMessage(msg);
                }


                @Override
                public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> transition) {
                    LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + ',' + imageBitmap.getHeight());

                    // Opens a layer covering the model's rect in preview pixels, so that the mask
                    // below affects only this image. sc is the count that restoreToCount returns
                    // to.
                    int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio),
                            (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);

                    Matrix matrix_orign = new Matrix();

                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);

                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine())); //affine初值转matrix

                    float[] test = new float[9];
                    matrix_orign.getValues(test);

                    // Entries 2 and 5 are the x and y translation. They are divided by the model's
                    // ratioW and ratioH, and the result is written back to the model for the later
                    // JSON. Example: 40,60 with both ratios 2 becomes 20,30.
                    test[2] *= (float) (1.0 / model.getRatioW());
                    test[5] *= (float) (1.0 / model.getRatioH());

                    matrix_orign.setValues(test);

                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());

                    model.setImage_affine(UIUtil.matrixToString(matrix_orign));

                    // Moves the image to its absolute page position and then scales only the
                    // translation by ratio, since the bitmap was already decoded at the ratio
                    // size. Example: 20,30 plus 110,220, halved, gives 65,125.
                    matrix_orign.postTranslate(px, py); //放置到预览大图上
                    float[] test_2 = new float[9];
                    matrix_orign.getValues(test_2);
                    test_2[2] *= ratio;
                    test_2[5] *= ratio;
                    matrix_orign.setValues(test_2);

                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

                    if (!TextUtils.isEmpty(model.getImage_mask())) {
                        RequestUtil ru = new RequestUtil();
                        // The mask file is fetched, and Glide fits it into the model's scaled
                        // size.
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {

                                try {
                                    SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {

                                        @Override
                                        public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> transition) {
                                            // DST_IN keeps the image pixels in the layer only
                                            // where the mask is opaque. The xfermode is cleared at
                                            // once, since the shared paint is reused.
                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                            rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                                            paint.setXfermode(null);

                                            // Composites the masked layer onto the page before
                                            // reporting the image as done.
                                            rootCanvas.restoreToCount(sc);

                                            Object[] objs = new Object[2];
                                            objs[0] = model;
                                            Message msg = handler.obtainMessage();
                                            msg.what = MSG_INDEX;
                                            msg.obj = objs;
                                            handler.sendMessage(msg);
                                        }


                                    };

                                    Glide.with(RahmenPreview.this)
                                            .load(file.getAbsolutePath())
                                            .asBitmap()
                                            .format(DecodeFormat.ALWAYS_ARGB_8888)
                                            .centerCrop()
                                            .into(target_mask);
                                    targets.add(target_mask);

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        }, null);
                    } else {
                        // Without a mask the layer is composited here, or the photo never reaches the page.
                        rootCanvas.restoreToCount(sc);
                        Object[] objs = new Object[2];
                        objs[0] = model;
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_INDEX;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                }
            };

            Glide.with(RahmenPreview.this)
                    .load("file://" + model.getImage_src())
                    .asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888)
                    .centerCrop()
                    .into(target_image);

            targets.add(target_image);

        } else if (model.getType().equals("text")) {

            LogUtils.e("make text");

            if (!TextUtils.isEmpty(model.getText_text())) {

                Paint paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                // Text size is scaled by ratio, and the text is centered horizontally in the
                // model's rect.
                paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                paintText.setColor(Color.parseColor("#444444"));
                paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paintText.setAntiAlias(true);
                paintText.setTextAlign(Paint.Align.CENTER);

                RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio); //文字写在指定区域

                Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
                // Centers the text vertically from the font metrics. Example: a rect from 100 to
                // 140 with top -20 and bottom 5 gives (240 - 5 + 20) / 2 = 127.5.
                float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
            }

            // Text is drawn at once, so completion is posted whether or not there was any text.
            Object[] objs = new Object[2];
            objs[0] = model;
            Message msg = handler.obtainMessage();
            msg.what = MSG_INDEX;
            msg.obj = objs;
            handler.sendMessage(msg);

        } else if (model.getType().equals("picture")) {
            if (!TextUtils.isEmpty(model.getPicture_src())) {

                Paint paintText = new Paint();
                paintText.setFilterBitmap(false);
                paintText.setStyle(Paint.Style.FILL);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;

                RequestUtil ru = new RequestUtil();
                // Fetches the picture file and reads its size, so that Glide decodes it at full
                // resolution before it is stretched into the model's rect.
                ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() { //获取图片文件
                    @Override
                    public void onDone(File sdFile) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        options.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(sdFile.getAbsolutePath(), options);

                        Glide.with(RahmenPreview.this)
                                .load(sdFile.getAbsolutePath())
                                .asBitmap()
                                .centerCrop()
                                .into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                        // Skips drawing once the canvas has been cleared, but
                                        // still reports completion so the walk goes on.
                                        if (bitmap != null && rootCanvas != null) {
                                            rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px * ratio), (int) (py * ratio),
                                                    (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
                                        }

                                        Object[] objs = new Object[2];
                                        objs[0] = model;
                                        Message msg = handler.obtainMessage();
                                        msg.what = MSG_INDEX;
                                        msg.obj = objs;
                                        handler.sendMessage(msg);

                                    }
                                });
                    }
                }, null);
            } else {
                // An empty picture source draws nothing and is reported as done at once.
                Object[] objs = new Object[2];
                objs[0] = model;
                Message msg = handler.obtainMessage();
                msg.what = MSG_INDEX;
                msg.obj = objs;
                handler.sendMessage(msg);
            }
        }
    }

    private void removeLoad() {
        // Removes the loading fragment that initLoad added, allowing state loss as initLoad does.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

}
