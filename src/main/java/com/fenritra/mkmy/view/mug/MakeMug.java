/*
 * Shows a mug design's pages for preview and editing, renders every page off-screen into a JPEG,
 * then uploads and submits the work through a stored state machine. On create, the picked photos
 * are written into the image slots of each page model. A delayed message then inflates the frame
 * and builds the first page's view tree with resolve, which fits the page to the frame through
 * setup and centres each photo once with initAffine. The buy button saves the shown page into the
 * work and starts makeAll, which draws models one at a time into a shared root canvas; handler
 * message 0 moves from each finished child to its parent and from each finished page to the next.
 * After the last page, processWork runs checkWorkState, which uploads thumbnails and the JSON and
 * then submits, storing each new state through WorkDao so that a resume after a pause restarts at
 * the stored state.
 */
package com.fenritra.mkmy.view.mug;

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
import com.fenritra.mkmy.items.PictureItem;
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

/**
 * Handles clicks for the title bar and for the strip of turn, mirror and change buttons. Most of
 * its state lives in fields shared between the render chain, the upload chain and the lifecycle
 * callbacks, so the order of those calls matters.
 */
public class MakeMug extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "MakeMug";

    private LinearLayout ll_titlebar_left;
    private LinearLayout ll_titlebar_right;
    private TextView tv_titlebar_center;
    private TextView tv_mpb_thumbs;
    private ProgressBar pb_mpb;
    private ViewStub vs_frame;
    private RelativeLayout rl_frame;

    /**
     * The button strip currently attached to rl_frame, and the RenderLayout whose border is hidden
     * when one of its buttons is pressed. Both are replaced by showButtons and cleared together by
     * hideButtons.
     */
    private RelativeLayout mpb_buttons;
    private RenderLayout mpb_buttons_owner;

    /**
     * Progress fragment; the render handler updates it with a percentage, and removeLoad removes
     * it when writing a page fails.
     */
    private Load load;

    /**
     * Every state change and every saved edit of the work is written through this DAO. The upload
     * chain relies on this so that it can resume from the stored state.
     */
    private WorkDao wd;

    /**
     * Static and shared by all instances. onPause and onDestroy set it to null, so code that runs
     * after a pause reloads it through workId from the DAO before using it.
     */
    public static Work work;
    String workId;

    ScDialog dialog;

    /**
     * Shared instance for file checks and uploads, so that cancelUpload in onPause and onDestroy
     * reaches the transfer in progress. Other requests use fresh instances tagged with TAG and are
     * cancelled through RequestUtil.cancel(TAG).
     */
    private RequestUtil mRequestUtil;

    private Paint paint;

    /**
     * Photos picked by the user, in the order they fill image slots. When the pick list is empty
     * they are restored from the stored work's thumbs_local.
     */
    private List<Image> images;

    /**
     * Layout listener that keeps the root page view positioned. resolve removes the old one before
     * creating a new one, so that only one is registered at a time.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;

    /**
     * Set by onStop, which tears down the page views and records the shown page in index_init.
     * onStart then rebuilds that page and clears the flag.
     */
    boolean isRestore = false;

    int index_init = 0;

    /**
     * Counter passed to sendTouchImageEvent on each buy click; it is incremented after each send,
     * so the first click sends 0.
     */
    int sendcout = 0;

    public boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_photoframe);
        PushAgent.getInstance(this).onAppStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRequestUtil = new RequestUtil();
        wd = new WorkDao(this);
        // The intent must carry a serialized Work; its mid is kept in workId so the work can be
        // re-read from the database after the static field is cleared.
        work = (Work) getIntent().getSerializableExtra("work");
        workId = work.getMid();
        // Photos from the application singleton mean this is a fresh edit. Each image slot of
        // every page, in depth-first order, gets the next photo path through the running addIndex.
        // The list is then stored on the work and persisted, so a later restore can read it back.
        images = ScApplication.getInstance().getChooseImages();
        initView();
        paint = new Paint();
        // Shared white fill paint. make clears each page canvas with it and temporarily changes
        // its alpha and transfer mode, always resetting them after the draw.
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        if (images != null && images.size() != 0) {
            models = work.getDetail();
            for (int i = 0; i < models.size(); i++) {
                Model model = models.get(i);
                setImageInfo(model);
            }
            work.setThumbs_local(images);
            wd.updateWork(work);
        } else {
            // With no fresh pick list the work is restored from the database and its stored photo
            // list is used instead.
            images = getImageListFromDateBase();
            models = work.getDetail();
        }
        // Page building waits for the delayed message posted here, because the frame stub is
        // inflated only in that message.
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

    /**
     * Glide targets for the current page or render pass. They are cleared whenever the views are
     * torn down or a page finishes rendering, so that pending loads do not draw into discarded
     * canvases or views.
     */
    List<SimpleTarget<Bitmap>> targets = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();
        if (isRestore) {
            // The page index is kept as the frame's tag; updateWork and onStop read it back to
            // know which model the shown page belongs to.
            rl_frame.setTag(index_init);
            resolve(work.getDetail().get(index_init), rl_frame, null);
            isRestore = false;
        }
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        // A state of 5 or higher means the work has already been submitted, so every preview item
        // is marked as not editable.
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
        // onPause cancelled the chain and cleared work and the counters, so the work is re-read
        // and processWork re-enters checkWorkState at the stored state. The totals are recomputed
        // there because uploadTotal is back to 0.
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
        // Stops any transfer, then deletes the raw page JPEGs in thumbs and the copies returned by
        // saveFileToLocal that are held in items. Null entries in items, such as the placeholder
        // at position 0, are skipped.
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
        work = null;
    }

    /**
     * Carries upload events to the UI thread: 0 failure, 1 success, 2 new progress maximum, 3
     * start rendering, 4 submit failed, 5 check failed, 6 one file done. Every message is dropped
     * while paused. Returning false lets the Handler's own handleMessage run after this callback.
     */
    Handler handler_upload = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (!isPause) {
                switch (msg.what) {
                    case 0://上传失败
                        mRequestUtil.cancelUpload();
                        resetUploadInfos(false);
                        break;
                    case 1://上传成功
                        resetUploadInfos(true);
                        break;
                    case 2://更新进度条最大值
                        updateUploadInfos();
                        break;
                    case 3://打开本地处理

                        // Sent from onActivityResult when the returned intent reports success; it
                        // renders all pages as the buy button would.
                        makeAll(models);

                        break;
                    case 4://提交出错，需要重新提交
                        ScApplication.getInstance().dismissDialog();
                        // Two-button dialog: one listener gives up and clears isProcessing so the
                        // buy button works again, the other retries the submission with the same
                        // stored JSON id.
                        dialog = ScApplication.getInstance().showDialogTwoButton(MakeMug.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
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
                                //开始提交
                                addWork();
                            }
                        });
                        dialog.setCancelText("放弃");
                        dialog.setConfirmText("重新提交");
                        break;
                    case 5://校验失败，需要重新校验
                        ScApplication.getInstance().dismissDialog();
                        // Same two-button pattern as the submit failure above, but the retry
                        // listener reruns checkWork.
                        dialog = ScApplication.getInstance().showDialogTwoButton(MakeMug.this, "由于您的网络原因校验失败", 2, new ScDialog.OnTriggerlistener() {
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
                    case 6://进度条进度+1
                        // Counts one finished file, whether it was uploaded or already present on
                        // the server, then redraws the progress dialog.
                        uploadedNum++;
                        updateUploadInfos();
                        break;
                }
            }
            return false;
        }
    });

    /**
     * Set only while it is 0, so re-entering a state does not reset the total. It is thumbs.size()
     * + 1 when starting at state 1 (thumbnails plus the JSON file), or 1 when starting at state 2.
     */
    private int uploadTotal = 0;//需上传数量

    private int uploadedNum = 0;//已经上传数量

    /**
     * Index of the thumbnail being uploaded. It starts at -1 because uploadThumbs increments it
     * before use.
     */
    private int uploadIndex = -1;//当前上传数量

    /**
     * Sends the stored JSON id and fatherzip to the check endpoint. A response with status "200"
     * moves the work to state 6 and persists it. Any other status or a network error posts message
     * 5, which offers a retry.
     */
    public void checkWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(MakeMug.this, "正在校验...");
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
     * The upload state machine. Each case does one step, persists the next state and calls itself
     * again, so a restart after a pause continues from the last stored step. A fresh work goes 0,
     * 1 (thumbnails), 2 (photo digests and JSON), 3 (submit), 5 (done, message 1). Nothing runs
     * while paused.
     */
    public void checkWorkState() {
        if (!isPause) {
            switch (work.getState()) {
                case 0://渲染成功，生成PreviewImageItem
                    LogUtils.e("当前状态 = STATE_INIT");
                    work.setState(1);
                    wd.updateWork(work);
                    checkWorkState();
                    break;
                case 1://当前状态正常
                    LogUtils.e("当前状态 = STATE_MAKED");

                    if (uploadTotal == 0) {
                        // For example, three rendered pages give a total of 4: three thumbnails
                        // plus the JSON file.
                        uploadTotal = thumbs.size() + 1;
                        handler_upload.sendEmptyMessage(2);
                    }

                    uploadThumbs(new RequestUtil.OnFinishlistener() {

                        @Override
                        public void onFinish(Object result) {
                            // Built from items rather than thumbs, so the paths are the
                            // saveFileToLocal copies; the null placeholder that makeAll inserts is
                            // skipped.
                            List<String> _thumbs = new ArrayList<>();
                            for (PreviewImageItem pi : items) {
                                if (pi != null) {
                                    _thumbs.add(pi.getThumb());
                                }
                            }
                            work.setThumbs(_thumbs);
                            // When the work has a name model the second thumbnail becomes the
                            // cover, otherwise the first. The list must therefore hold two entries
                            // in the first case.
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
                        // On every page except those typed "cover", each image leaf's image_src is
                        // replaced with "<byte length>-<digest>" of its local file. For example, a
                        // 52341-byte photo gives "52341-" followed by the digest from
                        // encodeSHA256.
                        if (!(model.getModeltype() != null && model.getModeltype().equals("cover"))) {
                            List<Model> _images = getImages(model);
                            for (Model imageModel : _images) {
                                File file = new File(imageModel.getImage_local());
                                long length = file.length();
                                String sha = mRequestUtil.encodeSHA256(file);
                                String param = String.valueOf(length) + "-" + sha;
                                imageModel.setImage_src(param);
                            }
                        }
                    }
                    if (uploadTotal == 0) {
                        uploadTotal = 1;
                        handler_upload.sendEmptyMessage(2);
                    }
                    // Rewrites every image affine into the semicolon-separated row form before the
                    // work is serialized into the JSON file.
                    for (Model model : work.getDetail()) {
                        changeAffine(model);
                    }
                    // The value passed to onFinish is the digest returned by uploadJson; it
                    // becomes the work's JSON id sent by addWork and checkWork.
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
                case 4:
                    // No step leaves this state here; the machine stops after logging.
                    LogUtils.e("当前状态 = STATE_ORIGINED");
                    break;
                case 5:
                    LogUtils.e("当前状态 = STATE_SUBMITED");
                    isProcessing = false;
                    handler_upload.sendEmptyMessage(1);
                    break;
                case 6:
                    // Reached only through checkWork; the chain ends here after logging.
                    LogUtils.e("当前状态 = STATE_CHECKED");
                    break;
            }
        }
    }

    /**
     * Uploads thumbnails one at a time: each successful callback calls this method again for the
     * next index. Past the last index it resets uploadIndex to -1 and calls ofl. While paused it
     * returns without doing anything, which ends the chain.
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
     * Asks the server about the file first. "404" means it is missing, so it is uploaded with the
     * digest from the check. "200" means it is already stored, so it only counts towards progress.
     * A failed check or upload posts message 0.
     */
    public void doUploadThumbs(final File file, final RequestUtil.OnFinishlistener ofl) {
        mRequestUtil.checkFile(TAG, file, new RequestUtil.onCheckDone() {

            @Override
            public void onDone(String result, final String sha) {
                LogUtils.e("校验 result = " + result);
                if (result.equals("404")) {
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
     * Collects the image leaves under a model depth-first, descending through groups. Text and
     * picture models add nothing, so a page without photos yields an empty list.
     */
    public List<Model> getImages(Model model) {
        List<Model> list = new ArrayList<>();
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                List<Model> findModels = getImages(_model);
                if (findModels != null) {
                    list.addAll(findModels);
                }
            }
        } else if (model.getType().equals("image")) {
            list.add(model);
        }
        return list;
    }

    /**
     * Turns a stored 9-value matrix into three rows of three values separated by "; ". For
     * example, the identity becomes "1.0 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0 1.0": a space follows each
     * value except after index 2 and 5, which get "; ", and index 8, which gets nothing.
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
     * Serializes the whole work with fastjson into a new timestamped .json file under
     * mkmy/user/json on external storage. On any failure it returns null, which uploadJson reports
     * as upload failure.
     */
    public File makeJson() {
        File sdFile = null;
        try {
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

            sdFile = new File(basePath, System.currentTimeMillis() + ".json");
            sdFile.createNewFile();
            BufferedReader bufferedReader = null;
            BufferedWriter bufferedWriter = null;
            try {
                bufferedReader = new BufferedReader(new StringReader(str));

                bufferedWriter = new BufferedWriter(new FileWriter(sdFile));

                // Copies the string in 1024-char chunks through a reader and a writer; the finally
                // block closes both again, which has no effect on buffered streams that are
                // already closed.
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
                // Rethrown so that the outer catch turns the failure into a null result instead of
                // returning a partly written file.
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
     * Same check-then-upload flow as doUploadThumbs, but any check result other than "404" is
     * treated as already stored. On success ofl receives the digest, unless the activity has
     * paused meanwhile.
     */
    public void uploadJson(final File file, final RequestUtil.OnFinishlistener ofl) {
        if (!isPause) {
            if (file == null) {
                handler_upload.sendEmptyMessage(0);
                return;
            }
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
     * Action to run after a successful upload; resetUploadInfos resets it to -1 once the action
     * runs.
     */
    private int todo = -1;//0保存，1封存，2返回主页，3分享，4去预览

    /**
     * Marks processing so that the buy button is ignored and onPause cancels the work, shows the
     * numbered progress dialog that updateUploadInfos drives, and enters the state machine at the
     * work's current state.
     */
    public void processWork() {
        isProcessing = true;
        ScApplication.getInstance().dismissDialog();
        dialog = ScApplication.getInstance().showDialogNum(MakeMug.this, "正在上传...");
        checkWorkState();
    }

    /**
     * Sends the stored JSON id and fatherzip to the submit endpoint. Status "200" moves to state
     * 5, which ends the chain with message 1; any other status or a network error posts message 4.
     */
    public void addWork() {
        ScApplication.getInstance().dismissDialog();
        ScApplication.getInstance().showDialogNoButton(MakeMug.this, "正在提交...");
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

    public void resetUploadInfos(boolean isSuccess) {
        ScApplication.getInstance().dismissDialog();
        dialog = null;
        if (isSuccess) {
            //根据todo判断下一步动作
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
                    Intent intent = new Intent(MakeMug.this, Main.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing Main back and finishes the
                    // activities above it instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case 3:
                    todo = -1;
                    Intent intent1 = new Intent(MakeMug.this, Share.class);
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
            // A retry goes through processWork, so it restarts at the stored state. Thumbnails
            // that already reached the server answer "200" on the check and only advance the
            // progress bar.
            uploadTotal = 0;
            uploadedNum = 0;
            uploadIndex = -1;
            dialog = ScApplication.getInstance().showDialogTwoButton(MakeMug.this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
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
                    //开始上传
                    processWork();
                }
            });
            dialog.setCancelText("放弃");
            dialog.setConfirmText("重新上传");
        }
    }

    public void toShare() {
        Intent intent1 = new Intent(MakeMug.this, PreBuy.class);
        intent1.putExtra("work", work);
        startActivity(intent1);
    }

    /**
     * Uses the dialog created by processWork. It is reached only through handler_upload, which
     * drops messages while paused, when that dialog has been cleared.
     */
    public void updateUploadInfos() {
        LogUtils.e("共需上传 = " + uploadTotal);
        LogUtils.e("已经上传 = " + uploadedNum);
        dialog.setProgressMax(uploadTotal);
        dialog.setProgress(uploadedNum);
    }

    boolean isPause = false;

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Only an active upload is interrupted: transfers and tagged requests are cancelled,
        // isPause makes pending callbacks and messages do nothing, and work is cleared so onResume
        // reads the last stored state.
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
        // The shown page is saved into the work before its views are torn down, since
        // RenderLayout.save reads the live views.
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
        // The page index is taken from the frame tag before onStart needs it, and isRestore makes
        // onStart rebuild that page.
        index_init = (Integer) rl_frame.getTag();
        isRestore = true;
    }

    /**
     * Builds the view tree for one model. The outer page group waits for a layout pass to size the
     * page. Nested groups and leaves take the scale ratios of their parent's attrs and are added
     * to the parent RenderLayout. Any exception is printed and the model is skipped.
     */
    private void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {//组
                if (parentItemAttrs == null) {//代表最外层的group
                    // Clears the previous page: each child releases its resources, views and
                    // pending Glide loads are dropped, and the old repositioning listener is
                    // removed.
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
                            // On every layout pass, setup is rerun on the root page's attrs and
                            // the root view is forced to px, py with the fitted size. This keeps
                            // the page centred in the frame whenever the frame lays out again.
                            View view = parentLayout.getChildAt(0);
                            if (view != null) {
                                BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
                                setup(attrs);
                                view.setTag(attrs);
                                view.layout((int) attrs.getPx(), (int) attrs.getPy(), (int) attrs.getPx() + (int) attrs.getWidth(), (int) attrs.getPy() + (int) attrs.getHeight());
                            }
                        }
                    };
                    pb_mpb.setVisibility(View.VISIBLE);
                    ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
                    // Waits for a layout pass because setup needs rl_frame's measured width and
                    // height. The listener removes itself at the end, so it runs once.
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
                                // initAffine post-multiplies the stored matrix, so running it
                                // twice would shift and scale photos again. A flag persisted on
                                // the work limits it to the first build, and it covers every page
                                // because all pages share the frame's fit.
                                if (!work.isInitAffine()) {
                                    work.setInitAffine(true);
                                    wd.updateWork(work);
                                    for (int i = 0; i < work.getDetail().size(); i++) {
                                        Model _model = work.getDetail().get(i);
                                        initAffine(_model, globalItemAttrs);
                                    }
                                }
                                final RenderLayout renderLayout = new RenderLayout(MakeMug.this);
                                // The root layout gets the fitted size, and its attrs, carrying
                                // position and scale ratios, are kept as the view tag for ogll and
                                // for child layout.
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                                //保存group的xy，缩放系数
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                renderLayout.setModel(model);
                                UIUtil.loadBitmap(MakeMug.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {

                                    @Override
                                    public void onLoad(final Bitmap bitmap) {
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                // Children are resolved only after the background
                                                // has arrived. The repositioning listener is
                                                // registered before the page is added, so it sees
                                                // the layout caused by the add.
                                                for (Model _mi : model.getGroup_children()) {
                                                    resolve(_mi, renderLayout, globalItemAttrs);
                                                }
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
                } else {//组内的嵌套组
                    // Nested groups do not refit; they inherit the page's ratios, and convert
                    // turns the model's origin coordinates into view coordinates with them.
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();
                    final RenderLayout renderLayout = new RenderLayout(MakeMug.this);
                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setModel(model);
                    renderLayout.setLayoutParams(vlp);
                    UIUtil.loadBitmap(MakeMug.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                        @Override
                        public void onLoad(final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A group without a usable background is still added with its
                                    // children, just with no background drawable.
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
                // Leaf attrs objects are handed to RenderLayout.addView, which creates the view
                // for them; the parent must therefore be a RenderLayout.
                ViewGroup parentLayout1 = (RenderLayout) parentLayout;
                ((RenderLayout) parentLayout1).addView(textItemAttrs);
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
                ViewGroup parentLayout1 = (RenderLayout) parentLayout;
                ((RenderLayout) parentLayout1).addView(imageItemAttrs);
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
                ViewGroup parentLayout1 = (RenderLayout) parentLayout;
                ((RenderLayout) parentLayout1).addView(textItemAttrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each image leaf's stored matrix so that the photo is centred in its slot and scaled to
     * cover it while keeping its aspect ratio. The ratios are copied onto the model because make
     * later converts the translation back to model units with them.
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
            // Slot size and photo size are both in view pixels: model size times the page's
            // ratios. When isRotate is true the photo's decoded width and height are swapped.
            float width = (float) (width_orign * attrs.getRatioW());
            float height = (float) (height_orign * attrs.getRatioH());

            float point_w = width / 2;
            float point_h = height / 2;

            LogUtils.d("tiny initaffine point_w : " + point_w);
            LogUtils.d("tiny initaffine point_w : " + point_h);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the dimensions are read into outWidth and outHeight; no
            // bitmap is allocated.
            BitmapFactory.decodeFile(_model.getImage_src(), options);

            double image_width;
            double image_height;


            float image_width_orign = options.outWidth;
            float image_height_orign = options.outHeight;

            LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));

            if (UIUtil.isRotate(_model.getImage_src())) {
                image_width = (float) (image_height_orign * attrs.getRatioH());
                image_height = (float) (image_width_orign * attrs.getRatioW());
            } else {
                image_width = (float) (image_width_orign * attrs.getRatioW());
                image_height = (float) (image_height_orign * attrs.getRatioH());
            }
            float image_point_w = (float) (image_width / 2);
            float image_point_h = (float) (image_height / 2);

            //应平移相差位
            float dis_w = point_w - image_point_w;
            float dis_h = point_h - image_point_h;

            // Moving the photo's centre onto the slot's centre first means the scales below, all
            // taken about the slot centre, keep it centred.
            matrix.postTranslate(dis_w, dis_h);
            LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

            // The shorter side decides which dimension is matched first. For example, a 200x100
            // slot and a 400x300 photo at ratio 1: the translate is (-100,-100); height is
            // shorter, so the photo is scaled by 1/3 to 133x100; that is narrower than 200, so a
            // second scale of 1.5 gives 200x150, covering the slot.
            double image_min = Math.min(image_width, image_height);

            LogUtils.d("tiny image src w: " + image_width);
            LogUtils.d("tiny image src h " + image_height);

            float sx;
            float sy;
            if (image_min == image_width) {
                float currentW = width;
                double image_ratioWH = image_width / image_height;
                float currentH = (float) (currentW / image_ratioWH);

                float image_after_scale_w = currentW;
                float image_after_scale_h = currentH;

                sx = (float) (currentW / image_width);
                sy = (float) (currentH / image_height);

                // If matching the width leaves the photo shorter than the slot, it is scaled up
                // again, uniformly, until its height fills the slot.
                matrix.postScale(sx, sy, point_w, point_h);

                //以中心为缩放点，不足时再放大铺满
                if (image_after_scale_h < height) {
                    float currentH1 = height;
                    float scale = image_after_scale_w / image_after_scale_h;
                    float currentW1 = (float) (currentH1 * scale);

                    sx = currentW1 / image_after_scale_w;
                    sy = currentH1 / image_after_scale_h;

                    matrix.postScale(sx, sy, point_w, point_h);
                }
            } else {
                float currentH = height;
                double image_ratioWH = image_width / image_height;
                float currentW = (float) (currentH * image_ratioWH);

                float image_after_scale_w = currentW;
                float image_after_scale_h = currentH;

                sx = (float) (currentW / image_width);
                sy = (float) (currentH / image_height);

                matrix.postScale(sx, sy, point_w, point_h);


                if (image_after_scale_w < width) {
                    float currentW1 = width;
                    float scale = image_after_scale_w / image_after_scale_h;
                    float currentH1 = (float) (currentW1 / scale);

                    sx = currentW1 / image_after_scale_w;
                    sy = currentH1 / image_after_scale_h;

                    matrix.postScale(sx, sy, point_w, point_h);
                }
            }

            LogUtils.e("matrixx    postScale    " + matrix.toShortString());

            _model.setImage_affine(UIUtil.matrixToString(matrix));

            LogUtils.e("设置matrix = " + matrix);
        }
    }

    /**
     * Fits the page's aspect ratio into rl_frame, leaving 20dp above and below, and shrinks the
     * height 20px at a time until the width is less than the frame's. For example, a 1080x1500
     * frame, 60px padding and a 2000x1000 page start at 1380 high and end at 520x1040, with px 20
     * and both ratios 0.52.
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        double width_origin = baseItemAttrs.getWidth_origin();
        double height_origin = baseItemAttrs.getHeight_origin();
        double ratio = width_origin / height_origin;
        double py = 0, px = 0;
        double ratioW = 0;
        double ratioH = 0;
        int width = 0, height = 0;
        int realHeight = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm1 = new DisplayMetrics();
            // getRealMetrics is called through reflection; if that fails, realHeight stays 0 and
            // the simpler branch below is used.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm1);
            realHeight = dm1.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (realHeight <= 0) {
            int rl_frame_width = rl_frame.getWidth();
            int rl_frame_height = rl_frame.getHeight();
            int padding = UIUtil.getInstance(MakeMug.this).convertDIP2PX(20);
            height = rl_frame_height - padding * 2;
            width = (int) (height * ratio);
            py = padding;
            while (width >= rl_frame_width) {
                height = height - 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            px = (rl_frame_width - width) / 2;
            ratioW = width / width_origin;
            ratioH = height / height_origin;
            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(height);
            baseItemAttrs.setRatioW(ratioW);
            baseItemAttrs.setRatioH(ratioH);
            baseItemAttrs.setPx(px);
            baseItemAttrs.setPy(py);
        } else {
            Rect r = new Rect();
            //获取可见区域
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int bottomAvailableHeight = r.bottom;

            int rl_frame_width = rl_frame.getWidth();
            int rl_frame_height = rl_frame.getHeight();
            int padding = UIUtil.getInstance(MakeMug.this).convertDIP2PX(20);//边距
            // When the visible frame reaches the real screen bottom, the navigation bar height is
            // subtracted from the frame height used for fitting.
            if (bottomAvailableHeight == realHeight) {
                int navigationHeight = getNavigationBarHeight();
                rl_frame_height = rl_frame_height - navigationHeight;
            }
            height = rl_frame_height - padding * 2;
            width = (int) (height * ratio);
            py = padding;
            while (width >= rl_frame_width) {
                height = height - 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            px = (rl_frame_width - width) / 2;
            // Here py is recomputed from the frame's full height, so the page is centred
            // vertically instead of starting at the padding.
            py = (rl_frame.getHeight() - height) / 2;
            ratioW = width / width_origin;
            ratioH = height / height_origin;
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
     * Reads the platform dimen navigation_bar_height; it returns 0 when the resource does not
     * exist.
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
     * Replaces any current strip with a new one of 147x50dp placed just below the image. The
     * position adds the x and y of every enclosing RenderLayout up to rl_frame. For example, an
     * image at (30,40), 100 high, in a group at (10,20), in a page at (50,60) gives (90,220).
     */
    public void showButtons(ImageItem imageItem, RenderLayout mpb_buttons_owner, boolean isBlink) {
        hideButtons();
        imageItem_change = imageItem;
        this.mpb_buttons_owner = mpb_buttons_owner;
        mpb_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);
        int px = 0, py = 0;

        ViewParent viewParent = imageItem.getParent();
        while (viewParent instanceof RenderLayout) {
            View view = (View) viewParent;
            px += view.getX();
            py += view.getY();
            viewParent = view.getParent();
        }
        px += imageItem.getX();
        py += imageItem.getY();
        py += imageItem.getHeight();
        LogUtils.e("px = " + px + ",py = " + py);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(MakeMug.this).convertDIP2PX(147), UIUtil.getInstance(MakeMug.this).convertDIP2PX(50));
        rlp.setMargins(px, py, 0, 0);
        mpb_buttons.setLayoutParams(rlp);
        // A blinking strip starts invisible and gets no click listeners, so it only draws
        // attention; a normal strip wires its three buttons to onClick.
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

    public void hideButtons() {
        if (mpb_buttons != null) {
            rl_frame.removeView(mpb_buttons);
            mpb_buttons_owner = null;
            mpb_buttons = null;
        }
    }

    /**
     * Fades the strip from alpha 0.01 to 1 over 500ms. The strip in place at start is kept so that
     * a later replacement can be detected.
     */
    public void blinkButtons() {
        final RelativeLayout blinkTarget = mpb_buttons;
        ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
        boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            private FloatEvaluator mEvaluator = new FloatEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                int currentValue = (Integer) animator.getAnimatedValue();
                float fraction = currentValue / 100f;

                Float alpha = mEvaluator.evaluate(fraction, 0, 1);
                // The current strip is compared with the captured one on every frame; after
                // hideButtons or a new showButtons the animation cancels itself.
                if (mpb_buttons != blinkTarget) {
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
                // Reversing on every end keeps the fade pulsing. The update listener cancels it
                // once mpb_buttons no longer holds the strip this animator was started for.
                va.reverse();
            }
        });
        boerderAnimator.setDuration(500).start();
    }

    /**
     * Reads the edited page back from the root RenderLayout and replaces the model at the index
     * stored in the frame tag, then persists the work. Without a root view nothing is saved.
     */
    public void updateWork() {
        RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
        if (rootlayout == null) {
            return;
        }
        Model model = rootlayout.save();
        int nowIndex = (Integer) rl_frame.getTag();
        if (work == null) {
            work = wd.queryOneById(workId);
        }
        List<Model> models = work.getDetail();
        models.remove(nowIndex);
        models.add(nowIndex, model);
        wd.updateWork(work);
    }

    private void initData() {
        // The 100ms delay lets the content view settle before message 1 inflates the frame stub.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    private List<Model> models;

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
     * Fills image slots in depth-first order from images, using the running addIndex. For example,
     * pages with two slots and one slot and three photos get photos 0 and 1, then 2. When photos
     * run out, each remaining slot logs an error and keeps its old paths.
     */
    public void setImageInfo(Model model) {
        try {
            if (model.getType().equals("group")) {
                for (Model _model : model.getGroup_children()) {
                    setImageInfo(_model);
                }
            } else if (model.getType().equals("image")) {
                Image image = images.get(addIndex);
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
     * Replaces the work with the stored copy and returns its saved photo list; if nothing is
     * stored, the discard dialog is shown.
     */
    private List<Image> getImageListFromDateBase() {
        Work stored = getWorkFromDataBase();
        if (stored == null) {
            LogUtils.e("还原作品出错!");
            doFinish();
        } else {
            work = stored;
        }
        return work.getThumbs_local();
    }

    private Work getWorkFromDataBase() {
        return wd.queryOneById(work.getMid());
    }

    private ImageItem imageItem_change;//记录之前imageItem,用于转场，因为activity的跳转，所以记录，返回开启activity时，可以获取

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                doFinish();
                break;
            case R.id.ll_titlebar_right:
                // Ignored while uploading. Without a user, Login opens for a result, and
                // onActivityResult can start the render when the result reports success.
                if (!isProcessing) {
                    User user = ScApplication.getInstance().getUser_2();
                    if (user != null) {
                        // The shown page is saved first so that the render pass sees the latest
                        // edits.
                        updateWork();
                        ScApplication.getInstance().sendTouchImageEvent(sendcout);
                        sendcout++;
                        String work_string = JSON.toJSONString(work);
                        LogUtils.e("work_string = " + work_string);
                        makeAll(models);
                    } else {
                        Intent intent2 = new Intent(MakeMug.this, Login.class);
                        startActivityForResult(intent2, 0);
                    }
                }
                break;
            case R.id.rl_mpb_change:
                mpb_buttons_owner.hideBorder();
                hideButtons();
                // The photo chooser result replaces the image of imageItem_change in
                // onActivityResult, so that field must stay set until the result comes back.
                Intent intent2 = new Intent(MakeMug.this, ChoosePhotoAlbum.class);
                intent2.putExtra("isChange", true);
                startActivityForResult(intent2, 0);
                break;
            case R.id.rl_mpb_turn:
                mpb_buttons_owner.hideBorder();
                hideButtons();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are not checked; only the extras decide. A returned photo
        // resets the slot's matrix to identity and reruns initAffine with the item's attrs, so the
        // new photo is centred and covers the slot.
        if (data != null) {
            if (data.getSerializableExtra("image") != null) {
                Image image = (Image) data.getSerializableExtra("image");
                Model model = imageItem_change.getModel();
                model.setImage_src(image.getPath());
                model.setImage_local(image.getPath());
                model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
                initAffine(model, imageItem_change.getAttrs());
            }
            imageItem_change = null;
            String isSuccess = data.getStringExtra("isSuccess");
            if (!TextUtils.isEmpty(isSuccess) && isSuccess.equals("true")) {
                handler_upload.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Index of the next page to render; the render handler increments it after each finished page.
     */
    private int index = 0;

    /**
     * Render scale: each page is drawn at half its model size, so the model offsets, font sizes
     * and translations in make are all multiplied by it.
     */
    private float ratio = 0.5f;

    /**
     * Canvas for the page being rendered, created lazily by make and released when the page's JPEG
     * is written.
     */
    private Bitmap rootBitmap = null;

    private Canvas rootCanvas = null;

    private void makeAll(List<Model> models) {
        if (index < models.size()) {
            ll_titlebar_right.setClickable(false);
            make(models.get(index));
        } else {
            LogUtils.e("全部完成");
            items.add(0, null);
            if (work.getState() < 5) {
                todo = 4;
                processWork();
            } else {
                toShare();
            }
            ll_titlebar_right.setClickable(true);
        }
    }

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(2);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Uses commitAllowingStateLoss so that removing the fragment cannot throw if the activity
     * state was already saved.
     */
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    int addIndex = 0;//向模型添加图片信息

    /**
     * One preview item per rendered page, holding its saveFileToLocal copy; a null placeholder is
     * inserted at the front after the last page.
     */
    private List<PreviewImageItem> items = new ArrayList<>();

    /**
     * Raw JPEG paths of the rendered pages, in order; these are the files uploaded in state 1 and
     * deleted in onDestroy.
     */
    private List<String> thumbs = new ArrayList<>();

    boolean isProcessing = false;

    /**
     * Draws one model into the page canvas asynchronously. Each leaf, once drawn or skipped, posts
     * handler message 0, which advances its parent's makeIndex and calls make on the parent again.
     * When the root group has no children left, the page is complete.
     */
    private void make(final Model model) {
        if (rootCanvas == null) {
            // For example, a 2000x1000 page gives a 1000x500 ARGB_8888 canvas of about 2MB, first
            // filled white.
            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);

            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }

        float _x = 0;
        float _y = 0;
        Model parentModel = model.getModel();
        // Sums the offsets of every ancestor except the page root, whose parent is null, then adds
        // the model's own. For example, an image at (10,20) in a group at (100,50) gives (110,70),
        // drawn at (55,35).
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

        //处理组
        if (model.getType().equals("group")) {
            // On the first visit a group draws its background and sets maked; later visits render
            // the child at makeIndex, linking it to the group so that its completion message finds
            // the parent.
            if (model.isMaked()) {
                if (model.getMakeIndex() < model.getGroup_children().size()) {
                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                    _model.setModel(model);
                    make(_model);
                } else {//完成该组
                    LogUtils.e("完成一个");
                    Object[] objs = new Object[2];
                    objs[0] = model;
                    objs[1] = model.getBitmap();
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = objs;
                    handler.sendMessage(msg);
                }
            } else {//加载组背景
                UIUtil.loadBitmap(this, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {

                    @Override
                    public void onLoad(Bitmap bitmap) {
                        if (bitmap != null) {//加载背景完成
                            rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                        } else {//无背景
                            // With alpha 0 and the default transfer mode this rectangle leaves the
                            // canvas pixels as they were; the alpha is restored straight after
                            // because the paint is shared.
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
                            make(model);
                        }
                    }
                });
            }
        }//处理图片
        else if (model.getType().equals("image")) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);
            int width, height;
            // The photo is decoded at half its stored size, with sides swapped when isRotate is
            // true, matching the sizes initAffine assumed.
            if (UIUtil.isRotate(model.getImage_src())) {
                width = (int) (options.outHeight * ratio);
                height = (int) (options.outWidth * ratio);
            } else {
                width = (int) (options.outWidth * ratio);
                height = (int) (options.outHeight * ratio);
            }

            SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(width, height) {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // A photo that fails to load is skipped; the chain still moves on so that the
                    // page completes.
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
                    // A separate layer bounded by the slot keeps the photo inside its slot and
                    // limits the mask's DST_IN pass to this photo only.
                    final int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);
                    //旋转、镜像等矩阵
                    Matrix matrix_orign = new Matrix();
                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);
                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));

                    float[] f2 = new float[9];

                    matrix_orign.getValues(f2);

                    // The translation was stored in view pixels; dividing by the model's ratios
                    // gives model units, and this converted matrix is written back to the model.
                    // The scale entries stay as they are because the bitmap is already at 0.5 of
                    // its size, just as the view image was at ratioW of it.
                    f2[2] = f2[2] * (float) (1 / model.getRatioW());
                    f2[5] = f2[5] * (float) (1 / model.getRatioH());

                    matrix_orign.setValues(f2);

                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());

                    model.setImage_affine(UIUtil.matrixToString(matrix_orign));

                    matrix_orign.postTranslate(px, py);

                    float[] f = new float[9];

                    matrix_orign.getValues(f);

                    // The page offset is added in model units, then the whole translation is
                    // multiplied by 0.5 to reach canvas pixels.
                    f[Matrix.MTRANS_X] = (float) (f[2] * ratio);
                    f[Matrix.MTRANS_Y] = (float) (f[5] * ratio);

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
                                            // is opaque; the layer is then restored so that the
                                            // masked result is composited onto the page.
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
                                    Glide.with(MakeMug.this).load(file.getAbsolutePath()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_mask);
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
            Glide.with(MakeMug.this).load("file://" + model.getImage_src()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_image);
            targets.add(target_image);
        } else if (model.getType().equals("text")) {//处理文字
            LogUtils.e("make text");
            if (!TextUtils.isEmpty(model.getText_text())) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                // Text is drawn at half its model size in a fixed grey, centred horizontally in
                // the slot. Empty text draws nothing but still posts completion.
                paint.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                paint.setColor(Color.parseColor("#444444"));
                paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paint.setAntiAlias(true);
                paint.setTextAlign(Paint.Align.CENTER);

                RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);
                // 计算baseline
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                // Centres the text vertically. For example, a slot from 100 to 200 with font top
                // -30 and bottom 8 gives (300 - 8 + 30) / 2 = 161 as the baseline.
                float baseLine = (targetRect.bottom + targetRect.top
                        - fontMetrics.bottom - fontMetrics.top) / 2;

                rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseLine, paint);
            }

            Object[] objs = new Object[2];
            objs[0] = model;
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = objs;
            handler.sendMessage(msg);
        } else if (model.getType().equals("picture")) {//处理图片贴纸
            if (!TextUtils.isEmpty(model.getPicture_src())) {
                Paint paint = new Paint();
                paint.setFilterBitmap(false);
                paint.setStyle(Paint.Style.FILL);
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
                        // The sticker is decoded at its natural size and then stretched into the
                        // slot rectangle with no paint, so the shared paint's state does not
                        // matter here.
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        Glide.with(MakeMug.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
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
                // A picture model with no source adds nothing but still posts completion, so the
                // page can finish.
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
        boolean b;
        // Back always goes to the discard dialog and is consumed; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    public void doFinish() {
        // One listener deletes the stored work, opens MugInfo and finishes; the other only closes
        // the dialog.
        ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(MakeMug.this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
            @Override
            public void onTrigger() {
                ScApplication.getInstance().dismissDialog();
                wd.deleteWorkByID(work.getMid());
                startActivity(new Intent(MakeMug.this, MugInfo.class));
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

    /**
     * Drives the render chain. Message 0 means a model has finished: a child advances its parent,
     * a page root writes the page out. Message 1 builds the first page view.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Object[] objs = (Object[]) msg.obj;
                    Model model = (Model) objs[0];
                    Model modelFather = model.getModel();
                    // The parent's makeIndex is incremented before calling make again, so each
                    // child is rendered exactly once per pass.
                    if (modelFather != null) {
                        int index = modelFather.getMakeIndex();
                        index++;
                        modelFather.setMakeIndex(index);
                        make(modelFather);
                    } else {
                        try {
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
                            // The page is written as a JPEG at quality 70 to a timestamped cache
                            // file. The canvas is then dropped and the bitmap recycled, so the
                            // next page gets a new canvas, and the page's Glide targets are
                            // cleared.
                            rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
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
                            // Both paths are kept: the raw cache file goes to thumbs for upload,
                            // and the path returned by saveFileToLocal goes to the preview item.
                            String newPath = ru.saveFileToLocal(sdFile, false);
                            thumbs.add(sdFile.getAbsolutePath());
                            mPreviewPath = sdFile.getAbsolutePath();
                            PreviewImageItem item = new PreviewImageItem();
                            item.setModel(model);
                            item.setThumb(newPath);
                            item.setCheck(false);
                            items.add(item);
                            //进度条增加
                            if (index + 1 < models.size() && load != null) {
                                // Progress is the share of pages finished, for example 25 after
                                // the first of four. It is not shown after the last page, because
                                // the upload takes over from there.
                                double completePercent = ((double) (index + 1)) / models.size();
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
                case 1:
                    // A ViewStub can be inflated only once, so this message must be handled only
                    // once; later rebuilds go through onStart and resolve.
                    vs_frame.inflate();
                    rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
                    rl_frame.setTag(index_init);
                    resolve(work.getDetail().get(index_init), rl_frame, null);
                    break;
            }
            return false;
        }
    });

    private String mPreviewPath;

}
