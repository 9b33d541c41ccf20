/*
 * Activity that shows one page of a photo-frame work as an editable preview and, when the user
 * buys, renders every page to a half-scale JPEG and uploads and submits the work. Editing builds
 * nested RenderLayouts from a Model tree: resolve does the building, setup fits the page to
 * rl_frame, and initAffine fits each photo into its slot once per work. Rendering walks the Model
 * tree with make and draws onto the shared rootBitmap and rootCanvas. Each finished model posts
 * message 0 to handler, which either moves its parent group on or saves the page and calls makeAll
 * for the next one. Uploading is a state machine in checkWorkState that saves the state number
 * through WorkDao after each step, so a paused run can restart from the last completed step.
 * handler_upload brings progress and retry dialogs back to the UI and ignores every message while
 * paused.
 */
package com.fenritra.mkmy.view.rahmen;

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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.Share;
import com.fenritra.mkmy.view.center.Login;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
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

public class PhotoFramePreview extends FragmentActivity implements View.OnClickListener {
    /**
     * Used as the tag on RequestUtil requests (checkWork, addWork, checkFile) and passed to
     * RequestUtil.cancel in onPause and onDestroy.
     */
    private static final String TAG = PhotoFramePreview.class.getSimpleName();
    private LinearLayout ll_titlebar_left;
    private LinearLayout ll_titlebar_right;
    private TextView tv_titlebar_center;
    /**
     * Progress fragment. initLoad creates it and removeLoad removes it, and handler message 0
     * feeds it a whole-number percentage while pages are being rendered.
     */
    private Load load;
    private TextView tv_mpb_thumbs;
    /**
     * Null until handler message 1 inflates vs_frame. Its child at index 0 is the root
     * RenderLayout of the page being edited. Its tag holds that page's index in work.getDetail(),
     * which updateWork and onStop read back.
     */
    private RelativeLayout rl_frame;
    /**
     * The RenderLayout that owns the current button overlay. Each overlay button calls its
     * hideBorder before acting, so it must be set whenever mpb_buttons is shown.
     */
    private RenderLayout mpb_buttons_owner;
    private RelativeLayout mpb_buttons;
    private ProgressBar pb_mpb;
    private ViewStub vs_frame;
    /**
     * The same list object as work.getDetail() when onCreate ran. makeAll renders these page
     * models in order, and the buy click resets their make flags.
     */
    private List<Model> models;
    /**
     * Photos for the image slots. They come from the application's chosen images on a fresh edit,
     * or from the stored thumbs_local list when the work is reloaded.
     */
    private List<Image> images;
    private WorkDao wd;
    /**
     * Static and shared, so onDestroy sets it to null. onPause also sets it to null while
     * processing, and onStart and onResume then reload it from the database by workId.
     */
    public static Work work;
    /**
     * Kept apart from work so the work can be reloaded after onPause has set the static field to
     * null.
     */
    String workId;
    ScDialog dialog;
    /**
     * The photo slot the button overlay belongs to. onActivityResult writes the replacement photo
     * into its model. The turn and mirror buttons apply their change to it and then clear it.
     */
    private ImageItem imageItem_change;
    /**
     * Set by onStop after it tears down the page views, so that the next onStart rebuilds the page
     * at index_init.
     */
    boolean isRestore = false;// 判断页面是否是重新启动
    /**
     * Index of the page shown in rl_frame. onStop copies it from the frame's tag, and message 1
     * and onStart use it to rebuild that page.
     */
    int index_init = 0;// 记录当前正在编辑图片
    /**
     * Counter passed to sendTouchImageEvent and then incremented, once per buy click that starts
     * rendering.
     */
    int sendcout = 0;
    /**
     * Layout listener that keeps the root RenderLayout at its fitted position. It is kept in a
     * field so the next root resolve can remove it before adding a new one.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;
    public boolean isFirst = true;// 用于判断是否第一次进入
    /**
     * Glide targets from page rendering and view building. They are cleared after each rendered
     * page, in onStop, and when a root group is resolved again.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>(); // 用于管理Glide加载目标
    /**
     * One item per rendered page, in page order. When all pages are done, makeAll inserts a null
     * at index 0, so page i ends up at position i + 1.
     */
    private List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();
    /**
     * Absolute paths of the JPEG files in the cache folder, one per rendered page. uploadThumbs
     * walks this list by uploadIndex, and onDestroy deletes the files.
     */
    private List<String> thumbs = new ArrayList<String>();
    /**
     * Bitmap for the page being rendered. make allocates it when rootCanvas is null, and handler
     * message 0 compresses and recycles it when the root finishes.
     */
    private Bitmap rootBitmap = null;
    /**
     * Canvas over rootBitmap. Message 0 sets it to null after the page is saved, which makes make
     * allocate a new bitmap for the next page.
     */
    private Canvas rootCanvas = null;
    /**
     * Shared paint for drawing onto rootCanvas: no bitmap filtering, white fill. make changes its
     * alpha and xfermode for a single draw and then puts them back.
     */
    private Paint paint;
    /**
     * Scale from model units to thumbnail pixels. A 1200 x 1800 page gives a 600 x 900 bitmap, and
     * a child at (100, 200) is drawn at (50, 100).
     */
    private float ratio = 0.5f;//缩小比例
    /**
     * Index into models of the page makeAll is rendering. Message 0 advances it, and the buy click
     * resets it to 0.
     */
    private int index = 0;//  当前缩略图下标
    private String mPreviewPath;
    /**
     * Set in onPause only while processing. While it is set, handler_upload drops every message
     * and the upload steps stop at their next check.
     */
    boolean isPause = false;
    private RequestUtil mRequestUtil;
    /**
     * Progress maximum. checkWorkState sets it once per run, to the thumbnail count plus one for
     * the JSON file, or to 1 when the run starts at the JSON step. It goes back to 0 on failure or
     * pause.
     */
    private int uploadTotal = 0;//需要上传文件
    /**
     * Count of files the server holds. It is increased only by message 6, so the count changes on
     * the UI thread.
     */
    private int uploadedNum = 0;//已经上传数量
    /**
     * Position in thumbs of the file being uploaded; -1 means before the first. uploadThumbs moves
     * it forward before each upload.
     */
    private int uploadIndex = -1;//循环上传单个文件下标
    /**
     * True from processWork until state 5 is reached or the user gives up in a failure dialog. It
     * blocks the buy click, and lets onPause cancel and onResume restart.
     */
    boolean isProcessing = false;//是否处理中,True为正在压缩和上传
    /**
     * Action resetUploadInfos carries out after a successful upload; -1 means none. makeAll sets
     * it to 4, which opens PreBuy through toShare.
     */
    private int todo = -1;// 当前处理好后需要执行的操作
    //图片合成完毕
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 means a model has finished drawing into rootCanvas, with the model in
            // obj[0]. Message 1 builds the editable page.
            switch (msg.what) {
                case 0:
                    Object[] objs = (Object[]) msg.obj;
                    Model model = (Model) objs[0];
                    Model modelFather = model.getModel();
                    // When the finished model has a parent group, the parent's makeIndex moves to
                    // the next child and make(parent) runs again. make then either draws that
                    // child or, if there are no children left, posts message 0 for the parent, so
                    // completion climbs the tree to the root.
                    if (modelFather != null) {
                        int index = modelFather.getMakeIndex();
                        index++;
                        modelFather.setMakeIndex(index);
                        make(modelFather);
                    } else {
                        try {
                            // The root page is finished. It is saved as a JPEG named by the
                            // current time in milliseconds, in a cache folder on external storage
                            // that is created if missing.
                            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
                            if (!basePath.exists()) {
                                basePath.mkdirs();
                            }
                            File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
                            sdFile.createNewFile();
                            LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                            LogUtils.e("sdFile1 = "+Environment.getDataDirectory());
                            LogUtils.e("sdFile2 = "+Environment.getRootDirectory());
                            FileOutputStream fos = new FileOutputStream(sdFile);
                            try {
                                // JPEG quality 70. rootCanvas is set to null before the bitmap is
                                // recycled, so the next make call allocates a new bitmap and does
                                // not draw on the recycled one.
                                rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                            rootCanvas = null;
                            rootBitmap.recycle();
                            // This page's Glide targets are no longer needed once its pixels are
                            // in the file.
                            for (SimpleTarget<Bitmap> target : targets) {
                                if (target != null) {
                                    Glide.clear(target);
                                }
                            }
                            targets.clear();
                            LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
                            RequestUtil ru = new RequestUtil();
                            // saveFileToLocal gives a second path that is used as the item's
                            // thumb, while thumbs keeps the cache path that uploadThumbs sends.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            thumbs.add(sdFile.getAbsolutePath());
                            mPreviewPath = sdFile.getAbsolutePath();
                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(model);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);
                            // 更新进度
                            if (index + 1 < models.size()) {
                                double completePercent = (index + 1.0) / models.size();
                                int cp = (int) (completePercent * 100);
                                load.showNum(cp);
                            }
                            // Moves to the next page. makeAll either renders it or finishes the
                            // run once index reaches models.size().
                            index++;
                            makeAll(models);
                        } catch (Exception e) {
                            e.printStackTrace();
                            removeLoad();
                            ScApplication.getInstance().showToast("生成预览失败");
                        }
                    }
                    break;
                case 1:
                    // Posted by initData. The stub is inflated only the first time. The frame is
                    // tagged with the page index before resolve, so updateWork and onStop can find
                    // the page.
                    if (rl_frame == null) {
                        vs_frame.inflate();
                        rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
                    }
                    rl_frame.setTag(index_init);
                    resolve(work.getDetail().get(index_init), rl_frame, null);
                    break;
            }
            return false;
        }
    });
    //更新页面
    Handler handler_upload = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // While paused, every message is dropped, including failure and success messages, so
            // no dialog or navigation happens until onResume restarts the run.
            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        // Message 0 is any upload or check failure. The upload is cancelled before
                        // the retry dialog is shown.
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
                        // Message 3 is posted after a successful login in onActivityResult and
                        // starts rendering the pages.
                        initLoad();
                        makeAll(models);
                        break;
                    case 4:
                        ScApplication.getInstance().dismissDialog();
                        // Submit failure. The first button ends processing. The second calls
                        // addWork again, which works because the saved state is still 3 and the
                        // JSON sha is already on the work.
                        dialog = ScApplication.getInstance().showDialogTwoButton(PhotoFramePreview.this, "由于您的网络原因提交失败", 2,
                                new ScDialog.OnTriggerlistener() {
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
                        // Check failure. The first button ends processing, and the second calls
                        // checkWork again with the same parameters.
                        dialog = ScApplication.getInstance().showDialogTwoButton(PhotoFramePreview.this, "由于您的网络原因校验失败", 2, new ScDialog.OnTriggerlistener() {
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
                        // Message 6 is one file confirmed on the server. The count goes up here
                        // and the progress dialog is refreshed.
                        uploadedNum++;
                        updateUploadInfos();
                        break;
                }
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_photoframe);
        // Starts the push agent for this activity, and keeps the screen on for as long as the
        // window is shown, so rendering and uploading are not interrupted by the screen turning
        // off.
        PushAgent.getInstance(this).onAppStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRequestUtil = new RequestUtil();
        wd = new WorkDao(this);
        // The work arrives as a serializable extra. Its id is kept so the work can be reloaded
        // later.
        work = (Work) getIntent().getSerializableExtra("work");
        workId = work.getMid();
        images = ScApplication.getInstance().getChooseImages();
        initView();
        // Paint for all drawing into rootCanvas, set up before any rendering can start.
        paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        // 储存一次图片信息进数据库
        if (images != null && images.size() != 0) {
            models = work.getDetail();
            for (int i = 0; i < models.size(); i++) {
                Model model = models.get(i);
                setImageInfo(model);
            }
            work.setThumbs_local(images);
            wd.updateWork(work);
        } else {
            // With no chosen photos, the work is reloaded from the database. If it is missing,
            // getImageListFromDateBase finishes the activity and onCreate returns before initData.
            images = getImageListFromDateBase();
            if (work == null) {
                return;
            }
            models = work.getDetail();
        }
        // Builds the editable page after a short delay.
        initData();
        LogUtils.e("保存作品 = " + JSON.toJSONString(work));
    }


    private void deleteIamgeCacheFromSdcard() {
        try {
            mRequestUtil.deleteFolderSafely(new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // work may be null here after a pause that happened while processing.
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // onStop removed the page views. They are rebuilt here from the index saved in index_init.
        if (isRestore) {
            rl_frame.setTag(index_init);
            resolve(work.getDetail().get(index_init), rl_frame, null);
            isRestore = false;
        }
        // A state of 5 or more means the work has been submitted, so the rendered page items are
        // made read-only.
        if (work.getState() >= 5) {
            for (PreviewImageItem item : items) {
                if (item != null) {
                    item.setEdit(false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A pause during processing cancelled the requests and reset the counters. The work is
        // reloaded and processWork continues from the state saved in the database.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any upload and deletes both the cache JPEGs and the item thumbnails. The null
        // placeholder at items[0] is skipped.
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
        // The static field is cleared so a later instance does not see this work.
        work = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two results arrive here, both with request code 0: ChoosePhotoAlbum sends an "image"
        // extra, and Login sends "isSuccess". The request code is not checked.
        if (data != null) {
            if (data.getSerializableExtra("image") != null) {
                Image image = (Image) data.getSerializableExtra("image");
                // The replacement photo becomes both the slot's source and its local path. The
                // affine is reset to identity so that initAffine fits the new image from scratch,
                // using the attrs of the selected ImageItem.
                Model model = imageItem_change.getModel();
                model.setImage_src(image.getPath());
                model.setImage_local(image.getPath());
                model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
                initAffine(model, imageItem_change.getAttrs());
            }
            imageItem_change = null;
            String isSuccess = data.getStringExtra("isSuccess");
            // Only the exact string "true" counts as a successful login. It starts rendering
            // through message 3.
            if (!TextUtils.isEmpty(isSuccess) && isSuccess.equals("true")) {
                handler_upload.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Posts the uploaded JSON sha and fatherzip for checking. A status of "200" sets state 6,
     * where checkWorkState only logs. Any other status, or a network error, posts message 5 for a
     * retry dialog.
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
        ru.checkWork(TAG, params, new Response.Listener<String>() {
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
     * Upload state machine. Each step saves its new state through WorkDao before calling this
     * again, so a restart after a pause repeats only the unfinished step. State 0 goes straight to
     * 1; 1 uploads thumbnails, 2 uploads the JSON, 3 submits, and 5 finishes. States 4 and 6 only
     * log. Nothing happens while paused.
     */
    public void checkWorkState() {
        if (!isPause) {
            switch (work.getState()) {
                case 0:
                    LogUtils.e("当前状态 = STATE_INIT");
                    work.setState(1);
                    wd.updateWork(work);
                    checkWorkState();
                    break;
                case 1:
                    LogUtils.e("当前状态 = STATE_MAKED");
                    // The total is set only when it is still 0, so a recursive call does not reset
                    // it. The extra one counts the JSON upload: 3 pages give 4, and the dialog
                    // starts at 0 of 4.
                    if (uploadTotal == 0) {
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }
                    uploadThumbs(new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {
                            // 获取缩略图地址保存到work里面
                            List<String> _thumbs = new ArrayList<String>();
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
                    // For each non-cover page, the first image slot's image_src is replaced by
                    // "<length>-<sha256>" of its local file, so a 2048-byte photo gives "2048-"
                    // followed by the hash. Pages with no image slot are left alone. This local
                    // list hides the models field.
                    List<Model> models = work.getDetail();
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
                    // A run that restarts in state 2 uploads only the JSON file, so the total is
                    // 1.
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }
                    // Rewrites every image affine into the space- and semicolon-separated form
                    // before the work is serialised.
                    for (Model model : work.getDetail()) {
                        changeAffine(model);
                    }
                    uploadJson(makeJson(), new RequestUtil.OnFinishlistener() {
                        @Override
                        public void onFinish(Object result) {
                            // The sha of the uploaded JSON file becomes work.json, which addWork
                            // and checkWork later send.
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


    // 上传缩略图
    public void uploadThumbs(final RequestUtil.OnFinishlistener ofl) {
        // Each uploadThumbs call sends one file, and the upload callback calls this again, so
        // files go one at a time in list order. Past the end, the index goes back to -1 and the
        // listener runs once. A pause stops the chain, and onPause resets the index.
        if (!isPause) {
            uploadIndex++;
            if (uploadIndex < thumbs.size()) {
                final String path = thumbs.get(uploadIndex);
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
        // checkFile reports whether the server already has the file. "404" means upload it with
        // the sha that checkFile computed. "200" means it is already there, so it counts as
        // uploaded and the next file follows.
        mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {
            @Override
            public void onDone(String result, String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
                    mRequestUtil.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                        @Override
                        public void onDone(String result) {
                            LogUtils.e("上传result = " + result);
                            // The upload reply is JSON, and only a status of "200" moves the chain
                            // on. Anything else posts message 0, which cancels and offers a retry.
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
     * Depth-first search that returns the first image leaf in child order, or null when the
     * subtree has none. Text and picture leaves are skipped.
     */
    public Model getFirstImage(Model model) {
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                Model _image = getFirstImage(_model);
                if (_image != null) {
                    return _image;
                }
            }
            return null;
        } else if (model.getType().equals("image")) {
            return model;
        }
        return null;
    }

    /**
     * Rewrites each image leaf's affine as 9 floats: values separated by spaces and rows ending in
     * "; ". The identity becomes "1.0 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0 1.0". Group children are
     * rewritten recursively.
     */
    public void changeAffine(Model model) {
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                changeAffine(_model);
            }
        } else if (model.getType().equals("image")) {
            String affine = "";
            float[] ms = UIUtil.stringToFloat(model.getImage_affine());
            for (int i = 0; i < ms.length; i++) {
                float f = ms[i];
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
     * Serialises the whole work with fastjson into a .json file named by the current time in
     * milliseconds, in a json folder on external storage. Any failure returns null, which
     * uploadJson reports as an upload failure.
     */
    public File makeJson() {
        File sdFile = null;
        try {
            LogUtils.e("work name = " + work.getName());
            for (Model model : work.getDetail()) {
                LogUtils.e("model = " + model.getItem_id());
            }
            // 获取完整Json字符串
            String str = JSON.toJSONString(work);
            LogUtils.e("str = " + str);
            File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/json/");
            if (!basePath.exists()) {
                basePath.mkdirs();
            }
            sdFile = new File(basePath, System.currentTimeMillis() + ".json");
            sdFile.createNewFile();
            BufferedReader bufferedReader = null;
            BufferedWriter bufferedWriter = null;
            try {
                // Copies the string into the file in 1024-character blocks.
                bufferedReader = new BufferedReader(new StringReader(str));
                bufferedWriter = new BufferedWriter(new FileWriter(sdFile));
                char[] buf = new char[1024];         //字符缓冲区
                int len;
                while ((len = bufferedReader.read(buf)) != -1) {
                    bufferedWriter.write(buf, 0, len);
                }
                bufferedWriter.flush();
                bufferedReader.close();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so the outer catch sets the result to null and does not return a
                // partial file.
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
     * Same check-then-upload steps as a thumbnail, but the listener receives the file's sha. Any
     * check result other than "404" is treated as a file the server already holds.
     */
    public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {
        if (!isPause) {
            if (file == null) {
                handler_upload.sendEmptyMessage(0);
                return;
            }
            mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {
                @Override
                public void onDone(String result, String sha) {
                    if (result.equals("404")) {
                        mRequestUtil.uploadFile(file, sha, new RequestUtil.onUploadDone() {
                            @Override
                            public void onDone(String result) {
                                LogUtils.e("上传result = " + result);
                                if (JSON.parseObject(result).getString("status").equals("200")) {
                                    LogUtils.e("上传成功" + result);
                                    handler_upload.sendEmptyMessage(6);
                                    // Checked again because the upload callback can arrive after
                                    // onPause.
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
     * Entry point for uploading. The progress dialog it keeps in dialog is the one
     * updateUploadInfos updates, and isProcessing lets onPause cancel the run and onResume restart
     * it.
     */
    public void processWork() {
        isProcessing = true;
        ScApplication.getInstance().dismissDialog();
        dialog = ScApplication.getInstance().showDialogNum(PhotoFramePreview.this, "正在上传...");
        checkWorkState();
    }

    /**
     * Submits the JSON sha and fatherzip. A status of "200" sets state 5 and re-enters the state
     * machine. Any other status or a network error posts message 4.
     */
    public void addWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(PhotoFramePreview.this, "正在提交...");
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


    // 设置上传结束后更新页面的信息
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
                    Intent intent2 = new Intent(this, Share.class);
                    intent2.putExtra("shareId", work.getJson());
                    intent2.putExtra("shareType", work.getType());
                    startActivity(intent2);
                    break;
                case 4:
                    todo = -1;
                    toShare();
                    break;
            }
        } else {
            // Failure resets the counters so the next processWork computes the totals again. The
            // retry button restarts from the saved state, and the other button ends processing.
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            dialog = ScApplication.getInstance().showDialogTwoButton(PhotoFramePreview.this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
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
                                                                     }
            );
            dialog.setCancelText("放弃");
            dialog.setConfirmText("重新上传");
        }
    }

    /**
     * Opens PreBuy with the work as an extra.
     */
    public void toShare() {
        Intent intent = new Intent(this, PreBuy.class);
        intent.putExtra("work", work);
        startActivity(intent);
    }

    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        // Needs the dialog set by processWork, because onPause and resetUploadInfos set dialog to
        // null.
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Only an upload in progress is stopped. The requests are cancelled, the counters and
        // dialog reset, and work set to null so onResume reloads the state saved in the database.
        if (isProcessing) {
            LogUtils.e("isProcessing = " + isProcessing);
            mRequestUtil.cancelUpload();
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
    protected void onStop() {
        super.onStop();
        // Edits are saved before the views are cleaned and removed, because updateWork reads the
        // root RenderLayout.
        updateWork();
        ScApplication.getInstance().isTouch = false;
        for (int i = 0; i < rl_frame.getChildCount(); i++) {
            View view = rl_frame.getChildAt(i);
            if (view instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) view;
                imageItem.clean();
            } else if (view instanceof RenderLayout) {
                RenderLayout renderLayout = (RenderLayout) view;
                renderLayout.clean();
            }
        }
        rl_frame.removeAllViews();
        for (SimpleTarget<Bitmap> target : targets) {
            if (target != null) {
                Glide.clear(target);
            }
        }
        targets.clear();
        // The frame's tag keeps the page index across the teardown. onStart reads index_init to
        // rebuild the page.
        index_init = (int) rl_frame.getTag();
        isRestore = true;
    }

    /**
     * Builds views for one Model. A root group clears the frame and waits for a layout pass so
     * rl_frame has a size, then fits the page with setup. A nested group takes its parent's ratios
     * through convert. Text, image and picture leaves become attrs objects added to the parent
     * RenderLayout.
     */
    private void resolve(final Model model, final ViewGroup parentLayout, GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
                if (parentItemAttrs == null) {
                    // Old page views release their resources before removal, and their Glide
                    // targets are cleared, so loads still in progress for the old page stop.
                    for (int i = 0; i < parentLayout.getChildCount(); i++) {
                        View view = parentLayout.getChildAt(i);
                        if (view instanceof ImageItem) {
                            ImageItem imageItem = (ImageItem) view;
                            imageItem.clean();
                        } else if (view instanceof RenderLayout) {
                            RenderLayout renderLayout = (RenderLayout) view;
                            renderLayout.clean();
                        }
                    }
                    parentLayout.removeAllViews();
                    for (SimpleTarget<Bitmap> target : targets) {
                        if (target != null) {
                            Glide.clear(target);
                        }
                    }
                    targets.clear();
                    // Only one positioning listener may stay on the frame, so the previous one is
                    // removed first.
                    if (ogll != null) {
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
                        ogll = null;
                    }
                    // Runs on every global layout. It fits the root attrs again and lays out the
                    // first child at px, py with the fitted size, which replaces the position the
                    // frame would give it.
                    ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View view = parentLayout.getChildAt(0);
                            if (view != null) {
                                BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
                                setup(attrs);
                                view.setTag(attrs);
                                view.layout((int) attrs.getPx(), (int) attrs.getPy(),
                                        (int) attrs.getPx() + (int) attrs.getWidth(),
                                        (int) attrs.getPy() + (int) attrs.getHeight());
                            }
                        }
                    };
                    pb_mpb.setVisibility(View.VISIBLE);
                    ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                    // One-shot listener that removes itself at the end, even after a failure,
                    // because the catch comes before the removal.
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
                                setup(globalItemAttrs);
                                // Photos are fitted to their slots only once per work, using the
                                // root page's fitted ratios, and the flag is saved at once so a
                                // restart does not refit them.
                                if (!work.isInitAffine()) {
                                    work.setInitAffine(true);
                                    wd.updateWork(work);
                                    for (int i = 0; i < work.getDetail().size(); i++) {
                                        Model _model = work.getDetail().get(i);
                                        initAffine(_model, globalItemAttrs);
                                    }
                                }
                                final RenderLayout renderLayout = new RenderLayout(PhotoFramePreview.this);
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                renderLayout.setModel(model);
                                UIUtil.loadBitmap(PhotoFramePreview.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(),
                                        (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                            @Override
                                            public void onLoad(final Bitmap bitmap) {
                                                // The background callback may not run on the UI
                                                // thread, so the view tree is built inside
                                                // runOnUiThread.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                        // Children are resolved into the root layout before
                                                        // it is attached, and the positioning listener is
                                                        // added just before the root view goes in.
                                                        for (Model _mi : model.getGroup_children()) {
                                                            resolve(_mi, renderLayout, globalItemAttrs);
                                                        }
                                                        ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                                                        vto2.addOnGlobalLayoutListener(ogll);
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
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();
                    final RenderLayout renderLayout = new RenderLayout(this);
                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setModel(model);
                    renderLayout.setLayoutParams(vlp);
                    UIUtil.loadBitmap(this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(),
                            (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                @Override
                                public void onLoad(final Bitmap bitmap) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A nested group with no background bitmap is added
                                            // without one. It is attached before its children are
                                            // resolved.
                                            if (bitmap != null) {
                                                renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                            }
                                            parentLayout.addView(renderLayout);
                                            for (Model _mi : model.getGroup_children()) {
                                                resolve(_mi, renderLayout, globalItemAttrs);
                                            }
                                        }
                                    });
                                }
                            });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
                TextItemAttrs textItemAttrs = new TextItemAttrs();
                textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
                textItemAttrs.setId(model.getItem_id());
                // Each leaf copies its parent's ratios before convert, so every item on a page
                // uses the same scale from model units to screen pixels.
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits a photo into its slot like a centre crop, in screen units. The image is centred on the
     * slot, then scaled about the centre so its shorter side matches the slot, then scaled up
     * again if the other side still falls short. The result is stored as the model's affine, and
     * the ratios are stored for make.
     */
    public void initAffine(Model _model, BaseItemAttrs attrs) {
        if (_model.getType().equals("group")) {
            for (Model model_child : _model.getGroup_children()) {
                initAffine(model_child, attrs);
            }
        } else if (_model.getType().equals("image")) {
            // 需要把每个图片的ratio设置为跟parent赋值
            _model.setRatioW(attrs.getRatioW());
            _model.setRatioH(attrs.getRatioH());
            Matrix matrix = new Matrix();
            matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
            // 根据比例获取框的长宽,以及中心点位置；遮罩的长宽；图片的长宽
            float width_orign = Float.parseFloat(_model.getWidth());
            float height_orign = Float.parseFloat(_model.getHeight());
            float width = (float) (width_orign * attrs.getRatioW());
            float height = (float) (height_orign * attrs.getRatioH());
            float point_w = width / 2;
            float point_h = height / 2;
            // 计算中心点
            LogUtils.d("tiny initaffine point_w : " + point_w);
            LogUtils.d("tiny initaffine point_w : " + point_h);
            // inJustDecodeBounds reads only the width and height from the file header, so no
            // pixels are loaded. With inScaled off, the numbers are the file's own.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_model.getImage_src(), options);
            float image_width_orign = options.outWidth;
            float image_height_orign = options.outHeight;
            // 获取原始的图片长度宽度
            double image_width, image_height;
            LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
            // For a photo that UIUtil reports as rotated, width and height are swapped before
            // scaling, so the fit uses the photo as it appears.
            if (UIUtil.isRotate(_model.getImage_src())) {
                // 旋转90度
                image_width = (float) (image_height_orign * attrs.getRatioH());
                image_height = (float) (image_width_orign * attrs.getRatioW());

            } else {
                image_width = (float) (image_width_orign * attrs.getRatioW());
                image_height = (float) (image_height_orign * attrs.getRatioH());
            }
            float image_point_w = (float) (image_width / 2.0);
            float image_point_h = (float) (image_height / 2.0);

            // Moves the image's centre onto the slot's centre. A 400 x 300 slot and a 500 x 400
            // image, with ratios of 1, give a translation of (-50, -50).
            float dis_w = point_w - image_point_w;
            float dis_h = point_h - image_point_h;

            matrix.postTranslate(dis_w, dis_h);
            LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());
            double image_min = Math.min(image_width, image_height);
            LogUtils.d("tiny image src w: " + image_width);
            LogUtils.d("tiny image src h " + image_height);
            // Continuing the example: the height is shorter, so the other branch runs. Height goes
            // to 300 and width to 375; 375 is less than 400, so a second scale of 1.6 brings the
            // image to 640 x 480. That covers the slot, centred.
            if (image_min == image_width) {
                // 图片宽度较短
                float image_after_scale_w = width;
                double image_ratioWH = image_width / image_height;
                float image_after_scale_h = (float) (image_after_scale_w / image_ratioWH);
                float sx = (float) (image_after_scale_w / image_width);
                float sy = (float) (image_after_scale_h / image_height);
                matrix.postScale(sx, sy, point_w, point_h);

                // The first scale can leave the longer side short of the slot when the slot's
                // shape is more extreme than the photo's. This second scale keeps the aspect and
                // makes the short side match.
                if (image_after_scale_h < height) {
                    float _currentW = image_after_scale_w;
                    float _currentH = image_after_scale_h;

                    float _ratio = _currentW / _currentH;

                    _currentH = height;
                    _currentW = (float) (_currentH * _ratio);

                    float _s = _currentW / image_after_scale_w;
                    float _s2 = _currentH / image_after_scale_h;

                    matrix.postScale(_s, _s2, point_w, point_h);
                }
            } else {
                float image_after_scale_h = height;
                double image_ratioWH = image_width / image_height;
                float image_after_scale_w = (float) (image_after_scale_h * image_ratioWH);
                float sx = (float) (image_after_scale_w / image_width);
                float sy = (float) (image_after_scale_h / image_height);
                matrix.postScale(sx, sy, point_w, point_h);

                if (image_after_scale_w < width) {
                    float _currentW = image_after_scale_w;
                    float _currentH = image_after_scale_h;

                    float _ratio = _currentW / _currentH;

                    _currentW = width;
                    _currentH = (float) (_currentW / _ratio);

                    float _s = _currentW / image_after_scale_w;
                    float _s2 = _currentH / image_after_scale_h;

                    matrix.postScale(_s, _s2, point_w, point_h);
                }
            }
            LogUtils.e("matrixx    postScale    " + matrix.toShortString());
            _model.setImage_affine(UIUtil.matrixToString(matrix));
            LogUtils.e("设置matrix = " + matrix);
        }
    }

    /**
     * Fits an item of the given aspect into rl_frame. It starts from the frame height less 20 dp
     * above and below, then lowers the height in 20 px steps until the width is less than the
     * frame width. A 1200 x 1800 page in a 1080 x 1500 frame with 60 px padding gives 920 x 1380
     * at px 80, with both ratios about 0.767.
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
        int height = 0;
        int width = 0;
        double px = 0;
        double py = 0;
        double ratioW = 0;
        double ratioH = 0;
        int screenRealHeight = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm1 = new DisplayMetrics();
            // getRealMetrics is called by reflection. If the call fails, screenRealHeight stays 0
            // and the simpler branch places the page at the top padding.
            Method method = Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm1);
            screenRealHeight = dm1.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (screenRealHeight <= 0) {
            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int paddingToTop = UIUtil.getInstance(this).convertDIP2PX(20);
            py = paddingToTop;
            height = frameHeight - 2 * paddingToTop;
            width = (int) (height * ratio);
            while (true) {
                if (width < frameWidth) {
                    break;
                }
                height -= 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            // Integer division centres the page horizontally, so an odd gap loses its last pixel.
            px = (frameWidth - width) / 2;
            //计算缩放比例

            ratioW = (double) width / (double) baseItemAttrs.getWidth_origin();
            ratioH = (double) height / (double) baseItemAttrs.getHeight_origin();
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
            int paddingToTop = UIUtil.getInstance(this).convertDIP2PX(20);
            // When the visible display frame reaches the bottom of the real screen, the navigation
            // bar height is taken off the usable height. The page is still centred vertically in
            // the frame's full height.
            if (visibleHeight == screenRealHeight) {
                int navHeight = getNavigationBarHeight();
                frameHeight = frameHeight - navHeight;
            }
            height = frameHeight - 2 * paddingToTop;
            width = (int) (height * ratio);
            while (true) {
                if (width < frameWidth) {
                    break;
                }
                height -= 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            px = (frameWidth - width) / 2;
            py = (rl_frame.getHeight() - height) / 2;
            //计算缩放比例

            ratioW = (double) width / (double) baseItemAttrs.getWidth_origin();
            ratioH = (double) height / (double) baseItemAttrs.getHeight_origin();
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
     * Reads the system navigation bar dimension by its resource name. Returns 0 when the platform
     * does not define it.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        Resources res = getResources();
        int resourceId = res.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Places a 147 x 50 dp button bar just under the photo, in rl_frame coordinates. It adds up
     * the x and y of every enclosing RenderLayout, then adds the item's own position and height. A
     * root at (80, 60) and an item at (100, 200) that is 300 tall give margins of (180, 560).
     */
    public void showButtons(ImageItem imageItem, RenderLayout mpb_buttons_owner, boolean isBlink) {
        hideButtons();
        this.imageItem_change = imageItem;
        this.mpb_buttons_owner = mpb_buttons_owner;
        //过程比较复杂,分为计算坐标,放置两部
        mpb_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);
        View view;
        int px = 0;
        int py = 0;
        ViewParent viewParent = imageItem.getParent();
        while (viewParent instanceof RenderLayout) {
            view = (View) viewParent;
            px += view.getX();
            py += view.getY();
            viewParent = view.getParent();
        }
        px += imageItem.getX();
        py += imageItem.getY();
        py += imageItem.getHeight();
        LogUtils.e("px = " + px + ",py = " + py);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                UIUtil.getInstance(this).convertDIP2PX(147), UIUtil.getInstance(this).convertDIP2PX(50));
        rlp.setMargins(px, py, 0, 0);
        mpb_buttons.setLayoutParams(rlp);
        // A blinking overlay starts transparent and gets no click listeners, so it only shows
        // where the buttons are.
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
     * Removing the overlay and setting mpb_buttons to null is also what stops a running blink
     * animation.
     */
    public void hideButtons() {
        if (mpb_buttons != null) {
            rl_frame.removeView(mpb_buttons);
            mpb_buttons_owner = null;
            mpb_buttons = null;
        }
    }

    /**
     * The buttons fade from 0 to 1 over 500 ms. Each end reverses the animation, so it keeps
     * pulsing until hideButtons clears mpb_buttons or another overlay replaces it, and then the
     * update listener stops it.
     */
    public void blinkButtons() {
        final RelativeLayout blinkTarget = mpb_buttons;
        ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
        boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private FloatEvaluator mEvaluator = new FloatEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Values from 1 to 100 become alphas from 0.01 to 1.0.
                int currentValue = (int) animator.getAnimatedValue();
                float fraction = currentValue / (float) 100;
                Float alpha = mEvaluator.evaluate(fraction, 0, 1);
                if (mpb_buttons == null || blinkTarget != mpb_buttons) {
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
                ValueAnimator va = (ValueAnimator) animation;
                // Reversing from inside the end callback makes the reversed run end too, so the
                // animation swings back and forth until the update listener cancels it.
                va.reverse();
            }
        });
        boerderAnimator.setDuration(500).start();
    }

    /**
     * Saves the edited page into the work. The root RenderLayout's save() gives a model that
     * replaces the entry at the frame's tag index, and the work is then stored. Nothing happens
     * when work is null, as after a pause during processing, or when no page is built yet.
     */
    public void updateWork() {
        if (work == null) {
            return;
        }
        RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
        if (rootlayout == null) {
            return;
        }
        Model model = rootlayout.save();
        int nowIndex = (int) rl_frame.getTag();
        List<Model> models = work.getDetail();
        models.remove(nowIndex);
        models.add(nowIndex, model);
        wd.updateWork(work);
    }

    private void initData() {
        // Message 1 builds the page for index_init, 100 ms after this call.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        ((TextView) ll_titlebar_right.getChildAt(0)).setText("购买");
        tv_titlebar_center = (TextView) findViewById(R.id.tv_titlebar_center);
        tv_titlebar_center.setText("预览");
        tv_mpb_thumbs = (TextView) findViewById(R.id.tv_mpb_thumbs);
        tv_mpb_thumbs.setVisibility(View.GONE);
        pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
        vs_frame = (ViewStub) findViewById(R.id.vs_frame);
    }

    /**
     * Assigns photos to image leaves in depth-first order through the shared addIndex, so
     * numbering carries on across pages. A slot with no photo left throws, and is logged and left
     * unchanged.
     */
    public void setImageInfo(Model model) {
        try {
            if (model.getType().equals("group")) {
                for (Model _model : model.getGroup_children()) {
                    setImageInfo(_model);
                }
            } else if (model.getType().equals("image")) {
                Image image = images.get(addIndex);
                model.setImage_src(image.getPath());// 原图
                model.setImage_local(image.getPath());// 原图
                addIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("加载模型数量错误");
        }
    }

    /**
     * Next photo to hand out in setImageInfo. It is set only during onCreate's fresh-edit path.
     */
    int addIndex = 0;

    /**
     * Returns null and finishes the activity when the stored work is missing. onCreate then
     * returns because work is null.
     */
    private List<Image> getImageListFromDateBase() {
        work = getWorkFromDataBase();
        if (work == null) {
            LogUtils.e("还原作品出错!");
            finish();
            return null;
        }
        return work.getThumbs_local();
    }

    private Work getWorkFromDataBase() {
        // Looks the work up by the id of the work from the intent, which must still be set here.
        return wd.queryOneById(work.getMid());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                doFinish();
                break;
            case R.id.ll_titlebar_right:
                // Ignored while an upload runs. Without a user, Login opens and a successful login
                // starts rendering through message 3. Otherwise the current edits are saved, the
                // page items and thumbnails cleared, make state reset on every page, and rendering
                // starts from page 0.
                if (!isProcessing) {
                    User user = ScApplication.getInstance().getUser_2();
                    if (user == null) {
                        startActivityForResult(new Intent(this, Login.class), 0);
                    } else {
                        // 更新work
                        updateWork();
                        ScApplication.getInstance().sendTouchImageEvent(sendcout);
                        sendcout++;
                        String work_string = JSON.toJSONString(work);
                        LogUtils.e("work_string = " + work_string);
                        index = 0;
                        items.clear();
                        thumbs.clear();
                        for (Model model : models) {
                            resetMake(model);
                        }
                        initLoad();
                        makeAll(models);
                    }
                }
                break;
            case R.id.rl_mpb_change:
                // Opens the album to pick a replacement. imageItem_change is kept so
                // onActivityResult can update that slot.
                mpb_buttons_owner.hideBorder();
                hideButtons();
                Intent intent2 = new Intent(this, ChoosePhotoAlbum.class);
                intent2.putExtra("isChange", true);
                startActivityForResult(intent2, 0);
                break;
            case R.id.rl_mpb_turn:
                mpb_buttons_owner.hideBorder();
                hideButtons();
                // Turn and mirror act on the selected slot at once, then drop the selection.
                imageItem_change.turn(90);
                imageItem_change = null;
                break;
            case R.id.rl_mpb_mirror:
                mpb_buttons_owner.hideBorder();
                hideButtons();
                imageItem_change.mirror();
                imageItem_change = null;
                break;
        }
    }

    /**
     * 依次合成每个模型的缩略图
     */
    private void makeAll(List<Model> models) {
        if (index < models.size()) {
            make(models.get(index));
        } else {
            LogUtils.e("全部完成");
            removeLoad();
            items.add(0, null);//第一个Item为空
            if (work.getState() < 5) {
                todo = 4;
                processWork();
            } else {
                toShare();
            }
            ll_titlebar_right.setClickable(true);
        }
    }

    /**
     * Clears the maked flag and sets makeIndex to 0 across the subtree, so make draws each group's
     * background and walks its children again from the first.
     */
    private void resetMake(Model model) {
        model.setMaked(false);
        model.setMakeIndex(0);
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                resetMake(_model);
            }
        }
    }

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss does not throw when the transaction comes after the activity has
        // saved its state, as with a callback that arrives late. A plain commit would throw there.
        transaction.commitAllowingStateLoss();
    }

    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Draws one model into rootCanvas at ratio scale and reports completion through message 0. The
     * first call for a page allocates the bitmap at the root size and fills it white. Groups draw
     * their background once, then walk their children one by one by makeIndex.
     */
    private void make(final Model model) {
        if (rootCanvas == null) {
            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }
        float _x = 0;
        float _y = 0;
        Model parentModel = model.getModel();// 这个父模型的类型一定是group
        // Adds up the offsets of every ancestor except the root, whose own x and y are left out.
        // An image at (50, 40) inside a group at (100, 200) gives (150, 240), drawn at (75, 120).
        while (parentModel != null && parentModel.getModel() != null) {
            _x += Float.parseFloat(parentModel.getX());
            _y += Float.parseFloat(parentModel.getY());
            parentModel = parentModel.getModel();
        }
        _x += Float.parseFloat(model.getX());
        _y += Float.parseFloat(model.getY());
        LogUtils.e("_x = " + _x);
        LogUtils.e("_y = " + _y);
        final float px = _x;
        final float py = _y;
        if (model.getType().equals("group")) {
            // A group already drawn either makes its next child or, once makeIndex passes the last
            // child, reports itself done. Each child gets its parent link first, so handler
            // message 0 can move the parent on.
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
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio),
                        (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                            @Override
                            public void onLoad(Bitmap bitmap) {
                                if (bitmap != null) {
                                    rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                                } else {
                                    //使用透明方式填充空白
                                    paint.setAlpha(0);
                                    rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                                    paint.setAlpha(255);
                                }
                                model.setMaked(true);
                                if (model.getMakeIndex() < model.getGroup_children().size()) {
                                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                                    LogUtils.e("_model.getType() = " + _model.getType());
                                    _model.setModel(model);
                                    make(_model);
                                } else {
                                    // A group with no children calls make on itself again. It is
                                    // now marked as drawn, so it reports done at once.
                                    make(model);
                                }
                            }
                        });
            }

        } else if (model.getType().equals("image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);
            int outWidth, outHeight;
            // The target size is the file size times ratio, with width and height swapped for a
            // rotated photo, which matches the dimensions initAffine used.
            if (UIUtil.isRotate(model.getImage_src())) {
                // 旋转90度
                outWidth = (int) (options.outHeight * ratio);
                outHeight = (int) (options.outWidth * ratio);
            } else {
                outWidth = (int) (options.outWidth * ratio);
                outHeight = (int) (options.outHeight * ratio);
            }
            SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // A photo that fails to load still reports done, so the page goes on without
                    // it.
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
                    // The layer isolates the slot rectangle, so the mask's DST_IN blend affects
                    // only the photo drawn after it.
                    final int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);
                    // 1.将原始affine按比例修改后保存回去
                    Matrix matrix_orign = new Matrix();
                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);
                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
                    float[] f2 = new float[9];
                    matrix_orign.getValues(f2);
                    // Translation is divided by the ratios saved by initAffine, turning screen
                    // units back into model units. A translation of 100 with ratioW 0.5 becomes
                    // 200, and that value is written back to the model.
                    f2[2] *= (float) (1.0 / model.getRatioW());
                    f2[5] *= (float) (1.0 / model.getRatioH());
                    matrix_orign.setValues(f2);
                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());
                    model.setImage_affine(UIUtil.matrixToString(matrix_orign));
                    // 2.加上父控件位移
                    matrix_orign.postTranslate(px, py);
                    // 3.修改matrix大小
                    float[] f = new float[9];
                    matrix_orign.getValues(f);
                    // Only the translation is scaled by ratio, because the bitmap was already
                    // requested at ratio times the file size.
                    f[2] *= ratio;
                    f[5] *= ratio;
                    matrix_orign.setValues(f);
                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);
                    if (!TextUtils.isEmpty(model.getImage_mask())) {
                        RequestUtil ru = new RequestUtil();
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {
                                try {
                                    SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {
                                        @Override
                                        public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> animation) {
                                            // DST_IN keeps the photo's pixels only where the mask
                                            // is opaque. The mask is stretched over the slot
                                            // rectangle, then the layer is restored onto the page
                                            // and completion is posted.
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
                                    Glide.with(PhotoFramePreview.this).load(file.getAbsolutePath()).asBitmap()
                                            .format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop()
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
                        msg.what = 0;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                }
            };
            Glide.with(this).load("file://" + model.getImage_src()).asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop()
                    .into(target_image);
            targets.add(target_image);

        } else if (model.getType().equals("text")) {
            LogUtils.e("make text");
            if (!TextUtils.isEmpty(model.getText_text())) {
                // Text is drawn in grey at its size times ratio and centred horizontally. The
                // baseline centres the font's extent between the rectangle's top and bottom. Empty
                // text draws nothing but still reports done.
                Paint paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                paintText.setColor(Color.parseColor("#444444"));
                paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paintText.setAntiAlias(true);
                paintText.setTextAlign(Paint.Align.CENTER);
                RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);
                Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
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
            // A picture file is fetched, its bounds read for the target size, and the image
            // stretched into the slot rectangle. With no source it reports done at once.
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
                        Glide.with(PhotoFramePreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                            @Override
                            public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                // Checks rootCanvas because the callback can arrive after the page
                                // was saved and the canvas set to null.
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


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key goes through the same discard dialog as the left title button and does not
        // close the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void doFinish() {
        // The first listener deletes the work from the database, opens RahmenInfo and finishes.
        // The second only closes the dialog.
        ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(PhotoFramePreview.this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
            @Override
            public void onTrigger() {
                ScApplication.getInstance().dismissDialog();
                wd.deleteWorkByID(work.getMid());
                startActivity(new Intent(PhotoFramePreview.this, RahmenInfo.class));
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

}
