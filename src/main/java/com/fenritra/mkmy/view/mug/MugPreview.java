package com.fenritra.mkmy.view.mug;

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

public class MugPreview extends FragmentActivity implements View.OnClickListener {
    /**
     * Tag passed with the Volley requests made here, so onDestroy can cancel them in one call.
     */
    private static final String TAG = "MugPreview";
    /**
     * Preview width in dip used by makeAll; the height follows the saved page's aspect ratio.
     */
    private static final int ZOOM = 300;

    /**
     * Dialog currently shown; updateUploadInfos writes progress into it, so while files upload it
     * has to be the progress dialog opened by processWork.
     */
    ScDialog dialog;

    /**
     * Glide targets for the page being rendered; they are cleared and the list is emptied each
     * time a page is saved.
     */
    private List<SimpleTarget<Bitmap>> targets = new ArrayList<>();

    private LinearLayout ll_titlebar_left, ll_titlebar_right;
    private ImageView iv_preview_share;

    private RecyclerView rv_preview_grid;
    private ImageView iv_preview_rahmen;
    private TextView tv_titlebar_right_text;
    private View v_preview_struct;

    /**
     * Entries for the preview grid; once rendering or loading ends, a null placeholder sits at
     * index 0, so code that reads thumbs from this list skips nulls.
     */
    private List<PreviewImageItem> items = new ArrayList<>();
    /**
     * Local paths of the saved page JPEGs, in page order; uploadThumbs walks this list and
     * onDestroy deletes the files.
     */
    private List<String> thumbs = new ArrayList<>();
    private List<String> origins = new ArrayList<>();

    /**
     * The work being previewed; rendering and uploading change its models and state in place, and
     * each state step saves it through mWorkDao.
     */
    public Work work;
    /**
     * False only for works opened read-only in onCreate; doFinish then just closes the screen.
     */
    boolean isEdit = true;

    private WorkDao mWorkDao;
    private String mWorkId;
    private Load load;

    /**
     * isPause makes the upload chain stop at its next step; isProcessing blocks the title button
     * while a run is active and is cleared on give-up or on reaching state 5; isCart comes from
     * the isCart extra.
     */
    boolean isPause = false;
    boolean isProcessing = false;
    boolean isCart = false;

    private RequestUtil mRequestUtil;
    /**
     * Progress counters for the upload dialog: uploadTotal is the number of files expected and
     * uploadedNum the number done, while uploadIndex is the thumb being uploaded, or -1 when no
     * thumb upload is running.
     */
    private int uploadTotal = 0;
    private int uploadedNum = 0;
    private int uploadIndex = -1;

    /**
     * Action to run after a successful submission: 0 shows a toast, 1 adds to cart, 2 returns to
     * Main, 3 opens Share, 4 opens PreBuy; -1 means none.
     */
    private int todo = -1;

    /**
     * Top-level page models and the index of the page being rendered; makeAll renders
     * models[index] until index reaches the size.
     */
    private List<Model> models;
    private int index = 0;

    /**
     * Bitmap and canvas of the page currently being drawn; rootCanvas is set to null after each
     * page is saved, so the next make() call allocates a fresh bitmap.
     */
    private Bitmap rootBitmap = null;
    private Canvas rootCanvas = null;
    /**
     * Scale from model coordinates to preview pixels: a 1000 x 800 page becomes a 500 x 400
     * bitmap.
     */
    private float ratio = 0.5f;
    /**
     * Shared white fill paint; make() changes its alpha and transfer mode for single draws and
     * restores them afterwards.
     */
    private Paint paint;

    private String mPreviewPath;//预览图片地址

    /**
     * 是否跳过第一个group的位置
     */
    private boolean isSkipFirstGroupPosition = true;

    /**
     * Pixel size requested for the large preview image, computed in makeAll from the saved page's
     * proportions.
     */
    private float thumbDrawingWidth = 100.0f;
    private float thumbDrawingHeight = 100.0f;

