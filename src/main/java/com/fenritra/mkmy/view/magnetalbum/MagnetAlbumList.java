/*
 * Lists the magnet-frame templates fetched from the server, one image card per template. A card
 * gets a download overlay when its zip is not stored locally, and a blocking overlay when its
 * binding has no entry or a count of "0". onCreate binds the title bar and shows a Load fragment,
 * then initData requests the list. The response handler builds the cards and removes the Load
 * fragment, while a request error turns it into a retry prompt. Tapping a downloaded card reads
 * main.json from the template zip and opens MagnetAlbumInfo; a broken template is deleted and the
 * whole list is rebuilt.
 */
package com.fenritra.mkmy.view.magnetalbum;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

public class MagnetAlbumList extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "MagnetAlbumList";
    private LinearLayout ll_titlebar_left;
    private TextView tv_title_center;
    private LinearLayout ll_rah_main;
    private Load load;
    /**
     * Replaced on every initData call and also used by the download overlays' click handlers.
     */
    private RequestUtil ru;
    /**
     * Detail path of the last template whose download ended, in either callback; a repeat attempt
     * on the same template passes true as getFile's first argument.
     */
    private String lastFile = "";
    /**
     * Allows one overlay download at a time across all cards. It is set on tap and cleared on the
     * UI thread by either completion callback.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist);
        // Reports the app start to the Umeng push agent.
        PushAgent.getInstance(this).onAppStart();
        initView();
        initLoad();
        initData();
    }

    private void initData() {
        ru = new RequestUtil();
        // Success delivers the raw JSON array string to the handler below; failure goes to the
        // error listener.
        ru.getMagnetAlbumList("MagnetAlbumList", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);
                // A null parse result leaves the loop with no cards, and removeLoad still runs.
                List<ListModel1.DetailsBean> magnetAlbums = JSON.parseArray(response, ListModel1.DetailsBean.class);
                for (int i = 0; magnetAlbums != null && i < magnetAlbums.size(); i++) {
                    final ListModel1.DetailsBean magnetAlbum = magnetAlbums.get(i);
                    RelativeLayout dcl_item_download = (RelativeLayout) View.inflate(MagnetAlbumList.this, R.layout.rahl_item_download, null);
                    // 5dp in pixels, used as the top spacing of every card after the first and in
                    // the overlay height below.
                    int padding = UIUtil.getInstance(MagnetAlbumList.this).convertDIP2PX(5);
                    if (i > 0) {
                        dcl_item_download.setPadding(0, padding, 0, 0);
                    }
                    SimpleDraweeView dv_rahl_item = (SimpleDraweeView) dcl_item_download.findViewById(R.id.dv_rahl_item);
                    // The template travels in the view tag, so the click handler reads the bean
                    // for its own card.
                    dv_rahl_item.setTag(magnetAlbum);
                    dv_rahl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ListModel1.DetailsBean magazine = (ListModel1.DetailsBean) v.getTag();
                            String detail = magazine.getDetail();
                            LogUtils.e("detail = " + detail);
                            RequestUtil ru = new RequestUtil();
                            // Opens the zip already stored for this template; main.json is
                            // expected in the zip file's directory.
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(File file) {
                                    try {
                                        File jsonFile = new File(file.getParent() + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);
                                        Work work = JSON.parseObject(json, Work.class);
                                        work.setFatherzip(file.getName());
                                        work.setTime(System.currentTimeMillis() + "");
                                        Intent intent = new Intent(MagnetAlbumList.this, MagnetAlbumInfo.class);
                                        intent.putExtra("work", work);
                                        // MagnetAlbumInfo reads "info" in onCreate; the "work"
                                        // extra built here is attached as well.
                                        intent.putExtra("info", (ListModel1.DetailsBean) v.getTag());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        // On failure the template folder is deleted and the list
                                        // is rebuilt from scratch: cards cleared, Load fragment
                                        // shown again, list requested again.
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
                    // 1.5625 equals 750/480, the same ratio used below to size the download
                    // overlay so it matches the image.
                    dv_rahl_item.setAspectRatio(1.5625f);
                    Uri uri = Uri.parse("http://cdn.example/" + magnetAlbum.getImgurl());
                    dv_rahl_item.setImageURI(uri);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    // Overlay height is the screen width minus twice the padding, scaled by
                    // 480/750; e.g. width 1080 px and padding 15 px give 1050 / 750 * 480 = 672.
                    int height = (int) ((width - padding * 2) / 750f * 480);
                    RelativeLayout rl_loading = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_loading);
                    final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    rcpb_dialog.setVisibility(View.INVISIBLE);
                    // An empty result means no local copy, so the overlay stays and starts a
                    // download on tap; otherwise the overlay is hidden and the image's click
                    // handler is reachable.
                    String filePath = ru.checkFileLocal(magnetAlbum.getDetail());
                    if (TextUtils.isEmpty(filePath)) {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                        rl_loading.setLayoutParams(rlp);
                        rl_loading.setTag(magnetAlbum);
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (!isLoading) {
                                    isLoading = true;
                                    final ListModel1.DetailsBean magaine = (ListModel1.DetailsBean) v.getTag();
                                    boolean isOss = false;
                                    // Compares with the detail of the last ended download, so
                                    // retrying the same template passes true to getFile.
                                    if (lastFile.equals(magaine.getDetail())) {
                                        isOss = true;
                                    }
                                    // The progress bar is shown again from zero for this attempt.
                                    rcpb_dialog.setVisibility(View.VISIBLE);
                                    rcpb_dialog.setProgress(0f);
                                    ru.getFile(isOss, magaine.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(final File file) {
                                            // View and flag changes are posted with runOnUiThread
                                            // so they run on the UI thread whatever thread calls
                                            // onDone.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isLoading = false;
                                                    // A non-null file hides the overlay, exposing the
                                                    // image's click handler; a null file only hides the
                                                    // progress bar, so the overlay can be tapped again.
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
                                                    // The second listener also frees the download slot
                                                    // and hides the bar, leaving the overlay tappable
                                                    // for another try.
                                                    isLoading = false;
                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile = magaine.getDetail();
                                                }
                                            });
                                        }
                                    }, new UIProgressResponseListener() {
                                        @Override
                                        public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                            // An unknown or zero length is skipped, so there is no
                                            // division by it.
                                            if (contentLength <= 0) {
                                                return;
                                            }
                                            // Percent of bytes read, capped at 100; e.g. 512 of
                                            // 2048 bytes gives 25.
                                            float progress = bytesRead * 100f / contentLength;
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
                        // The template is already stored locally, so there is no download overlay.
                        rl_loading.setVisibility(View.GONE);
                    }

                    RelativeLayout rl_none = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_none);
                    // Looks up the template's binding in the shared foldListBeans map; no entry,
                    // or a count of "0", shows the rl_none overlay over the card.
                    FoldListBean foldListBean = ScApplication.foldListBeans.get(magnetAlbum.getBinding());
                    if (foldListBean == null || "0".equals(foldListBean.getNum())) {
                        rl_none.setVisibility(View.VISIBLE);
                        rl_none.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swallows clicks so the item below the overlay can't be opened
                            }
                        });
                    }
                    ll_rah_main.addView(dcl_item_download);
                }
                // Runs after all cards are added, taking the Load fragment off the screen.
                removeLoad();
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A failed request turns the Load fragment into a retry prompt that reloads the
                // list.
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
        // Creates a fresh Load fragment each time; removeLoad removes whichever instance this
        // field holds, so the two must stay paired.
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss lets this run from network callbacks even after the activity's
        // state has been saved, where commit would throw.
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
        tv_title_center.setText("磁力相框");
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
        // Cancels with TAG, the same tag string initData gives the list request.
        RequestUtil.cancel(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call for Umeng analytics session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
