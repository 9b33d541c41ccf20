/*
 * Shows a template's large preview image and, when tapped, opens the template for editing. The
 * "tetui" intent extra is parsed by its type into either a photo book item or a desk calendar
 * model, and the result is kept in data. If the template's zip is not stored locally, it is
 * downloaded before the image is loaded. The Load overlay covers the screen until the image
 * arrives. Glide and download callbacks report through the handler: message 0 shows the failure
 * view with a retry, and message 1 removes the overlay.
 */
package com.fenritra.mkmy.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.DeskCalendarModel;
import com.fenritra.mkmy.model.PhotoBookListItem;
import com.fenritra.mkmy.model.Tetui;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.fenritra.mkmy.view.photobook.PhotoBookInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

public class Transfer extends FragmentActivity implements View.OnClickListener {
    String TAG = "Transfer";
    RequestUtil ru;
    Tetui tetui;
    /**
     * Set by initData to the model parsed for the current type. onClick casts it back using the
     * same type test, so a tap relies on initData having run at least once.
     */
    Object data;

    LinearLayout ll_titlebar_left;
    ImageView iv_transfer;
    Load load;

    /**
     * The handler is created while the activity is built on the main thread, so messages sent from
     * Glide or download callbacks run their fragment work on the UI thread. Returning false also
     * lets the Handler's own handleMessage run; it does nothing here.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showFailed();
                    break;
                case 1:
                    removeLoad();
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer);
        PushAgent mPushAgent = PushAgent.getInstance(Transfer.this);
        mPushAgent.onAppStart();

        ru = new RequestUtil();
        // The extra must be present: initData and onClick call getType on it without a null check.
        tetui = (Tetui) getIntent().getSerializableExtra("tetui");

        // initView comes first because the image load targets iv_transfer. initLoad comes before
        // initData because a failure can call load.showFailed.
        initView();
        initLoad();
        initData();
    }

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss lets removeLoad commit after onSaveInstanceState. That can
        // happen because it is driven by async callbacks. The catch is that this overlay change
        // may be lost on state restore.
        transaction.commitAllowingStateLoss();
    }

    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removes the instance stored by initLoad. Since initLoad runs only once here, there is at
        // most one overlay to remove.
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    private void showFailed() {
        // The retry rebuilds everything: it puts the overlay back into its loading state and
        // reruns initData. That reparses tetui and restarts the download check and the image load.
        load.showFailed(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load.showLoading();
                initData();
            }
        });
    }

    private void initData() {
        // For any type other than the two handled below, detail stays "" and data stays null. A
        // later tap on the image then does nothing.
        String detail = "";
        if (tetui.getType().equals("photobook")) {
            PhotoBookListItem pbli = JSON.parseObject(tetui.getInfo(), PhotoBookListItem.class);
            detail = pbli.getDetail();
            data = pbli;
        }else if(tetui.getType().equals("deskcalendar")){
            DeskCalendarModel dcm = JSON.parseObject(tetui.getInfo(), DeskCalendarModel.class);
            detail = dcm.getDetail();
            data = dcm;
        }

        // An empty result means the zip is not on the device yet. The image is then loaded only
        // after the download succeeds, so the screen never offers a tap before the template
        // exists.
        String filePath = ru.checkFileLocal(detail);
        if (TextUtils.isEmpty(filePath)) {
            // The fifth argument is the success listener and the sixth is the failure listener. A
            // download failure goes straight to message 0 without any image being requested.
            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                @Override
                public void onDone(File filezip) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A screen left during the download takes no load.
                            if (isFinishing()) {
                                return;
                            }
                            Glide.with(Transfer.this)
                                    .load("http://assets.example/" + tetui.getImgurl_big())
                                    .centerCrop()
                                    .crossFade()
                                    .listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            // The overlay turns to the failure view, whose retry
                                            // starts initData again.
                                            handler.sendEmptyMessage(0);
                                            // Returning false leaves Glide's default error
                                            // handling in place. Only the overlay state is driven
                                            // from here.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            handler.sendEmptyMessage(1);
                                            // Returning false lets Glide still set the drawable
                                            // into iv_transfer, with the cross-fade.
                                            return false;
                                        }
                                    }).into(iv_transfer);
                        }
                    });

                }
            }, new RequestUtil.OnDonelistener() {
                @Override
                public void onDone(File file) {
                    // This may be called off the main thread. Sending through the handler moves
                    // the failure view change onto the UI thread.
                    handler.sendEmptyMessage(0);
                }
            });
        } else {
            // With the zip already cached, only the preview image has to load before the overlay
            // is removed.
            Glide.with(this)
                    .load("http://assets.example/" + tetui.getImgurl_big())
                    .centerCrop()
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            handler.sendEmptyMessage(0);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            handler.sendEmptyMessage(1);

                            return false;
                        }
                    }).into(iv_transfer);

        }
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        iv_transfer = (ImageView) findViewById(R.id.iv_transfer);
        iv_transfer.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.iv_transfer:
                // This uses the same type test as initData, so each cast below matches the object
                // stored in data.
                if (tetui.getType().equals("photobook")) {
                    final PhotoBookListItem pbli = (PhotoBookListItem) data;
                    String detail = pbli.getDetail();
                    LogUtils.e("detail = " + detail);
                    // Requests the zip by its detail key again, with no failure listener, so a
                    // failed request gives no feedback. The success callback receives the zip
                    // file.
                    ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                        @Override
                        public void onDone(File filezip) {
                            try {
                                // main.json is expected beside the zip in the same directory. For
                                // example, a zip at dir/t.zip is read as dir/main.json.
                                File json = new File(filezip.getParent() + "/main.json");
                                // For a photo book, the JSON is only read and logged. The read
                                // still matters: if it throws, the template counts as damaged and
                                // the toast-and-finish path runs instead of opening PhotoBookInfo.
                                String s = RequestUtil.getJson(json);
                                LogUtils.e("load json = " + s);
                                Intent intent = new Intent(Transfer.this, PhotoBookInfo.class);
                                intent.putExtra("info", pbli);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                finish();
                            }

                        }
                    }, null);
                }else if(tetui.getType().equals("deskcalendar")){
                    final DeskCalendarModel dcm = (DeskCalendarModel) data;
                    String detail = dcm.getDetail();
                    LogUtils.e("detail = " + detail);
                    ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                        @Override
                        public void onDone(File filezip) {
                            try {
                                File json = new File(filezip.getParent() + "/main.json");
                                String s = RequestUtil.getJson(json);
                                LogUtils.e("load json = " + s);
                                // The desk calendar flow builds its Work from main.json. It then
                                // records the zip's file name and stamps the current time in
                                // milliseconds as a string before the Work is handed to
                                // ChoosePhotoAlbum.
                                Work work = JSON.parseObject(s,Work.class);
                                work.setFatherzip(filezip.getName());
                                work.setTime(String.valueOf(System.currentTimeMillis()));
                                Intent intent = new Intent(Transfer.this, ChoosePhotoAlbum.class);
                                intent.putExtra("work", work);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure in reading or parsing shows a toast asking for the
                                // template to be downloaded again, then closes this screen.
                                ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                finish();
                            }

                        }
                    }, null);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics library can track the time spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