    /**
     * Created on the activity's thread. A what-0 message carries the finished model in obj[0];
     * reporting completion through the queue instead of a direct call makes each next step start
     * on a later pass of the message loop.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The finished element; make() set its parent link before drawing it, and a
                    // null parent is taken to mean that a whole page is done.
                    Model __model = (Model) ((Object[]) msg.obj)[0];
                    Model _model = __model.getModel();
                    if (_model != null) {
                        //如果有父层：makeIndex++，前置
                        int makeIndex = _model.getMakeIndex();
                        // Advancing makeIndex before re-entering make() makes the already drawn
                        // group move to its next child, or report itself done once the index
                        // reaches the child count.
                        makeIndex++;
                        _model.setMakeIndex(makeIndex);
                        make(_model);
                    } else {
                        //如果没有：存到本地，回收bitmap，完成本张模型，从头开始，后置
                        try {
                            //先存
                            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
                            // Saves the finished page as a timestamped JPEG at quality 70 in the
                            // cache folder that onCreate emptied, creating the folder if needed.
                            if (!basePath.exists()) {
                                basePath.mkdirs();
                            }
                            final File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
                            sdFile.createNewFile();
                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
                            FileOutputStream fos = new FileOutputStream(sdFile);
                            rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();
                            //回收
                            rootCanvas = null;
                            rootBitmap.recycle();
                            for (SimpleTarget<Bitmap> _bitmap : targets) {
                                if (_bitmap != null) {
                                    Glide.clear(_bitmap);
                                }
                            }
                            targets.clear();

                            //完成
                            LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
                            // Reset so that the first group of the next page is again drawn at the
                            // origin.
                            isSkipFirstGroupPosition = true;
                            // The grid item stores the path returned by saveFileToLocal, while
                            // thumbs and mPreviewPath keep the path of the JPEG written above.
                            RequestUtil ru = new RequestUtil();
                            //保存缩略图
                            final String newPath = ru.saveFileToLocal(sdFile,false);

                            thumbs.add(sdFile.getAbsolutePath());
                            mPreviewPath = sdFile.getAbsolutePath() ;

                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(__model);
                            item.setThumb(newPath);

                            item.setCheck(false);

                            items.add(item);
                            // Progress is shown only while pages remain: with 3 pages, finishing
                            // the first gives (0 + 1) / 3 = 0.33, shown as 33.
                            if (index + 1 < models.size()) {
                                double completePercent = ((index + 1) * 1.0) / models.size();

                                int cp = (int) (completePercent * 100);

                                load.showNum(cp);
                            }
                            index++;
                            // Starts the next page, or the final step once index has reached the
                            // page count.
                            makeAll(models);
                            //从头开始
                        } catch (Exception e) {
                            // A failure while saving a page ends the chain: the loader is removed
                            // and a toast is shown, so later pages are not rendered.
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
     * Receives upload events from the network callbacks and handles them on the activity's thread:
     * 0 failure, 1 success, 2 show progress, 3 restart after login, 4 submit failed, 5 check
     * failed, 6 one more file done.
     */
    Handler handler_upload = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Events that arrive while isPause is set are dropped; onResume restarts processing
            // from the saved state instead.
            if (isPause) {
                return false;
            }
            switch (msg.what) {
                case 0:
                    // A failure cancels any transfer still running before the counters are reset
                    // and the retry dialog is shown.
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
                case 4:
                    ScApplication.getInstance().dismissDialog();
                    // The first listener gives up and lets the title button work again; the second
                    // retries only the submission, because the work is still in state 3.
                    dialog = ScApplication.getInstance().showDialogTwoButton(MugPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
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
                    // Same two choices for the check step; the retry calls checkWork again.
                    dialog = ScApplication.getInstance().showDialogTwoButton(MugPreview.this, "由于您的网络原因校验失败", 2, new ScDialog.OnTriggerlistener() {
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
                    // Counts a thumb or JSON file that was uploaded or already found on the
                    // server, then refreshes the progress bar.
                    uploadedNum++;
                    updateUploadInfos();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenpreview);
        PushAgent.getInstance(this).onAppStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRequestUtil = new RequestUtil();
        mWorkDao = new WorkDao(this);

        // Empties the folder that rendered pages are saved into; the handler recreates it with
        // mkdirs when it saves a page.
        deleteIamgeCacheFromSdcard();//删除sd卡image缓存

        // Must run before anything reads work, since it sets work, mWorkId and isCart.
        getWork();

        initViews();
        initLoad();

        JSON.toJSONString(work);

        models = work.getDetail();

        // A state below 5 means the work is not yet submitted, so its pages are rendered locally;
        // 5 and above show the thumbs already stored with the work.
        if (work.getState() < 5) {
            // White fill used for the page background and for group backgrounds drawn by make().
            paint = new Paint();
            paint.setFilterBitmap(false);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);

            makeAll(models);
        } else {
            isEdit = false;
            // Read-only path: isEdit false makes doFinish simply close the screen, and every grid
            // item is marked as not editable.
            for (String thumb : work.getThumbs()) {
                PreviewImageItem item = new PreviewImageItem();
                item.setThumb(thumb);
                item.setEdit(false);
                items.add(item);
            }
            // Placeholder at index 0, matching the list layout that the render path produces.
            items.add(0, null);

            Glide.with(this)
                    .load("http://assets.example/" + work.getCoverurl())
                    .asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888)
                    .into(iv_preview_rahmen);

            removeLoad();
            ll_titlebar_right.setClickable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the read-only flag whenever a submitted work becomes visible; null entries
        // such as the index-0 placeholder are skipped.
        if (work.getState() >= 5) {
            for (PreviewImageItem item : items) {
                if (item != null) {
                    item.setEdit(false);
                }
            }
        }

        // When opened from the cart, the title button's text is hidden.
        if (isCart) {
            tv_titlebar_right_text.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the work from the database when the field is null, using the id received at
        // start.
        if (work == null) {
            work = mWorkDao.queryOneById(mWorkId);
        }
        // A run interrupted while paused resumes from the state saved in the work; otherwise only
        // the pause flag is cleared.
        if (isPause && isProcessing) {
            isPause = false;
            processWork();
        } else {
            if (isPause) {
                isPause = false;
            }
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running upload, deletes the rendered page files and the thumb files referenced
        // by the grid, then cancels requests tagged with TAG.
        mRequestUtil.cancelUpload();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through doFinish, which may ask for confirmation instead of closing,
        // and the key is reported as handled.
        boolean goBack = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            goBack = true;
        } else {
            goBack = super.onKeyDown(keyCode, event);
        }
        return goBack;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result whose isSuccess extra equals "true" restarts processing, through message
        // 3; the request code is not checked.
        if (data != null) {
            String isSuccess = data.getStringExtra("isSuccess");
            if (!TextUtils.isEmpty(isSuccess) && isSuccess.equals("true")) {
                handler_upload.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Renders models[index] or, once all pages are done, puts the placeholder at index 0, shows
     * the last saved page in the large image view and enables the title button. For each page,
     * make() ends in handler's top-level branch, which increments index and calls back here, so
     * pages are rendered one after another.
     */
    private void makeAll(List<Model> models) {
        if (index < models.size()) {
            make(models.get(index));
        } else {
            LogUtils.e("全部完成");

            // Grid placeholder at position 0; checkWorkState skips nulls when it builds the thumb
            // list.
            items.add(0, null);

            // Each pass loads mPreviewPath, the page saved last, so the image view ends up showing
            // that page.
            for (int i = 1; i < items.size(); i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                // Reads only the JPEG's dimensions, without decoding its pixels, to get its aspect
                // ratio.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPreviewPath, options);

                // Example: a 500 x 400 page gives 0.8, so the view asks for 300 x 240 dip, and
                // both values are then converted to pixels.
                float ratio = options.outHeight / (float)options.outWidth ;

                thumbDrawingWidth = ZOOM;
                thumbDrawingHeight = ratio * ZOOM;

                thumbDrawingWidth = UIUtil.getInstance(this).convertDIP2PX((int)thumbDrawingWidth);
                thumbDrawingHeight = UIUtil.getInstance(this).convertDIP2PX((int)thumbDrawingHeight);

                // override makes Glide decode at that pixel size; centerCrop fills it, and the
                // small placeholder shows while loading and on error.
                Glide.with(this)
                        .load(mPreviewPath)
                        .asBitmap()
                        .format(DecodeFormat.ALWAYS_ARGB_8888)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder_small)
                        .error(R.drawable.placeholder_small)
                        .override((int)thumbDrawingWidth, (int)thumbDrawingHeight)
                        .into(iv_preview_rahmen);
            }

            // The loader goes away and the title button becomes usable only after every page
            // exists, because the upload needs all thumbs.
            removeLoad();
            ll_titlebar_right.setClickable(true);
        }
    }

    private void initLoad() {
        // Puts the Load fragment into fl_load; commitAllowingStateLoss lets the transaction go
        // through even after state has been saved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    private void getWork() {
        // A workId extra loads the work from the database; without one, the work comes from the
        // serializable work extra.
        mWorkId = getIntent().getStringExtra("workId");
        isCart = getIntent().getBooleanExtra("isCart", false);
        if (!TextUtils.isEmpty(mWorkId)) {
            work = mWorkDao.queryOneById(mWorkId);
        } else {
            work = (Work) getIntent().getSerializableExtra("work");
        }
    }

    /**
     * Errors while resolving the storage path are printed and ignored, so onCreate goes on without
     * the cleanup.
     */
    private void deleteIamgeCacheFromSdcard() {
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
        // Disabled until makeAll or the read-only path finishes, so an upload cannot start before
        // the thumbs exist.
        ll_titlebar_right.setClickable(false);

        rv_preview_grid = (RecyclerView) findViewById(R.id.rv_preview_grid);

        v_preview_struct = findViewById(R.id.v_preview_struct);

        tv_titlebar_right_text= (TextView) findViewById(R.id.tv_titlebar_right_text);
        iv_preview_rahmen= (ImageView) findViewById(R.id.iv_preview_rahmen);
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
                    Intent intent = new Intent(this, PreBuy.class);
                    intent.putExtra("work", work);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Needs a logged-in user; without one it opens Login for a result, and onActivityResult comes
     * back here through message 3. With a user it marks the run active, opens the progress dialog
     * that updateUploadInfos writes to, and continues from the work's current state.
     */
    public void processWork() {
        final User user = ScApplication.getInstance().getUser_2();
        if (user != null) {
            isProcessing = true;
            ScApplication.getInstance().dismissDialog();
            dialog = ScApplication.getInstance().showDialogNum(this, "正在上传...");
            checkWorkState();
        } else {
            //未登录
            Intent intent = new Intent(this, Login.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Submits the uploaded JSON key and fatherzip. A response with status 200 moves the work to
     * state 5 and saves it, after which checkWorkState reports success; any other status or a
     * network error shows the retry dialog through message 4.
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
            dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
                @Override
                public void onTrigger() {
                    ScApplication.getInstance().dismissDialog();
                    dialog = null;
                    WorkDao wd = new WorkDao(MugPreview.this);
                    wd.deleteWorkByID(work.getMid());
                    finish();
                    startActivity(new Intent(MugPreview.this, MugInfo.class));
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
            // An editable submitted work returns to MugInfo; a work opened read-only just closes.
            if (isEdit) {
                finish();
                startActivity(new Intent(this, MugInfo.class));
            } else {
                finish();
            }
        } else {
            finish();
        }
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
                    Intent intent = new Intent(this, Main.class);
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
            work = mWorkDao.queryOneById(mWorkId);
            origins.clear();
            // uploadIndex back at -1 makes the next uploadThumbs start at the first thumb, and
            // uploadTotal 0 lets checkWorkState compute the total again.
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;

            dialog = ScApplication.getInstance().showDialogTwoButton(MugPreview.this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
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
     * Copies the counters into the progress dialog; with 3 thumbs the bar has a maximum of 4 and
     * moves forward once per message 6.
     */
    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    /**
     * Same request shape as addWork, but for the check call: status 200 moves the work to state 6
     * and saves it, and anything else offers a retry through message 5.
     */
    public void checkWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(MugPreview.this, "正在校验...");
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

    /**
     * Performs the step for the work's saved state; each asynchronous step saves the next state
     * and calls back here, so an interrupted run resumes where it stopped. It returns at once
     * while paused.
     */
    public void checkWorkState() {
        if (isPause) {
            return;
        }
        switch (work.getState()) {
            case 0:
                LogUtils.e("当前状态 = STATE_INIT");
                // State 0 is finished synchronously, so the method goes straight into the state 1
                // step.
                confirmWork();
                checkWorkState();
                break;
            case 1:
                LogUtils.e("当前状态 = STATE_MAKED");
                if (uploadTotal == 0) {
                    // One slot per page thumb plus one for the JSON file uploaded in state 2, so 3
                    // pages give 4. It is set only when zero, so a retry after a reset computes it
                    // again.
                    uploadTotal = thumbs.size() + 1;
                    handler_upload.sendEmptyMessage(2);
                }

                uploadThumbs(new RequestUtil.OnFinishlistener() {
                    @Override
                    public void onFinish(Object result) {
                        // Thumb paths come from the grid items, which hold the paths from
                        // saveFileToLocal, and the null placeholder is skipped, so they follow
                        // page order.
                        List<String> thumbList = new ArrayList<>();
                        for (PreviewImageItem pi : items) {
                            if (pi != null) {
                                thumbList.add(pi.getThumb());
                            }
                        }
                        work.setThumbs(thumbList);

                        // With a namemodel the first page is treated as the name page, so the
                        // cover is the second thumb, which requires at least two pages; otherwise
                        // the first thumb is used.
                        if (!TextUtils.isEmpty(work.getNamemodel())) {
                            work.setCoverurl(thumbList.get(1));
                        } else {
                            work.setCoverurl(thumbList.get(0));
                        }

                        work.setState(2);
                        mWorkDao.updateWork(work);
                        checkWorkState();
                    }
                });

                break;
            case 2:
                LogUtils.e("当前状态 = STATE_THUMBED");
                //以原始图的长度和SHA256作为image的src
                List<Model> models = work.getDetail();
                // For each page that is not a cover, the first image found depth-first gets
                // image_src set to its local file's byte length and SHA-256 joined by a dash; a
                // 48213-byte file gives 48213- followed by the hash. This replaces the file path
                // that make() decoded from, and pages without an image are skipped.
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

                // Covers a run resumed at state 2, where only the JSON file is left to count.
                if (uploadTotal == 0) {
                    uploadTotal = 1;
                    handler_upload.sendEmptyMessage(2);
                }

                //改变所有image的affine属性！
                for (Model model : work.getDetail()) {
                    changeAffine(model);
                }

                // A null file from makeJson is reported as a failure inside uploadJson. On
                // success, the SHA it passes back becomes the work's json value, which later steps
                // send as the work key.
                uploadJson(makeJson(), new RequestUtil.OnFinishlistener() {
                    @Override
                    public void onFinish(Object result) {
                        work.setState(3);
                        work.setJson((String) result);

                        mWorkDao.updateWork(work);
                        checkWorkState();
                    }
                });

                break;
            case 3:
                LogUtils.e("当前状态 = STATE_JSONED");
                //提交作品
                addWork();
                break;
            case 4:
                // States 4 and 6 only log; nothing here moves the work past them.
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

    /**
     * Posts a one-item cart for this work: pid is the SHA stored as the work's json, quantity is
     * 1, and page is the thumb count, minus one when a namemodel page is included, so 5 thumbs
     * with a namemodel give "4". Status 200 opens Cart; another status shows a notice, and a
     * network error offers a retry that calls addCart again.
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
            size -= 1;
        }
        ci.setPage(String.valueOf(size));
        carts.add(ci);
        String json = JSON.toJSONString(carts);
        LogUtils.e("json = " + json);
        params.put("cart", json);
        mRequestUtil.cartChange(TAG, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ScApplication.getInstance().dismissDialog();
                LogUtils.e("添加订单response = " + response);
                if (JSON.parseObject(response).getString("status").equals("200")) {
                    Intent intent = new Intent(MugPreview.this, Cart.class);
                    startActivity(intent);
                } else {
                    dialog = ScApplication.getInstance().showDialogOneButton(MugPreview.this, "提交订单失败，请稍后重试", new ScDialog.OnTriggerlistener() {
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

                dialog = ScApplication.getInstance().showDialogTwoButton(MugPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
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

    public void toShare() {
        Intent intent = new Intent(this, PreBuy.class);
        intent.putExtra("work", work);
        startActivity(intent);
    }


    /**
     * Moves the work from state 0 to 1 and saves it, so a later run skips this step.
     */
    public void confirmWork() {
        work.setState(1);
        mWorkDao.updateWork(work);
    }

    /**
     * Uploads thumbs one at a time: each thumb that is uploaded or already present calls back
     * here, which advances uploadIndex. Past the last thumb the index returns to -1 and the
     * listener runs once. A failure stops the chain through message 0, and resetUploadInfos clears
     * the index.
     */
    public void uploadThumbs(final RequestUtil.OnFinishlistener ofl) {
        if (isPause) {
            return;
        }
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

    /**
     * Asks the server whether the file exists: 404 uploads it with the SHA returned by the check,
     * and 200 counts it as done; in both cases the next thumb follows.
     */
    public void doUploadThumbs(final File file, final RequestUtil.OnFinishlistener ofl) {
        mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    //如果没有该文件，则上传
                    mRequestUtil.uploadFile(file, sha, new RequestUtil.onUploadDone() {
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


    /**
     * Depth-first search through groups in child order; returns the first image element, or null
     * when there is none or the model is of another type.
     */
    public Model getFirstImage(Model model) {
        if (model.getType().equals("group")) {
            for (Model child : model.getGroup_children()) {
                Model m = getFirstImage(child);
                if (m != null) {
                    return m;
                }
            }
            return null;
        } else if (model.getType().equals("image")) {
            return model;
        }
        return null;
    }

    /**
     * Same walk as getFirstImage, for the first text element.
     */
    public Model getFirstText(Model model) {
        if (model.getType().equals("group")) {
            for (Model child : model.getGroup_children()) {
                Model m = getFirstText(child);
                if (m != null) {
                    return m;
                }
            }
            return null;
        } else if (model.getType().equals("text")) {
            return model;
        }
        return null;
    }

    /**
     * Walks groups and rewrites each image's affine value as rows of three separated by
     * semicolons; the identity values 1 0 0 0 1 0 0 0 1 give "1.0 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0
     * 1.0".
     */
    public void changeAffine(Model model) {
        if (model.getType().equals("group")) {
            for (Model child : model.getGroup_children()) {
                changeAffine(child);
            }
        } else if (model.getType().equals("image")) {
            String affine = "";
            float[] matrix = UIUtil.stringToFloat(model.getImage_affine());
            for (int i = 0; i < matrix.length; i++) {
                float value = matrix[i];
                affine += value;
                // A semicolon and a space close the first two rows, a space separates the other
                // values, and nothing follows the ninth.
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
     * Serialises the whole work with fastjson into a timestamped .json file under the json folder
     * and returns that file. When a namemodel is set, the work's name first becomes the text of
     * the first text element on the first page. Any exception returns null, which uploadJson
     * treats as a failed upload.
     */
    public File makeJson() {
        File sdFile = null;
        try {
            //如果编号存在，则作品名称以第一页的文字作为名称
            if (!TextUtils.isEmpty(work.getNamemodel())) {
                Model textModel = getFirstText(work.getDetail().get(0));
                if (textModel != null) {
                    work.setName(textModel.getText_text());
                }
            }

            LogUtils.e("work name = " + work.getName());

            for (Model model : work.getDetail()) {
                LogUtils.e("model = " + model.getItem_id());
            }

            String str = JSON.toJSONString(work);
            LogUtils.e("str = " + str);
            File localFile = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");
            if (!localFile.exists()) {
                localFile.mkdirs();
            }
            sdFile = new File(localFile, System.currentTimeMillis() + ".json");
            sdFile.createNewFile();

            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                reader = new BufferedReader(new StringReader(str));
                writer = new BufferedWriter(new FileWriter(sdFile));

                // Copies the JSON string into the file in 1024-char chunks; if the copy fails, the
                // finally block closes both streams, and closing an already closed stream has no
                // effect.
                char[] buff = new char[1024];
                int len = 0;
                while ((len = reader.read(buff)) != -1) {
                    writer.write(buff, 0, len);
                }
                writer.flush();
                reader.close();
                writer.close();

            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so that the outer catch returns null rather than a half-written file.
                throw e;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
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
     * Checks and then uploads the JSON file as doUploadThumbs does, except that any check result
     * other than 404 counts as already present. The listener receives the SHA from the check and
     * is not called while paused.
     */
    public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {
        if (isPause) {
            return;
        }
        if (file == null) {
            handler_upload.sendEmptyMessage(0);
            return;
        }
        mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, final String sha) {
                //校验：404====>上传
                if (result.equals("404")) {
                    mRequestUtil.uploadFile(file, sha, new RequestUtil.onUploadDone() {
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

                    //其他=====>完成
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

    /**
     * Draws one element onto the current page canvas and then, either directly or after an
     * asynchronous load, posts a what-0 message naming it to handler. A group draws its background
     * once, sets maked, and renders its children one at a time: after each child, handler advances
     * the group's makeIndex and calls make on the group again. The elements of a page are
     * therefore drawn in order, one after another.
     */
    private void make(final Model model) {
        // The first call for a page sizes the bitmap from that page model at ratio scale and fills
        // it with the white paint.
        if (rootCanvas == null) {
            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }

        // 累加除最外层以外所有父层的偏移
        float _x = 0;
        float _y = 0;
        // Adds up the x and y of every ancestor except the topmost page, then adds the element's
        // own. Example: a group at (100, 50) on a page holding an image at (10, 20) gives (110,
        // 70), drawn at (55, 35) after scaling by ratio.
        Model modelFather = model.getModel();

        while (true) {
            if (modelFather != null) {
                if (modelFather.getModel() == null) {
                    break;
                } else {
                    _x += Float.parseFloat(modelFather.getX());
                    _y += Float.parseFloat(modelFather.getY());
                    modelFather = modelFather.getModel();
                }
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

        if (model.getType().equals("group")) {
            // handler is re-entering a group that is already drawn: continue with the child at
            // makeIndex or, once every child is done, report the group itself.
            if (model.isMaked()) {
                if (model.getMakeIndex() < model.getGroup_children().size()) {
                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                    _model.setModel(model);
                    make(_model);
                } else {
                    //完成一个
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
                // Loads the group background at its scaled size; targets receives the Glide target
                // so that it is cleared when the page is saved.
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                    @Override
                    public void onLoad(Bitmap bitmap) {
                        if (bitmap != null) {
                            // The page's first group is drawn at the origin, ignoring its offset.
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawBitmap(bitmap, 0, 0, paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                            }
                        } else {
                            // Without a background image a zero-alpha rectangle is drawn, and
                            // alpha is set back to 255 before the shared paint is used again.
                            paint.setAlpha(0);

                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                            }
                            paint.setAlpha(255);
                        }
                        // Set before moving on to children, so that re-entries from handler take
                        // the already drawn branch instead of loading the background again.
                        model.setMaked(true);

                        if (model.getMakeIndex() < model.getGroup_children().size()) {
                            Model _model = model.getGroup_children().get(model.getMakeIndex());
                            LogUtils.e("_model.getType() = " + _model.getType());
                            _model.setModel(model);
                            make(_model);
                        } else {
                            Object[] objs = new Object[2];
                            objs[0] = model;
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            msg.obj = objs;
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        } else {
            if (model.getType().equals("image")) {
                // Reads only the source image's size; when UIUtil.isRotate reports a rotated
                // image, width and height are swapped, and both are scaled by ratio to give the
                // size Glide decodes to.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(model.getImage_src(), options);

                int outHeight;
                int outWidth;

                if (UIUtil.isRotate(model.getImage_src())) {
                    outWidth = (int) (options.outHeight * ratio);
                    outHeight = (int) (options.outWidth * ratio);
                } else {
                    outWidth = (int) (options.outWidth * ratio);
                    outHeight = (int) (options.outHeight * ratio);
                }

                final SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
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
                    public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> animation) {

                        LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());
                        // Drawing goes into a separate layer clipped to the element's rectangle,
                        // so a mask can cut it before restoreToCount composites it onto the page.
                        final int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                        Matrix matrix_orign = new Matrix();

                        String affine = model.getImage_affine();
                        LogUtils.e("原始affine = " + affine);

                        matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));

                        float[] affineValues = new float[9];
                        matrix_orign.getValues(affineValues);

                        // Divides the translation terms by the model's width and height ratios, so
                        // a translation of 200 with ratioW 2 becomes 100; the adjusted matrix is
                        // also written back to the model and later serialised.
                        affineValues[2] *= 1.0 / model.getRatioW();
                        affineValues[5] *= 1.0 / model.getRatioH();

                        matrix_orign.setValues(affineValues);
                        LogUtils.e("改变后affine = " + matrix_orign.toShortString());

                        model.setImage_affine(UIUtil.matrixToString(matrix_orign));

                        // The element offset is then added in model units, and only the
                        // translation terms are scaled, since the bitmap was already decoded at
                        // ratio scale: 100 plus px 110 gives 210, drawn at 105.
                        matrix_orign.postTranslate(px, py);

                        float[] values = new float[9];
                        matrix_orign.getValues(values);
                        values[2] *= ratio;
                        values[5] *= ratio;

                        matrix_orign.setValues(values);

                        rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

                        // With a mask, completion waits until the mask has been drawn, so the
                        // layer stays open until then.
                        if (!TextUtils.isEmpty(model.getImage_mask())) {
                            RequestUtil ru = new RequestUtil();
                            ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(File file) {
                                    try {
                                        final SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {
                                            @Override
                                            public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> animation) {
                                                //目标图像
                                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                                // DST_IN keeps the layer's image only where the mask
                                                // is opaque; the transfer mode is cleared next so
                                                // that the shared paint draws normally again.
                                                rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                                                paint.setXfermode(null);
                                                // Composites the masked layer onto the page and
                                                // closes it before completion is reported.
                                                rootCanvas.restoreToCount(sc);

                                                Object[] objs = new Object[2];
                                                objs[0] = model;
                                                Message msg = handler.obtainMessage();
                                                msg.what = 0;
                                                msg.obj = objs;
                                                handler.sendMessage(msg);
                                            }
                                        };
                                        Glide.with(MugPreview.this)
                                                .load(file.getAbsolutePath())
                                                .asBitmap()
                                                .format(DecodeFormat.ALWAYS_ARGB_8888)
                                                .centerCrop()
                                                .into(target_mask);

                                        // Kept so that the target is cleared once the page is
                                        // saved.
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
                            msg.what = 0;
                            msg.obj = objs;
                            handler.sendMessage(msg);
                        }
                    }
                };

                // The file URI prefix makes Glide read the local path, and centerCrop fills the
                // requested size.
                Glide.with(this)
                        .load("file://" + model.getImage_src())
                        .asBitmap()
                        .format(DecodeFormat.ALWAYS_ARGB_8888)
                        .centerCrop()
                        .into(target_image);

                targets.add(target_image);
            } else if (model.getType().equals("text")) {
                LogUtils.e("make text");

                // Empty text draws nothing but still reports completion below.
                if (!TextUtils.isEmpty(model.getText_text())) {
                    Paint paintText = new Paint();
                    paintText.setStyle(Paint.Style.FILL);
                    // Text is drawn in a fixed dark grey at the model's size times ratio, centred
                    // horizontally in the element's rectangle.
                    paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                    paintText.setColor(Color.parseColor("#444444"));
                    paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    paintText.setAntiAlias(true);
                    paintText.setTextAlign(Paint.Align.CENTER);

                    RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);

                    Paint.FontMetrics fontMetrics = paintText.getFontMetrics();

                    // Baseline that centres the glyph box vertically: with top 35, bottom 85, font
                    // top -20 and font bottom 5 it is (85 + 35 - 5 + 20) / 2 = 67.5, so the glyphs
                    // span 47.5 to 72.5 around the centre at 60.
                    float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;

                    rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
                }
                Object[] objs = new Object[2];
                objs[0] = model;
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = objs;
                handler.sendMessage(msg);
            } else if (model.getType().equals("picture")) {
                // Fetches the picture's file through RequestUtil.getFile, decodes it at its native
                // size and stretches it into the element's scaled rectangle; an empty source only
                // reports completion.
                if (!TextUtils.isEmpty(model.getPicture_src())) {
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
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            Glide.with(MugPreview.this)
                                    .load(file.getAbsolutePath())
                                    .asBitmap()
                                    .centerCrop()
                                    .into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                            // rootCanvas is checked because it becomes null
                                            // between pages; completion is posted either way.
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
    }

    /**
     * Removes the Load fragment with the same state-loss-tolerant commit that initLoad uses.
     */
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }
}
