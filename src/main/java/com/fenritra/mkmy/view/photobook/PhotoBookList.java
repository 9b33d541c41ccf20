/*
 * Builds a scrollable list of downloadable photo book items grouped under named headers, fetched
 * as a JSON array from the server. onCreate binds views, shows a Load fragment, then issues the
 * list request; the response handler inflates one block per group and one tile per item, and
 * removes the Load fragment when done. A tile whose file is not yet on the device keeps a tappable
 * overlay that starts a zip download through RequestUtil.getFile and shows its progress. Tapping
 * the tile image opens PhotoBookInfo for that item. The shared fields ru and lastFile are read and
 * written by these tap and download callbacks after initData has run.
 */
package com.fenritra.mkmy.view.photobook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.PhotoBookListItem;
import com.fenritra.mkmy.model.PhotoBookListModel;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoBookList extends FragmentActivity implements View.OnClickListener {

    LinearLayout ll_titlebar_left;
    LinearLayout ll_pbl_main;
    ScrollView sv_pbl_main;

    Load load;
    RequestUtil ru;

    /**
     * Holds the detail of the item whose download last reported back through either callback,
     * starting empty; a later tap on that same item passes isOss = true to getFile.
     */
    String lastFile = "";

    /**
     * Tag under which the list request is issued, so onDestroy can cancel it by the same value.
     */
    String TAG = "PhotoBookList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobooklist);
        PushAgent.getInstance(this).onAppStart();
        // initView must run before initData because the response handler appends rows to
        // ll_pbl_main, and initLoad must run before it because the error handler calls methods on
        // load.
        initView();
        initLoad();
        initData();
    }

    /**
     * Puts a new Load fragment into fl_load; commitAllowingStateLoss lets the commit go through
     * even after the activity state has been saved, where a plain commit would throw
     * IllegalStateException.
     */
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the same Load instance that initLoad created, uncovering the list built below it.
     */
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Creates a fresh RequestUtil on each call, including retries, so ru always refers to the
     * instance of the latest request.
     */
    private void initData() {
        ru = new RequestUtil();
        ru.getPhotobooklist(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);
                List<PhotoBookListModel> pblms = JSON.parseArray(response, PhotoBookListModel.class);
                // Turns a null parse result into an empty list, so no rows are added but the
                // loader is still removed.
                if (pblms == null) pblms = new ArrayList<>();
                // Each group becomes one inflated block: its name goes in tv_pbl_choose and its
                // item tiles are added to ll_pbl_wrapper.
                for (final PhotoBookListModel pblm : pblms) {  //big view
                    @SuppressLint("InflateParams")
                    LinearLayout photobooklist_item = (LinearLayout) View.inflate(PhotoBookList.this, R.layout.photobooklist_item, null);
                    TextView tv_pbl_choose = (TextView) photobooklist_item.findViewById(R.id.tv_pbl_choose);
                    LinearLayout ll_pbl_wrapper = (LinearLayout) photobooklist_item.findViewById(R.id.ll_pbl_wrapper);
                    tv_pbl_choose.setText(pblm.getName());
                    for (final PhotoBookListItem pbli : pblm.getItems()) { //item
                        @SuppressLint("InflateParams")
                        RelativeLayout pbl_item_download = (RelativeLayout) View.inflate(PhotoBookList.this, R.layout.pbl_item_download, null);

                        final RelativeLayout rl_loading = (RelativeLayout) pbl_item_download.findViewById(R.id.rl_loading);
                        final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                        // The progress bar stays invisible inside the overlay until a download is
                        // started by a tap.
                        rcpb_dialog.setVisibility(View.INVISIBLE);

                        final SimpleDraweeView dv_pbl_item = (SimpleDraweeView) pbl_item_download.findViewById(R.id.dv_pbl_item);
                        // The item rides on the view's tag so the click handler can read it back
                        // from v.
                        dv_pbl_item.setTag(pbli);
                        dv_pbl_item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PhotoBookList.this, PhotoBookInfo.class);
                                intent.putExtra("info", (PhotoBookListItem) v.getTag());
                                startActivity(intent);
                            }
                        });
                        // The image address is the item's imgurl appended to a fixed CDN base.
                        Uri uri = Uri.parse("http://cdn.example/" + pbli.getImgurl());
                        dv_pbl_item.setImageURI(uri);
                        String filePath = ru.checkFileLocal(pbli.getDetail()); //如果文件存在就不显示
                        // An empty path means checkFileLocal found no local copy for this item's
                        // detail, so the overlay stays and becomes the download trigger.
                        if (TextUtils.isEmpty(filePath)) {
                            rl_loading.setTag(pbli);
                            rl_loading.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // Turning off clicks on the overlay stops a second tap from
                                    // starting another download of the same file while this one
                                    // runs.
                                    v.setClickable(false);
                                    final PhotoBookListItem pbli = (PhotoBookListItem) v.getTag();
                                    boolean isOss = false;
                                    if (lastFile.equals(pbli.getDetail())) {
                                        isOss = true;
                                    }
                                    rcpb_dialog.setVisibility(View.VISIBLE);
                                    rcpb_dialog.setProgress(0);
                                    // Requests the item's detail as a "zip" file; the first
                                    // listener hides the overlay for good, the second hides the
                                    // bar and makes the overlay tappable again, and the third
                                    // drives the bar.
                                    ru.getFile(isOss, pbli.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(File file) {
                                            runOnUiThread(new Runnable() { //主线程执行
                                                @Override
                                                public void run() {
                                                    // Once the overlay is gone, its click handler can no
                                                    // longer be reached, so this item cannot be
                                                    // downloaded again from this screen.
                                                    v.setVisibility(View.GONE);
                                                    lastFile = pbli.getDetail();
                                                }
                                            });
                                        }
                                    }, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(File file) {
                                            runOnUiThread(new Runnable() { //主线程执行
                                                @Override
                                                public void run() {
                                                    // Restores what the tap changed, so the user can try
                                                    // this item again.
                                                    v.setClickable(true);
                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile = pbli.getDetail();
                                                }
                                            });
                                        }
                                    }, new UIProgressResponseListener() {
                                        @Override
                                        public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                            // For example, 512 of 2048 bytes gives 25.0.
                                            if (contentLength <= 0) {
                                                // An unknown or zero length, such as -1, would make
                                                // the division below meaningless, so the bar keeps
                                                // its last value.
                                                return;
                                            }
                                            float progress = bytesRead * 100f / contentLength;
                                            // Caps the value at 100 in case more bytes are counted
                                            // than the reported length.
                                            if (progress >= 100) {
                                                progress = 100;
                                            }
                                            rcpb_dialog.setProgress(progress);
                                        }
                                    });
                                }
                            });
                        } else {
                            // A local copy already exists, so the overlay is hidden and only the
                            // image tap remains active.
                            rl_loading.setVisibility(View.GONE);
                        }
                        ll_pbl_wrapper.addView(pbl_item_download);
                    }
                    ll_pbl_main.addView(photobooklist_item);
                }
                // Runs after every group has been added, including when the list is empty.
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Keeps the Load fragment on screen in its failed state; its retry button shows
                // loading again and repeats the whole request.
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

    /**
     * Looks up the views the rest of the class writes to; the title bar's left area is routed to
     * this activity's onClick.
     */
    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_pbl_main = (LinearLayout) findViewById(R.id.ll_pbl_main);
        sv_pbl_main = (ScrollView) findViewById(R.id.sv_pbl_main);
    }

    @Override
    public void onClick(View view) {
        // The only handled id is the title bar's left area, which closes the activity.
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests filed under TAG, such as the list request from initData, so its
        // response is not handled after the activity is gone.
        RequestUtil.cancel(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to the analytics agent; each onResume call pairs with the onPause
        // call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
