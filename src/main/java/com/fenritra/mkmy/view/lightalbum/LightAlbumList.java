/*
 * Shows a scrolling list of album templates fetched as a JSON array, one inflated row per entry,
 * inside ll_rah_main. A Load fragment covers the screen until the rows are built, or offers a
 * retry when the request fails. Each row's image downloads or opens the template zip, reads the
 * main.json beside it and opens LightAlbumInfo with the parsed Work. Templates not yet stored
 * locally get a tap-to-download overlay with a progress bar. The shared isLoading flag allows one
 * such download at a time, and lastFile changes how the next download of the same item is
 * requested.
 */
package com.fenritra.mkmy.view.lightalbum;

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

public class LightAlbumList extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "LightAlbumList";
    private LinearLayout ll_titlebar_left;
    private LinearLayout ll_rah_main;
    private TextView tv_title_center;
    /**
     * Created in initData and reused for the list request, the local-file checks and the overlay
     * downloads of every row.
     */
    private RequestUtil ru;
    /**
     * Detail of the last overlay download that finished or failed; tapping the same item again
     * passes isOss as true to getFile.
     */
    private String lastFile="";
    /**
     * Replaced by each initLoad call, so removeLoad and the error listener always act on the
     * newest fragment.
     */
    private Load load;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData because the response listener adds rows to
        // ll_rah_main, and initLoad must run before it so load exists when the response or error
        // arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist);
        PushAgent.getInstance(this).onAppStart();

        initView();
        initLoad();
        initData();
    }

    /**
     * Builds the success and error listeners and sends the list request. It is called again on
     * retry and after a broken template is deleted.
     */
    private void initData() {
        ru = new RequestUtil();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);

                // parseArray may yield null, so the loop condition checks for null before reading
                // the size.
                List<ListModel1.DetailsBean> magnetAlbums = JSON.parseArray(response, ListModel1.DetailsBean.class);
                for (int i = 0; magnetAlbums != null && i < magnetAlbums.size(); i++) {

                    final ListModel1.DetailsBean magnetAlbum = magnetAlbums.get(i);
                    RelativeLayout dcl_item_download = (RelativeLayout) View.inflate(LightAlbumList.this, R.layout.rahl_item_download, null);
                    int padding = UIUtil.getInstance(LightAlbumList.this).convertDIP2PX(5);
                    // Only rows after the first get top padding, which leaves a gap between rows
                    // but none above the first.
                    if (i > 0) {
                        dcl_item_download.setPadding(0, padding, 0, 0);
                    }

                    SimpleDraweeView dv_rahl_item = (SimpleDraweeView) dcl_item_download.findViewById(R.id.dv_rahl_item);
                    // The bean is stored on the view so the click handler reads it back from the
                    // clicked view.
                    dv_rahl_item.setTag(magnetAlbum);
                    dv_rahl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final ListModel1.DetailsBean magazine = (ListModel1.DetailsBean) v.getTag();
                            String detail = magazine.getDetail();
                            LogUtils.e("detail = " + detail);
                            RequestUtil ru = new RequestUtil();
                            // Passes no failure or progress listener. The zip is fetched or,
                            // presumably, taken from local storage before onDone runs.
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(File file) {

                                    try {
                                        // The template's main.json is expected in the same folder
                                        // as the downloaded file.
                                        File jsonFile = new File(file.getParent() + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);

                                        Work work = JSON.parseObject(json, Work.class);
                                        // Records the zip's file name and the current time in
                                        // milliseconds on the Work before it is handed to
                                        // LightAlbumInfo.
                                        work.setFatherzip(file.getName());
                                        work.setTime(String.valueOf(System.currentTimeMillis()));

                                        Intent intent = new Intent(LightAlbumList.this, LightAlbumInfo.class);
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
                    // The same ratio sets the image's shape and, below, the overlay height, so the
                    // overlay matches the image.
                    float ratio = 1.198083f;
                    dv_rahl_item.setAspectRatio(ratio);
                    Uri uri = Uri.parse("http://assets.example/" + magnetAlbum.getImgurl());
                    dv_rahl_item.setImageURI(uri);


                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    int width2 = wm.getDefaultDisplay().getWidth();
                    // Screen width minus both side paddings, divided by the ratio. For example, if
                    // convertDIP2PX(5) gives 15 on a 1080 px screen, (1080 - 30) / 1.198083 ≈
                    // 876.4, truncated to 876.
                    int height=(int) ((width2 - padding * 2)/ratio);


                    final RelativeLayout rl_loading = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_loading);
                    final RoundCornerProgressBar rcpb_dialog=(RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    rcpb_dialog.setVisibility(View.INVISIBLE);


                    // An empty path means the template is not stored locally, so the overlay is
                    // given the image's height to cover it and take the tap.
                    final String filePath = ru.checkFileLocal(magnetAlbum.getDetail());
                    if (TextUtils.isEmpty(filePath)) {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                        rl_loading.setLayoutParams(rlp);
                        rl_loading.setTag(magnetAlbum);
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // isLoading is shared by every row, so taps on any overlay are
                                // ignored while a download runs.
                                if (!isLoading) {
                                    isLoading = true;
                                    final ListModel1.DetailsBean magaine = (ListModel1.DetailsBean) v.getTag();
                                    boolean isOss = false;
                                    if (lastFile.equals(magaine.getDetail())) {
                                        isOss = true;
                                    }
                                    rcpb_dialog.setVisibility(View.VISIBLE);
                                    rcpb_dialog.setProgress(0f);
                                    // Passes a success listener, a failure listener and a progress
                                    // listener.
                                    ru.getFile(isOss, magaine.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(final File file) {
                                            // The work is posted to the UI thread so views and
                                            // fields change there, whichever thread delivers the
                                            // callback.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLoading = false;
                                                    // On success the overlay is hidden, so taps reach
                                                    // the image below. On a null file only the progress
                                                    // bar is hidden, and the overlay stays for another
                                                    // try.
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
                                        // On failure the overlay and the flag are reset the same
                                        // way as a null file, keeping the item ready for a retry.
                                        @Override
                                        public void onDone(File file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LightAlbumList.this.isLoading = false;
                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile = magaine.getDetail();
                                                }
                                            });
                                        }
                                    }, new UIProgressResponseListener() {
                                        @Override
                                        public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                            // An unknown or zero length gives no progress value
                                            // and would divide by zero.
                                            if (contentLength <= 0) {
                                                return;
                                            }
                                            // For example, 512 of 2048 bytes gives 25. Values
                                            // above 100 are clamped.
                                            float progress = bytesRead * 100.0f / contentLength;
                                            if (progress >= 100) {
                                                progress = 100;
                                            }
                                            rcpb_dialog.setProgress(progress);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Already stored locally: the overlay is removed, so the image opens the
                        // template directly.
                        rl_loading.setVisibility(View.GONE);
                    }

                    RelativeLayout rl_none = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_none);
                    // Looks up the entry by its binding key. A missing entry or a count of "0"
                    // shows the rl_none cover.
                    FoldListBean foldListBean = ScApplication.foldListBeans.get(magnetAlbum.getBinding());
                    if (foldListBean == null || "0".equals(foldListBean.getNum())) {
                        rl_none.setVisibility(View.VISIBLE);
                        // swallow clicks so the item underneath cannot be used
                        rl_none.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                    ll_rah_main.addView(dcl_item_download);


                }
                // Runs after all rows are added, including when the list is empty or null.
                removeLoad();
            }
        };
        // The failure view's retry shows the loading state again and repeats the whole request.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                load.showFailed(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load.showLoading();
                        initData();
                    }
                });
            }
        };
        // The request is tagged with TAG so onDestroy can cancel it.
        ru.getLightAlbumList(TAG, listener, errorListener);
    }

    /**
     * commitAllowingStateLoss lets the swap go through even when it happens after the activity
     * state is saved.
     */
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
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
        tv_title_center.setText("轻相本");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests still pending under TAG so their listeners do not touch a destroyed
        // activity.
        RequestUtil.cancel(TAG);
    }

    /**
     * Guards overlay downloads. It is read and written from UI-thread click handlers and the
     * runnables posted to the UI thread.
     */
    boolean isLoading = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are reported to the analytics agent in matching pairs.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
