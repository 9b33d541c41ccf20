/*
 * Lists the frame templates fetched from the server as image cards. Each card has a download
 * overlay if its zip is not stored locally, and a marker when no matching entry with a non-"0"
 * count exists in ScApplication.foldListBeans. Tapping a card image reads the template's main.json
 * into a Work and opens RahmenInfo with it. A Load fragment covers the screen until the list
 * arrives and offers a retry on failure. Downloads share the isLoading and lastFile state, so only
 * one runs at a time and a repeat of the last attempted file sets the first getFile flag.
 */
package com.fenritra.mkmy.view.rahmen;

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
import android.widget.ScrollView;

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

public class RahmenList extends FragmentActivity implements View.OnClickListener {
    String TAG = "RahmenList";

    LinearLayout ll_titlebar_left;
    LinearLayout ll_rah_main;
    ScrollView sv_rah_main;
    RequestUtil ru;
    String lastFile = "";//记录上一次下载的文件
    boolean isLoading = false;//确保一次只能下载一个文件
    /**
     * Current loading fragment; it is replaced by each initLoad call and removed by removeLoad.
     */
    Load load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist);
        PushAgent.getInstance(this).onAppStart();

        // The views must be bound before initData adds cards to ll_rah_main, and the Load fragment
        // must exist before a response or error uses it.
        initView();
        initLoad();
        initData();

    }

    private void initData() {
        ru = new RequestUtil();
        // The request is tagged with TAG so that onDestroy can cancel it by that tag.
        ru.getRahmenlist(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogUtils.e("response = " + response);
                // If parsing yields null, the loop runs zero times and only the loading fragment
                // is removed.
                List<ListModel1.DetailsBean> rahmens = JSON.parseArray(response, ListModel1.DetailsBean.class);
                for (int i = 0; rahmens != null && i < rahmens.size(); i++) {
                    final ListModel1.DetailsBean rahmen = rahmens.get(i);
                    RelativeLayout dcl_item_download = (RelativeLayout) View.inflate(RahmenList.this, R.layout.rahl_item_download, null);
                    final int padding = UIUtil.getInstance(RahmenList.this).convertDIP2PX(5);
                    // Every card except the first gets 5dp of top padding to separate it from the
                    // one above.
                    if (i > 0) {
                        dcl_item_download.setPadding(0, padding, 0, 0);
                    }
                    SimpleDraweeView dv_rahl_item = (SimpleDraweeView) dcl_item_download.findViewById(R.id.dv_rahl_item);
                    // The template is stored in the view's tag so that the click handler reads it
                    // back from the clicked view.
                    dv_rahl_item.setTag(rahmen);//绑定数据
                    dv_rahl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListModel1.DetailsBean rahmen = (ListModel1.DetailsBean) v.getTag();
                            String detail = rahmen.getDetail();
                            LogUtils.e("detail = " + detail);
                            RequestUtil ru = new RequestUtil();
                            // Same main.json loading as RahmenInfo's start button, but the result
                            // opens RahmenInfo with both "work" and the template as "info".
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {

                                @Override
                                public void onDone(File file) {
                                    try {
                                        File jsonFile = new File(file.getParent()
                                                + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);
                                        Work work = JSON.parseObject(json, Work.class);
                                        work.setBinding(rahmen.getBinding());
                                        work.setFatherzip(file.getName());
                                        work.setTime(String.valueOf(System
                                                .currentTimeMillis()));
                                        Intent intent = new Intent(RahmenList.this, RahmenInfo.class);
                                        intent.putExtra("work", work);
                                        intent.putExtra("info", (ListModel1.DetailsBean) v.getTag());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                        // A broken template's folder is deleted and the whole list
                                        // is rebuilt from scratch: the cards are cleared, a new
                                        // Load is shown and the list is fetched again.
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
                    // 750/480 = 1.5625, the same ratio used below for the overlay height.
                    dv_rahl_item.setAspectRatio(750 / (float) 480);
                    Uri uri = Uri.parse("http://static.photoprint.example/" + rahmen.getImgurl());
                    dv_rahl_item.setImageURI(uri);
                    //获取实际值
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dv_rahl_item.getLayoutParams();
                    // The card width is the screen width minus 10dp. For example, on a 1080px
                    // screen at density 3, 1080 - 30 = 1050, and the height is 1050 / 750 * 480 =
                    // 672.
                    layoutParams.width = UIUtil.getScreenSize(RahmenList.this)[0] - UIUtil.getInstance(RahmenList.this).convertDIP2PX(10);
                    layoutParams.height = (int) ((float) layoutParams.width / 750 * 480);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    // Display width minus twice the 5dp padding, which gives the same 1050 × 672
                    // as above on that screen. This height sizes the download overlay.
                    int width = wm.getDefaultDisplay().getWidth() - padding * 2;
                    int height = (int) (width / 1.5625F);
                    final RelativeLayout rl_loading = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_loading);
                    final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    rcpb_dialog.setVisibility(View.INVISIBLE);
                    // An empty path means the zip is not stored locally, so the clickable download
                    // overlay is shown. Otherwise the overlay is hidden.
                    String filePath = ru.checkFileLocal(rahmen.getDetail());
                    if (TextUtils.isEmpty(filePath)) {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                        rl_loading.setLayoutParams(rlp);
                        rl_loading.setTag(rahmen);//挂载数据
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // isLoading blocks a second download while one is running. It is
                                // reset only on the UI thread by either completion callback.
                                if (!isLoading) {
                                    isLoading = true;
                                    final ListModel1.DetailsBean rahmen = (ListModel1.DetailsBean) v.getTag();
                                    boolean isOss = false;
                                    // isOss becomes true only when this template's detail equals
                                    // the last attempted one, successful or not.
                                    if (lastFile.equals(rahmen.getDetail())) {//如何和上一次相同
                                        isOss = true;
                                    }
                                    // The progress bar restarts from 0 for each attempt.
                                    rcpb_dialog.setVisibility(View.VISIBLE);//显示进度条
                                    rcpb_dialog.setProgress(0);
                                    ru.getFile(isOss, rahmen.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {

                                        @Override
                                        public void onDone(final File file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A non-null file hides the overlay for good. A null
                                                    // file only hides the progress bar, so the overlay
                                                    // can be tapped again. Both paths record lastFile.
                                                    isLoading = false;
                                                    if (file != null) {
                                                        v.setVisibility(View.GONE);
                                                        lastFile = rahmen.getDetail();
                                                    } else {
                                                        rcpb_dialog.setVisibility(View.INVISIBLE);
                                                        lastFile = rahmen.getDetail();
                                                    }
                                                }
                                            });
                                        }
                                    }, new RequestUtil.OnDonelistener() {
                                        // The second callback also clears isLoading, hides the bar
                                        // and records lastFile, so the overlay stays tappable.
                                        @Override
                                        public void onDone(File d) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLoading = false;
                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile = rahmen.getDetail();

                                                }
                                            });

                                        }
                                    }, new UIProgressResponseListener() {
                                        @Override
                                        public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                            // Percent of bytes read, e.g. 512 of 2048 gives 25.
                                            if (contentLength <= 0) {
                                                return;
                                            }
                                            float progress = bytesRead * 100.0f / contentLength;
                                            // The value is clamped so that bytesRead above
                                            // contentLength never pushes the bar past 100.
                                            if (progress >= 100) {
                                                progress = 100;
                                            }
                                            rcpb_dialog.setProgress(progress);
                                        }
                                    });
                                }
                            }
                        });
                    } else {//如果本地有,则不显示此布局
                        rl_loading.setVisibility(View.GONE);
                    }
                    RelativeLayout rl_none = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_none);
                    // The template's binding is looked up in the shared foldListBeans map, and a
                    // missing entry or a count of "0" shows rl_none.
                    FoldListBean foldListBean = ScApplication.foldListBeans.get(rahmen.getBinding());
                    if (foldListBean == null || "0".equals(foldListBean.getNum())) {
                        rl_none.setVisibility(View.VISIBLE);
                        // Setting a click listener makes rl_none clickable, so it consumes taps
                        // that land on it even though the handler does nothing.
                        rl_none.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                    ll_rah_main.addView(dcl_item_download);
                }
                // Runs once all cards are added, so the loading cover stays up until the whole
                // list is built.
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The retry handler shows the loading state again on the same Load fragment and
                // repeats the request.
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
        // A fresh Load fragment replaces whatever is in fl_load, and the field is updated so that
        // removeLoad removes this one.
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss avoids the exception a plain commit throws after the activity's
        // state has been saved, for example when a response arrives late.
        transaction.commitAllowingStateLoss();
    }

    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_rah_main = (LinearLayout) findViewById(R.id.ll_rah_main);
        sv_rah_main = (ScrollView) findViewById(R.id.sv_rah_main);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests tagged with TAG, which is the list request made in initData.
        RequestUtil.cancel(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
