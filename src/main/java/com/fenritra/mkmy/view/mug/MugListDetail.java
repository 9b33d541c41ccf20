/*
 * Shows mug templates in a two-column grid. Each image opens MugInfo for its item. A template that
 * is not stored locally gets an overlay that downloads it with a progress bar. The grid is built
 * only after the mug list request answers; the first group's details stand in when the intent
 * passed none. isLoading allows one download at a time across all cells, and lastFile remembers
 * the last attempted template, so a repeat attempt passes true as getFile's first argument. Cells
 * whose binding has no count, or a count of "0", in ScApplication.foldListBeans get a covering
 * overlay.
 */
package com.fenritra.mkmy.view.mug;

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
import com.fenritra.mkmy.model.FoldListBean;
import com.fenritra.mkmy.model.ListModel1;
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

public class MugListDetail extends FragmentActivity implements View.OnClickListener {
    private TextView tv_title_center;
    LinearLayout ll_titlebar_left;
    LinearLayout ll_mug_left;
    LinearLayout ll_mug_right;
    LinearLayout ll_pbl_main;
    ScrollView sv_pbl_main;

    /**
     * Items to lay out: taken from the "details" extra, or filled from the response when that
     * extra is absent.
     */
    List<ListModel1.DetailsBean> details;
    RequestUtil ru;
    Load load;

    /**
     * Detail of the most recent download attempt, set on success and failure alike; it starts
     * empty so a first attempt never matches.
     */
    String lastFile = "";

    String TAG = MugListDetail.class.getSimpleName();

    /**
     * Set when a download starts and cleared in both completion callbacks; while set, taps on
     * every other download overlay are ignored.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muglist_detail);
        PushAgent.getInstance(this).onAppStart();
        details = (List<ListModel1.DetailsBean>) getIntent().getSerializableExtra("details");
        initView();
        initLoad();
        // The request is sent even when the intent supplied details, because initData runs only
        // from the response; the grid stays empty until then.
        initDataReq();
    }

    private void initLoad() {// 显示加载中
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

    private void initDataReq() {
        ru = new RequestUtil();
        ru.getMugList(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = "+response);
                List<ListModel1> pblims = JSON.parseArray(response,ListModel1.class);
                // The details of the first group in the response are used only when the intent
                // passed no list.
                if (details == null) {
                    details = pblims.get(0).getDetails();
                }
                // Builds the grid only here, so a failed request leaves it empty until a retry
                // succeeds.
                initData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();// 出现异常
                load.showFailed(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load.showLoading();
                        initDataReq();
                    }
                });
            }
        });
    }

    /**
     * Alternates columns, starting left: items 0, 2, 4 go left and 1, 3 go right.
     */
    boolean isLeft = true;
    private void initData() {
        for (final ListModel1.DetailsBean detail : details){
            final RelativeLayout pbl_item_download = (RelativeLayout) View.inflate(this, R.layout.pbli_item_download,null);
            final RelativeLayout rl_loading = (RelativeLayout)pbl_item_download.findViewById(R.id.rl_loading);
            final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
            // The bar stays hidden, but keeps its space, until a download starts.
            rcpb_dialog.setVisibility(View.INVISIBLE);
            SimpleDraweeView dv_pbl_item = (SimpleDraweeView) pbl_item_download.findViewById(R.id.dv_pbl_item);
            dv_pbl_item.setTag(detail);
            dv_pbl_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MugListDetail.this, MugInfo.class);
                    intent.putExtra("info", detail);
                    startActivity(intent);
                }
            });
            Uri uri = Uri.parse("http://cdn.printshop.example/"+detail.getImgurl());
            dv_pbl_item.setImageURI(uri);

            // Each cell is half the screen wide with a 375:470 ratio. For example, a 1080px screen
            // gives 540 wide and 540/375*470 = 676.8, truncated to 676.
            int width = UIUtil.getScreenSize(this)[0];
            width = width /2;
            int height = (int) ((float)width / 375 * 470);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,height);
            layoutParams.bottomMargin = 1;
            dv_pbl_item.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(width,height);
            pbl_item_download.setLayoutParams(layoutParams1);


            // An empty path means the template is not stored locally, so the download overlay
            // stays visible and clickable.
            final String filePath = ru.checkFileLocal(detail.getDetail());
            if (TextUtils.isEmpty(filePath)){// 文件不存在
                rl_loading.setTag(detail);
                rl_loading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!isLoading){
                            isLoading = true;
                            // The tag set above gives back this cell's item.
                            final ListModel1.DetailsBean pbli = (ListModel1.DetailsBean) v.getTag();
                            boolean isOss = false;
                            // Retrying the same template as the previous attempt, whether it
                            // succeeded or failed, passes true.
                            if(lastFile.equals(pbli.getDetail())){
                                isOss = true;
                            }
                            rcpb_dialog.setVisibility(View.VISIBLE);
                            rcpb_dialog.setProgress(0);
                            ru.getFile(isOss, pbli.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {

                                @Override
                                public void onDone(final File file) {// 下载成功后的操作
                                    // Both callbacks hand their work to the UI thread, because
                                    // they change views and the shared fields.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            isLoading = false;
                                            // On success the overlay is hidden, leaving the image
                                            // to take taps. A null file is handled like a failure:
                                            // the bar is hidden and the overlay stays for another
                                            // try.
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
                                @Override
                                public void onDone(File file) {// 下载失败后的操作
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
                                    // Unknown or zero length skips the update. Otherwise the
                                    // percentage is clamped to 100, e.g. 512000 of 2048000 bytes
                                    // gives 25.
                                    if (contentLength <= 0) {
                                        return;
                                    }
                                    float flag = (float)bytesRead*100f / contentLength;
                                    if (flag >= 100f) {
                                        flag = 100f;
                                    }
                                    rcpb_dialog.setProgress(flag);
                                }
                            });
                        }
                    }
                });
            }else{
                // Already stored locally, so no download overlay is needed.
                rl_loading.setVisibility(View.GONE);
            }
            RelativeLayout rl_none = (RelativeLayout) pbl_item_download.findViewById(R.id.rl_none);
            FoldListBean foldListBean = ScApplication.foldListBeans.get(detail.getBinding());
            // With no entry for this binding, or a count of "0", the overlay is shown. Its empty
            // click listener makes it consume taps itself instead of passing them on.
            if (foldListBean == null || "0".equals(foldListBean.getNum())){
                rl_none.setVisibility(View.VISIBLE);
                rl_none.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (isLeft){
                ll_mug_left.addView(pbl_item_download);
            }else {
                ll_mug_right.addView(pbl_item_download);
            }
            isLeft = !isLeft;
        }
        // Removed only after every cell is added, so the loading fragment covers the grid while it
        // is being built.
        removeLoad();
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_pbl_main = (LinearLayout)findViewById(R.id.ll_pbl_main);
        ll_mug_left = (LinearLayout)findViewById(R.id.ll_mug_left);
        ll_mug_right = (LinearLayout)findViewById(R.id.ll_mug_right);
        sv_pbl_main = (ScrollView) findViewById(R.id.sv_pbl_main);
        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setText("马克杯");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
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
        // Cancels requests tagged with TAG, so a late response cannot build the grid on a
        // destroyed activity.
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
