/*
 * Shows the magazine catalogue as a vertical stack of cover images. Each cover can be downloaded
 * as a zip and then opened. onCreate sets up the views, puts a Load fragment over the list and
 * requests the catalogue. The response handler inflates one item per entry, and removeLoad runs
 * only after every item has been added. A cover whose file is not found locally gets a tappable
 * overlay that downloads it with a progress bar; tapping the cover itself fetches the zip, reads
 * its main.json into a Work and starts MagazineInfo. The lastFile field is shared by all overlays
 * and decides the first argument passed to getFile.
 */
package com.fenritra.mkmy.view.magazine;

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
import com.fenritra.mkmy.model.ListModel;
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

public class MagazineList extends FragmentActivity implements View.OnClickListener {
    /**
     * Tag the catalogue request is sent under, so onDestroy can cancel it through
     * RequestUtil.cancel.
     */
    private static final String TAG = "MagazineList";
    private LinearLayout ll_titlebar_left;
    private LinearLayout ll_rah_main;
    private TextView tv_title_center;
    /**
     * Replaced on each initData call; the overlay tap handlers read this field when they run, so
     * they use whichever instance is current at that moment for getFile.
     */
    private RequestUtil ru;
    /**
     * Fragment covering the list while the catalogue loads; initLoad creates a fresh one each time
     * and removeLoad removes whichever one is current.
     */
    private Load load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist);
        // Reports the app start to the Umeng push agent.
        PushAgent.getInstance(this).onAppStart();
        initView();
        // initLoad has to run before initData, because initData's error path calls load.showFailed
        // and its success path removes load.
        initLoad();
        initData();
    }

    private void initData() {
        ru = new RequestUtil();
        ru.getMagazineList(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);
                List<ListModel> magazines = JSON.parseArray(response, ListModel.class);
                // The null check in the loop condition means a null parse result adds no items but
                // still reaches removeLoad.
                for (int i = 0; magazines != null && i < magazines.size(); i++) {
                    final ListModel magaine = magazines.get(i);
                    final RelativeLayout rahl_item_download = (RelativeLayout) View.inflate(MagazineList.this, R.layout.rahl_item_download, null);
                    if (i > 0) { //给每个item的top加上间距
                        int padding = UIUtil.getInstance(MagazineList.this).convertDIP2PX(5);
                        rahl_item_download.setPadding(0, padding, 0, 0);
                    }
                    final SimpleDraweeView dv_rahl_item = (SimpleDraweeView) rahl_item_download.findViewById(R.id.dv_rahl_item);
                    // The entry is kept as the view's tag and read back in onClick, so the handler
                    // works on the entry of the cover that was actually tapped.
                    dv_rahl_item.setTag(magaine);
                    dv_rahl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ListModel magazine = (ListModel) v.getTag();
                            String detail = magazine.getDetail();
                            LogUtils.e("detail = " + detail);
                            RequestUtil ru = new RequestUtil();
                            // Tapping the cover fetches the zip with false as the first argument
                            // and with no failure or progress listener; onDone receives the
                            // resulting file.
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(File file) {
                                    try {
                                        // main.json is read from the same directory as the
                                        // returned file, e.g. a file at dir/x.zip is read as
                                        // dir/main.json.
                                        File jsonFile = new File(file.getParent() + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);
                                        Work work = JSON.parseObject(json, Work.class);
                                        // The zip's file name and the current time in milliseconds
                                        // are stored on the Work before it goes to MagazineInfo
                                        // under "work", with the catalogue entry under "info".
                                        work.setFatherzip(file.getName());
                                        work.setTime(String.valueOf(System.currentTimeMillis()));
                                        Intent intent = new Intent(MagazineList.this, MagazineInfo.class);
                                        intent.putExtra("work", work);
                                        intent.putExtra("info", (ListModel) v.getTag());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        // Any failure reading or parsing main.json, including a
                                        // null Work, ends up here. The toast is shown, the folder
                                        // holding the file is deleted and the list is cleared.
                                        // Then the Load fragment and the catalogue request start
                                        // again, so every item is rebuilt and checked against
                                        // local storage afresh.
                                        e.printStackTrace();
                                        ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                        RequestUtil ru = new RequestUtil();
                                        ru.deleteFolderSafely(file.getParentFile());
                                        // Clearing is required because initData appends items
                                        // rather than replacing existing ones.
                                        ll_rah_main.removeAllViews();
                                        initLoad();
                                        initData();
                                    }
                                }
                            }, null);
                        }
                    });
                    // Fixes the cover's width-to-height ratio at 1.49; the overlay height below
                    // uses the same ratio so the overlay covers the image exactly.
                    dv_rahl_item.setAspectRatio(1.49f);
                    Uri uri = Uri.parse("http://cdn.example/" + magaine.getImgurl());
                    dv_rahl_item.setImageURI(uri);
                    WindowManager wm = (WindowManager) MagazineList.this.getSystemService(WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();

                    // Overlay height comes from the screen width, e.g. 1080 px / 1.49 = 724.8,
                    // truncated to 724.
                    int height = (int) ((width) / 1.49f);
                    final RelativeLayout rl_loading = (RelativeLayout) rahl_item_download.findViewById(R.id.rl_loading);
                    final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    rcpb_dialog.setVisibility(View.INVISIBLE);
                    // An empty path means the entry's file is not found locally, so the overlay is
                    // sized over the cover and made tappable; otherwise the overlay is hidden and
                    // only the cover reacts to taps.
                    String filePath = ru.checkFileLocal(magaine.getDetail());
                    if (TextUtils.isEmpty(filePath)) {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                        rl_loading.setLayoutParams(rlp);
                        rl_loading.setTag(magaine);
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Making the overlay unclickable stops a second download of the
                                // same item while one is running; the null-file path and the
                                // second listener turn it back on.
                                v.setClickable(false);
                                final ListModel magaine = (ListModel) v.getTag();
                                boolean isOss = false;
                                // isOss is true only when this entry's detail matches lastFile,
                                // the entry whose download most recently ended, for example a
                                // retry straight after a failed attempt.
                                if (lastFile.equals(magaine.getDetail())) {
                                    isOss = true;
                                }
                                rcpb_dialog.setVisibility(View.VISIBLE);
                                rcpb_dialog.setProgress(0);
                                ru.getFile(isOss, magaine.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                    @Override
                                    public void onDone(final File file) {
                                        // Both listeners switch to the UI thread before touching
                                        // views. A non-null file hides the overlay for good; a
                                        // null one leaves it tappable for another try with the bar
                                        // hidden.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (file != null) {
                                                    v.setVisibility(View.GONE);
                                                    lastFile = magaine.getDetail();
                                                } else {
                                                    v.setClickable(true);
                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile = magaine.getDetail();
                                                }
                                            }
                                        });
                                    }
                                }, new RequestUtil.OnDonelistener() {
                                    // The second listener always restores the overlay: it becomes
                                    // clickable again and its progress bar is hidden.
                                    @Override
                                    public void onDone(File file) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                v.setClickable(true);
                                                rcpb_dialog.setVisibility(View.INVISIBLE);
                                                lastFile = magaine.getDetail();
                                            }
                                        });
                                    }
                                }, new UIProgressResponseListener() {
                                    @Override
                                    public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                        // A zero or negative length means the size is unknown;
                                        // dividing by it would give infinity or NaN, so the update
                                        // is skipped.
                                        if (contentLength <= 0) {
                                            return;
                                        }
                                        // Percent read, e.g. 512 of 2048 bytes gives 25; values
                                        // above 100 are clamped to 100.
                                        float progress = bytesRead * 100f / contentLength;
                                        if (progress >= 100) {
                                            progress = 100;
                                        }
                                        rcpb_dialog.setProgress(progress);
                                    }
                                });
                            }
                        });
                    } else {
                        rl_loading.setVisibility(View.GONE);
                    }
                    ll_rah_main.addView(rahl_item_download);
                }
                // The loading fragment is removed only after every item has been added to the
                // list.
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // When the request fails, Load shows its failed state. Tapping it shows loading
                // again and reruns initData, which creates a new RequestUtil.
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
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved, where commit would throw; initLoad is also reached from a download
        // callback.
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
        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setText("杂志");
    }

    @Override
    public void onClick(View view) {
        // Only the title bar's back area is handled here, and it closes the activity.
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests sent under TAG, such as the catalogue request, so its callbacks are not
        // delivered after destruction.
        RequestUtil.cancel(TAG);
    }

    /**
     * Detail string of the entry whose download last ended, whether it succeeded or failed. It is
     * shared by every overlay and stays empty until the first download ends.
     */
    private String lastFile = "";

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking; onResume and onPause calls are paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
