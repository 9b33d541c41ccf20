/*
 * Shows a scrollable list of LOMO card templates fetched from the server and lets the user
 * download each one and open it. onCreate builds the title bar, puts a Load fragment over the list
 * and calls initData. initData's success listener inflates one row per parsed DetailsBean into
 * ll_rah_main and then removes the Load fragment. Each row can carry three things: a download
 * overlay when checkFileLocal finds no path, an image tap that reads main.json from the template's
 * folder and starts LomoCardInfo, and a blocking overlay when the template's binding has no count.
 * The isLoading and lastFile fields are shared by every row, so only one overlay download can run
 * at a time.
 */
package com.fenritra.mkmy.view.lomocard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.FoldListBean;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.List;

public class LomoCardList extends FragmentActivity implements View.OnClickListener {
    private LinearLayout ll_titlebar_left;
    private Load load;
    private TextView tv_title_center;
    private static final String TAG = "LomoCardList";
    private LinearLayout ll_rah_main;
    /**
     * Created in initData and shared by every row's local-file check and overlay click; the image
     * click builds its own RequestUtil instead.
     */
    private RequestUtil ru;
    /**
     * Detail of the template whose overlay download last finished, whether or not a file came
     * back; tapping that same template again passes isOss true to getFile instead of false.
     */
    private String lastFile = "";
    /**
     * Set on an overlay tap and cleared on the UI thread by either done listener; while it is
     * true, taps on any overlay are ignored.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        // initView must run first so ll_rah_main exists before rows are added; initLoad creates
        // the load field that removeLoad and the error listener both use.
        initView();
        initLoad();
        initData();
    }

    private void initData() {
        ru = new RequestUtil();
        // TAG tags this request so onDestroy can cancel it through RequestUtil.cancel(TAG).
        ru.getLomoCardList(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);
                // The response is a JSON array of DetailsBean; a null result skips the loop, but
                // removeLoad still runs afterwards.
                List<ListModel1.DetailsBean> magnetAlbums = JSON.parseArray(response, ListModel1.DetailsBean.class);
                for (int i = 0; magnetAlbums != null && i < magnetAlbums.size(); i++) {
                    final ListModel1.DetailsBean magnetAlbum = magnetAlbums.get(i);
                    RelativeLayout dcl_item_download = (RelativeLayout) View.inflate(LomoCardList.this, R.layout.rahl_item_download, null);
                    // 5 dp is converted to pixels; every row except the first gets it as top
                    // padding, and twice its value is subtracted from the screen width when the
                    // overlay height is computed.
                    int padding = UIUtil.getInstance(LomoCardList.this).convertDIP2PX(5);
                    if (i > 0) {
                        dcl_item_download.setPadding(0, padding, 0, 0);
                    }
                    SimpleDraweeView dv_rahl_item = (SimpleDraweeView) dcl_item_download.findViewById(R.id.dv_rahl_item);
                    // The bean is kept as the view's tag, so the click listener reads the row's
                    // data back at click time.
                    dv_rahl_item.setTag(magnetAlbum);
                    dv_rahl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ListModel1.DetailsBean magazine = (ListModel1.DetailsBean) view.getTag();
                            String detail = magazine.getDetail();
                            LogUtils.e("detail = " + detail);
                            final View v = view;
                            RequestUtil ru = new RequestUtil();
                            // isOss is false and no progress listener is passed; main.json is read
                            // from the folder that holds the returned file.
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(File file) {
                                    try {
                                        File jsonFile = new File(file.getParent() + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);
                                        Work work = JSON.parseObject(json, Work.class);
                                        // The Work records the zip's file name and the current
                                        // time in milliseconds before it goes to LomoCardInfo
                                        // together with the row's bean.
                                        work.setFatherzip(file.getName());
                                        work.setTime(String.valueOf(System.currentTimeMillis()));
                                        Intent intent = new Intent(LomoCardList.this, LomoCardInfo.class);
                                        intent.putExtra("work", work);
                                        intent.putExtra("info", (ListModel1.DetailsBean) v.getTag());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                        RequestUtil ru = new RequestUtil();
                                        ru.deleteFolderSafely(file.getParentFile());
                                        ll_rah_main.removeAllViews();
                                        initLoad();
                                        initData();
                                    }
                                }
                            }, null);
                        }
                    });
                    // The same ratio sizes the image and the overlay height. For a 1080 px wide
                    // screen with 15 px padding, height = (1080 - 30) / 0.62189054 ≈ 1688 px.
                    final float ratio = 0.62189054f;
                    dv_rahl_item.setAspectRatio(ratio);
                    Uri uri = Uri.parse("http://assets.example/" + magnetAlbum.getImgurl());
                    dv_rahl_item.setImageURI(uri);
                    WindowManager wm = (WindowManager) LomoCardList.this.getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    final int height = (int) ((width - padding * 2) / ratio);
                    final RelativeLayout rl_loading = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_loading);
                    final com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    // The progress bar stays hidden until the overlay is tapped.
                    rcpb_dialog.setVisibility(View.INVISIBLE);
                    // When checkFileLocal returns an empty or null path, the overlay is sized to
                    // the computed height and made clickable; any other path hides it.
                    String filePath = ru.checkFileLocal(magnetAlbum.getDetail());
                    if (TextUtils.isEmpty(filePath)) {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                        rl_loading.setLayoutParams(rlp);
                        rl_loading.setTag(magnetAlbum);
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (!isLoading) {
                                    isLoading = true;
                                    final ListModel1.DetailsBean magaine = (ListModel1.DetailsBean) v.getTag();
                                    boolean isOss = false;
                                    // A retry of the same template as the previous attempt passes
                                    // isOss true to getFile.
                                    if (lastFile.equals(magaine.getDetail())) {
                                        isOss = true;
                                    }
                                    rcpb_dialog.setVisibility(View.VISIBLE);
                                    rcpb_dialog.setProgress(0f);
                                    // Both done listeners post to the UI thread, because they
                                    // touch views and the shared isLoading and lastFile fields.
                                    ru.getFile(isOss, magaine.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(final File file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLoading = false;
                                                    // A non-null file hides the overlay, so taps reach
                                                    // the image underneath. A null file only hides the
                                                    // progress bar and leaves the overlay in place for
                                                    // another try.
                                                    if (file != null) {
                                                        v.setVisibility(View.GONE);
                                                        lastFile = magaine.getDetail();
                                                    } else {
                                                        rcpb_dialog.setVisibility(View.INVISIBLE);
                                                        lastFile = magaine.getDetail();
                                                    }
                                                }
                                            });
                                        }
                                    }, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(File file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLoading = false;
                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile = magaine.getDetail();
                                                }
                                            });
                                        }
                                    }, new UIProgressResponseListener() {
                                        @Override
                                        public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                            // Lengths of zero or below are skipped to avoid
                                            // dividing by zero. Progress is a percentage capped at
                                            // 100; for example, 512 of 2048 bytes gives 25.
                                            if (contentLength <= 0) {
                                                return;
                                            }
                                            float progress = bytesRead * 100f / contentLength;
                                            if (progress >= 100f) {
                                                progress = 100f;
                                            }
                                            rcpb_dialog.setProgress(progress);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        rl_loading.setVisibility(View.GONE);
                    }
                    RelativeLayout rl_none = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_none);
                    // foldListBeans is keyed by the template's binding. A missing entry or a count
                    // of "0" shows rl_none, whose empty click listener consumes taps on it.
                    FoldListBean foldListBean = ScApplication.foldListBeans.get(magnetAlbum.getBinding());
                    if (foldListBean == null || "0".equals(foldListBean.getNum())) {
                        rl_none.setVisibility(View.VISIBLE);
                        rl_none.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }
                    ll_rah_main.addView(dcl_item_download);
                }
                // Runs after the loop even when no rows were added.
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a request error the Load fragment shows a failure state; its retry tap shows
                // loading again and repeats the request.
                load.showFailed(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load.showLoading();
                        initData();
                    }
                });
            }
        });
    }

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replaces whatever is in fl_load. commitAllowingStateLoss lets this run from network
        // callbacks that may arrive after the activity's state is saved.
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removes the fragment currently held in load; after a rebuild that called initLoad again,
        // that is the newest one.
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        ll_rah_main = (LinearLayout) findViewById(R.id.ll_rah_main);

        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setText("LOMO卡");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the list request tagged with TAG.
        RequestUtil.cancel(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
