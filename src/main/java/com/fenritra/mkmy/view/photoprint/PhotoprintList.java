/*
 * Lists the photo print templates: onCreate sets the title, shows a Load fragment and requests the
 * list, and the response becomes one card per template in ll_rah_main. A card whose zip is not yet
 * local gets a tap-to-download overlay with a progress bar. A card whose binding lacks a positive
 * count in ScApplication.foldListBeans gets a blocking overlay. Tapping the image fetches the zip,
 * builds a Work from its main.json and opens PhotoprintInfo; a template that fails to load is
 * deleted and the whole list is rebuilt.
 */
package com.fenritra.mkmy.view.photoprint;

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

public class PhotoprintList extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "PhotoprintList";

    private LinearLayout ll_titlebar_left;
    private LinearLayout ll_rah_main;
    private TextView tv_title_center;
    /**
     * Loading fragment most recently added by initLoad; removeLoad and the error handler act on
     * this one, so a reload calls initLoad before initData.
     */
    private Load load;
    /**
     * Created in initData and shared by every card's local-file check and download overlay.
     */
    private RequestUtil ru;
    /**
     * Detail of the most recently attempted overlay download; it starts empty so the equals check
     * below never runs on null.
     */
    private String lastFile = "";
    /**
     * Shared by all cards: set while an overlay-started download is running, and overlay taps are
     * ignored until a callback clears it.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist);
        PushAgent.getInstance(this).onAppStart();
        initView();
        initLoad();
        initData();
    }

    private void initData () {
        ru = new RequestUtil();
        // Tagged with TAG so onDestroy can cancel it.
        ru.getPhotoprintList(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse (String response) {
                LogUtils.e("response = " + response);
                // A null parse result makes the loop run zero times, so the loader is removed over
                // an empty list.
                List<ListModel1.DetailsBean> magnetAlbums = JSON.parseArray(response, ListModel1.DetailsBean.class);
                for (int i = 0; magnetAlbums != null && i < magnetAlbums.size(); i++) {
                    final ListModel1.DetailsBean magnetAlbum = magnetAlbums.get(i);

                    RelativeLayout dcl_item_download = (RelativeLayout) View.inflate(PhotoprintList.this, R.layout.rahl_item_download, null);
                    int padding = UIUtil.getInstance(PhotoprintList.this).convertDIP2PX(5);
                    // Every card after the first gets top padding from convertDIP2PX(5) as
                    // spacing.
                    if (i > 0) {
                        dcl_item_download.setPadding(0, padding, 0, 0);
                    }

                    SimpleDraweeView dv_rahl_item = (SimpleDraweeView) dcl_item_download.findViewById(R.id.dv_rahl_item);
                    dv_rahl_item.setTag(magnetAlbum);
                    dv_rahl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View v) {
                            final ListModel1.DetailsBean magazine = (ListModel1.DetailsBean) v.getTag();
                            String detail = magazine.getDetail();
                            LogUtils.e("detail = " + detail);
                            RequestUtil ru = new RequestUtil();
                            // Fetches the tapped template's zip. In onDone, main.json is read from
                            // the zip's directory, and the Work gets the zip's name and the
                            // current time in milliseconds. PhotoprintInfo then opens with the
                            // Work and the template as extras.
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone (File file) {
                                    try {
                                        File jsonFile = new File(file.getParent() + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);
                                        Work work = JSON.parseObject(json, Work.class);
                                        work.setFatherzip(file.getName());
                                        work.setTime(String.valueOf(System.currentTimeMillis()));
                                        Intent intent = new Intent(PhotoprintList.this, PhotoprintInfo.class);
                                        intent.putExtra("work", work);
                                        intent.putExtra("info", (ListModel1.DetailsBean) v.getTag());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                        RequestUtil ru = new RequestUtil();
                                        ru.deleteFolderSafely(file.getParentFile());
                                        PhotoprintList.this.ll_rah_main.removeAllViews();
                                        PhotoprintList.this.initLoad();
                                        PhotoprintList.this.initData();
                                    }
                                }
                            }, null);
                        }
                    });
                    float ratio = 1.25f;
                    dv_rahl_item.setAspectRatio(ratio);
                    Uri uri = Uri.parse("http://assets.example/" + magnetAlbum.getImgurl());
                    dv_rahl_item.setImageURI(uri);

                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    // Overlay height is the screen width minus twice the padding, divided by the
                    // image ratio. With a 1080px width and 15px padding: (1080 - 30) / 1.25 = 840.
                    int height = (int) ((width - padding * 2) / ratio);

                    RelativeLayout rl_loading = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_loading);
                    RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    rcpb_dialog.setVisibility(View.INVISIBLE);
                    // An empty path means no local copy, so the download overlay is sized over the
                    // card; otherwise the overlay is hidden.
                    String filePath = ru.checkFileLocal(magnetAlbum.getDetail());
                    if (TextUtils.isEmpty(filePath)) {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, height);
                        rl_loading.setLayoutParams(rlp);
                        rl_loading.setTag(magnetAlbum);
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick (final View v) {
                                if (!isLoading) {
                                    isLoading = true;
                                    final ListModel1.DetailsBean magaine = (ListModel1.DetailsBean) v.getTag();
                                    boolean isOss = false;
                                    // getFile gets true as its first argument only when this
                                    // template is the same as the last attempt.
                                    if (lastFile.equals(magaine.getDetail())) {
                                        isOss = true;
                                    }
                                    // The bar is shown and restarted at 0 for each attempt.
                                    rcpb_dialog.setVisibility(View.VISIBLE);
                                    rcpb_dialog.setProgress(0);
                                    ru.getFile(isOss, magaine.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                                @Override
                                                public void onDone (final File file) {
                                                    // Posted with runOnUiThread so views and flags
                                                    // change on the main thread, whatever thread calls
                                                    // onDone. A non-null file hides the overlay so the
                                                    // card can be used; a null file only hides the bar,
                                                    // leaving the overlay for another tap.
                                                    PhotoprintList.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run () {
                                                            isLoading = false;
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
                                                // The second listener clears the flag, hides the bar
                                                // and records lastFile, keeping the overlay so the
                                                // download can be tapped again.
                                                @Override
                                                public void onDone (File file) {
                                                    PhotoprintList.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run () {
                                                            isLoading = false;
                                                            rcpb_dialog.setVisibility(View.INVISIBLE);
                                                            lastFile = magaine.getDetail();
                                                        }
                                                    });
                                                }
                                            },
                                            new UIProgressResponseListener() {
                                                @Override
                                                public void onUIResponseProgress (long bytesRead, long contentLength, boolean done) {
                                                    // Lengths of zero or less are skipped so no division
                                                    // by zero occurs. For example, 512000 of 2048000
                                                    // bytes gives 25, and anything over 100 is clamped
                                                    // to 100.
                                                    if (contentLength <= 0) return;
                                                    float progress = bytesRead * 100.0f / contentLength;
                                                    if (progress >= 100) progress = 100;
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
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    rl_none.setLayoutParams(rlp);
                    // The blocking overlay shows when the binding has no entry, an empty count or
                    // a count of zero or less. Its empty click listener consumes taps so the card
                    // beneath cannot be opened. Otherwise its visibility stays as the layout sets
                    // it.
                    FoldListBean foldListBean = ScApplication.foldListBeans.get(magnetAlbum.getBinding());
                    if (foldListBean == null
                            || TextUtils.isEmpty(foldListBean.getNum())
                            || Integer.parseInt(foldListBean.getNum()) <= 0) {
                        rl_none.setVisibility(View.VISIBLE);
                        rl_none.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick (View v) {
                            }
                        });
                    }

                    ll_rah_main.addView(dcl_item_download);
                }


                // Runs after every card is added, uncovering the list.
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error) {
                error.printStackTrace();
                // Retry shows the loader again and repeats the request.
                PhotoprintList.this.load.showFailed(new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        PhotoprintList.this.load.showLoading();
                        PhotoprintList.this.initData();
                    }
                });
            }
        });

    }

    private void initLoad () {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss lets this run from network callbacks even after the activity's
        // state is saved; the change is then not restored with that state.
        transaction.commitAllowingStateLoss();
    }

    private void removeLoad () {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    private void initView () {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        ll_rah_main = (LinearLayout) findViewById(R.id.ll_rah_main);

        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setText("照片冲洗");
    }


    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
        }

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Cancels the list request tagged with TAG so its response does not arrive after the
        // activity is gone.
        RequestUtil.cancel(TAG);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Paired with onPause for the analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause () {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
