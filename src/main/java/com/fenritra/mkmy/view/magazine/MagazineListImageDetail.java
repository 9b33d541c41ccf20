/*
 * Lists the entries passed in by MagazineListImage under "details" as cover images that can be
 * downloaded as a zip and opened in MagazineInfo. Unlike the two list screens it sends no list
 * request: onCreate reads the intent extra and shows the Load fragment, then initData builds every
 * item at once and removes the fragment. A cover not found locally gets a tappable overlay that
 * downloads it with a progress bar. The isLoading flag allows only one download at a time across
 * all items, and lastFile decides the first argument of getFile. Items whose binding has no folder
 * entry, or one with num "0", are covered by an extra layer.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.FoldListBean;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.List;

public class MagazineListImageDetail extends FragmentActivity implements View.OnClickListener {
    String TAG = "PhotoBookListImageDetail";
    LinearLayout ll_titlebar_left;
    LinearLayout ll_pbl_main;
    ScrollView sv_pbl_main;
    RequestUtil ru;
    Load load;
    /**
     * Detail of the entry whose download last ended, whether it succeeded or failed; a match makes
     * the next getFile call for that entry pass true.
     */
    String lastFile = "";
    List<ListModel1.DetailsBean> details;
    /**
     * True from an overlay tap until either download listener runs. It is shared by all overlays,
     * so taps on other items are ignored in the meantime.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobooklist_imagedetail);
        PushAgent.getInstance(this).onAppStart();
        // The list MagazineListImage puts in the intent as an ArrayList.
        details = (List<ListModel1.DetailsBean>) getIntent().getSerializableExtra("details");
        initView();
        initLoad();
        // initLoad must come before initData, because initData ends by removing load.
        initData();
    }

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

    private void initData() {
        ru = new RequestUtil();
        boolean isFirst = true;
        for (final ListModel1.DetailsBean detail : details) {
            final RelativeLayout pbl_item_download = (RelativeLayout) View.inflate(this, R.layout.pbli_item_download, null);
            final RelativeLayout rl_loading = (RelativeLayout) pbl_item_download.findViewById(R.id.rl_loading);
            final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
            rcpb_dialog.setVisibility(View.INVISIBLE);
            SimpleDraweeView dv_pbl_item = (SimpleDraweeView) pbl_item_download.findViewById(R.id.dv_pbl_item);
            dv_pbl_item.setTag(detail);
            dv_pbl_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MagazineListImageDetail.this, MagazineInfo.class);
                    // Only the entry is passed, under "info"; unlike MagazineList, no "work" extra
                    // is built here.
                    intent.putExtra("info", detail);
                    startActivity(intent);
                }
            });
            Uri uri = Uri.parse("http://cdn.example/" + detail.getImgurl());
            dv_pbl_item.setImageURI(uri);
            int padding = UIUtil.getInstance(this).convertDIP2PX(5);
            // Width is the screen width minus 10 dp; height keeps the 1124:603 ratio, e.g. a width
            // of 1124 px gives 603.
            int width = UIUtil.getScreenSize(this)[0] - padding * 2;
            int height = (int) ((float) width / 1124f * 603f);
            dv_pbl_item.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            // Items after the first get a 5 dp top padding. The container height grows by the same
            // amount, so the image keeps its full height below the padding.
            if (isFirst) {
                isFirst = false;
            } else {
                height += padding;
                pbl_item_download.setPadding(0, padding, 0, 0);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            pbl_item_download.setLayoutParams(layoutParams);
            // An empty path means the entry is not found locally, so the overlay is made tappable;
            // otherwise the overlay is hidden.
            String filePath = ru.checkFileLocal(detail.getDetail());
            if (TextUtils.isEmpty(filePath)) {
                rl_loading.setTag(detail);
                rl_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Taps are ignored while any download is running; either listener clears
                        // isLoading again.
                        if (!isLoading) {
                            isLoading = true;
                            final ListModel1.DetailsBean pbli = (ListModel1.DetailsBean) v.getTag();
                            boolean isOss = false;
                            // isOss is true when this entry matches lastFile, e.g. a retry
                            // straight after this entry's previous download ended.
                            if (lastFile.equals(pbli.getDetail())) {
                                isOss = true;
                            }
                            rcpb_dialog.setVisibility(View.VISIBLE);
                            rcpb_dialog.setProgress(0);
                            ru.getFile(isOss, pbli.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(final File file) {
                                    // Runs on the UI thread. A non-null file hides the overlay; a
                                    // null one only hides the bar, so the overlay can be tapped
                                    // again.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            isLoading = false;
                                            if (file != null) {
                                                v.setVisibility(View.GONE);
                                                lastFile = pbli.getDetail();
                                            } else {
                                                rcpb_dialog.setVisibility(View.INVISIBLE);
                                                lastFile = pbli.getDetail();
                                            }
                                        }
                                    });
                                }
                            }, new RequestUtil.OnDonelistener() {
                                // The second listener clears isLoading and hides the bar, leaving
                                // the overlay tappable.
                                @Override
                                public void onDone(File file) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            isLoading = false;
                                            rcpb_dialog.setVisibility(View.INVISIBLE);
                                            lastFile = pbli.getDetail();
                                        }
                                    });
                                }
                            }, new UIProgressResponseListener() {
                                @Override
                                public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                    // A zero or negative length means the size is unknown;
                                    // dividing by it would give infinity or NaN, so the update is
                                    // skipped.
                                    if (contentLength <= 0) {
                                        return;
                                    }
                                    // Percent read, e.g. 300 of 1200 bytes gives 25; values above
                                    // 100 are clamped to 100.
                                    float progress = (float) (bytesRead * 100f / contentLength);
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
                rl_loading.setVisibility(View.GONE);
            }

            RelativeLayout rl_none = (RelativeLayout) pbl_item_download.findViewById(R.id.rl_none);
            // The folder entry is looked up by the item's binding in ScApplication.foldListBeans;
            // a missing entry or a num of "0" makes rl_none visible.
            FoldListBean foldListBean = ScApplication.foldListBeans.get(detail.getBinding());
            if (foldListBean == null || "0".equals(foldListBean.getNum())) {
                rl_none.setVisibility(View.VISIBLE);
                // The empty listener makes rl_none clickable, so it consumes taps on it and they
                // are not passed to views beneath it.
                rl_none.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            ll_pbl_main.addView(pbl_item_download);
        }
        // All items are built synchronously from the intent data, so the fragment is removed at
        // the end of initData.
        removeLoad();
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_pbl_main = (LinearLayout) findViewById(R.id.ll_pbl_main);
        sv_pbl_main = (ScrollView) findViewById(R.id.sv_pbl_main);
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
        // Cancels requests sent under TAG.
        RequestUtil.cancel(TAG);
    }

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
