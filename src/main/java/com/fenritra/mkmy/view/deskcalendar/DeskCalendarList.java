/*
 * Lists the desk-calendar templates fetched from the server as one banner per template, and
 * manages downloading each template's zip. onCreate creates the RequestUtil before initView,
 * initLoad and initData, since initData uses it. The Load fragment is shown until the list is
 * built and turns into a retry screen on a request error. Each banner shows a download control
 * only when the zip is not stored locally, and a cover that swallows clicks when its binding has
 * no entry in ScApplication.foldListBeans or a num of "0". Tapping a banner reads main.json beside
 * the zip into a Work and opens DeskCalendarInfo; a corrupt template is deleted and the whole list
 * rebuilt.
 */
package com.fenritra.mkmy.view.deskcalendar;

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
import java.util.ArrayList;
import java.util.List;

public class DeskCalendarList extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deskcalendar);
        PushAgent.getInstance(this).onAppStart();

        ru = new RequestUtil();

        initView();
        initLoad();
        initData();
    }

    RequestUtil ru;

    Load load;
    /**
     * Puts a fresh Load into fl_load and keeps it in load for removeLoad and the error handler.
     * commitAllowingStateLoss lets this run from network callbacks even after state is saved,
     * where commit would throw.
     */
    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes whichever Load was most recently created by initLoad.
     */
    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Empties the app-wide chosen-image list each time this screen starts.
        ScApplication.getInstance().getChooseImages().clear();

    }
    LinearLayout ll_dc_main;
    private void initData() {
        ru.getDeskCalendarlist(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null parse result is replaced by an empty list, so an empty response just
                // removes the loader and shows no items.
                List<ListModel1.DetailsBean> dcms = JSON.parseArray(response, ListModel1.DetailsBean.class);
                if (dcms == null) dcms = new ArrayList<>();
                boolean isFirst = true;
                for (final ListModel1.DetailsBean dcm : dcms) {
                    RelativeLayout dcl_item_download = (RelativeLayout) View.inflate(DeskCalendarList.this, R.layout.dcl_item_download, null);

                    final RelativeLayout rl_loading = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_loading);

                    final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading.findViewById(R.id.rcpb_dialog);
                    rcpb_dialog.setVisibility(View.INVISIBLE);

                    SimpleDraweeView dv_dcl_item = (SimpleDraweeView) dcl_item_download.findViewById(R.id.dv_dcl_item);

                    Uri uri = Uri.parse("http://assets.example/" + dcm.getImgurl());
                    dv_dcl_item.setImageURI(uri);

                    // The banner is the screen width less a 5 dp margin on each side, with height
                    // scaled by 603/1125. If 5 dp is 15 px on a 1080 px screen, width is 1050 and
                    // height is (int)(1050 / 1125 * 603) = 562.
                    int offset = UIUtil.getInstance(DeskCalendarList.this).convertDIP2PX(5);
                    int dv_width = UIUtil.getScreenSize(DeskCalendarList.this)[0] - offset * 2;
                    int dv_height = (int) (((float) dv_width / 1125.0f) * 603.0f);

                    dv_dcl_item.setLayoutParams(new RelativeLayout.LayoutParams(dv_width, dv_height));

                    // every item but the first gets a top gap
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        // The container grows by the padding so the image keeps its full height
                        // below the gap.
                        dv_height += offset;
                        dcl_item_download.setPadding(0, offset, 0, 0);
                    }

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dv_width, dv_height);
                    dcl_item_download.setLayoutParams(layoutParams);
                    // The bean is stored as the tag so the click handler can pass it on as the
                    // "info" extra.
                    dv_dcl_item.setTag(dcm);
                    dv_dcl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            String detail = dcm.getDetail();
                            LogUtils.e("detail = " + detail);

                            RequestUtil ru = new RequestUtil();
                            // Fetches the template zip with false as the first flag and no
                            // progress listener; onDone then expects main.json in the zip's
                            // folder.
                            ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                                @Override
                                public void onDone(File file) {
                                    try {
                                        File jsonFile = new File(file.getParent() + "/main.json");
                                        String json = RequestUtil.getJson(jsonFile);
                                        LogUtils.e("load json = " + json);

                                        // fatherzip records the zip's file name, time the current
                                        // millis and binding the list entry's value, so
                                        // DeskCalendarInfo can read the binding from the Work.
                                        Work work = JSON.parseObject(json, Work.class);
                                        work.setFatherzip(file.getName());
                                        work.setTime(String.valueOf(System.currentTimeMillis()));
                                        work.setBinding(dcm.getBinding());
                                        LogUtils.e("size haha = " + work.getDetail().size());

                                        Intent intent = new Intent(DeskCalendarList.this, DeskCalendarInfo.class);
                                        intent.putExtra("work", work);
                                        intent.putExtra("info", (ListModel1.DetailsBean) v.getTag());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // the template is broken: delete it and reload the list
                                        ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                                        RequestUtil ru = new RequestUtil();
                                        ru.deleteFolderSafely(file.getParentFile());

                                        ll_dc_main.removeAllViews();
                                        initLoad();
                                        initData();

                                    }
                                }
                            }, null);

                        }
                    });
                    dv_dcl_item.setAspectRatio(1.49f);

                    // An empty path from checkFileLocal means no local copy, so the download
                    // control stays active; otherwise rl_loading is hidden at once.
                    if (TextUtils.isEmpty(ru.checkFileLocal(dcm.getDetail()))) {

                        rl_loading.setTag(dcm);
                        rl_loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                // isLoading is shared by all items, so only one download runs at a
                                // time. Taps on any item are ignored until a done or error
                                // callback resets it on the UI thread.
                                if (!isLoading) {
                                    isLoading = true;

                                    final ListModel1.DetailsBean dcm = (ListModel1.DetailsBean) v.getTag();

                                    // retrying the same file switches the download source
                                    boolean isOss = false;
                                    // lastFile holds the detail of the last attempt, whether it
                                    // succeeded or failed. Tapping A, failing, then tapping A
                                    // again passes true; tapping B next passes false again.
                                    if (lastFile.equals(dcm.getDetail())) {
                                        isOss = true;
                                    }

                                    rcpb_dialog.setVisibility(View.VISIBLE);
                                    rcpb_dialog.setProgress(0);

                                    ru.getFile(isOss, dcm.getDetail(), "zip", null, new RequestUtil.OnDonelistener() {
                                        @Override
                                        public void onDone(final File file) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A null file counts as a failure: only the progress
                                                    // bar is hidden, leaving rl_loading tappable for
                                                    // another try.
                                                    isLoading = false;

                                                    if (file != null) {
                                                        // On success the whole rl_loading is hidden, so this
                                                        // item no longer offers a download.
                                                        v.setVisibility(View.GONE);
                                                        lastFile=dcm.getDetail();

                                                    } else {
                                                        rcpb_dialog.setVisibility(View.INVISIBLE);
                                                        lastFile=dcm.getDetail();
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
                                                    // The error path resets the guard and hides the bar
                                                    // but keeps rl_loading, so the user can retry.
                                                    isLoading = false;

                                                    rcpb_dialog.setVisibility(View.INVISIBLE);
                                                    lastFile=dcm.getDetail();

                                                }
                                            });

                                        }
                                    }, new UIProgressResponseListener() {
                                        @Override
                                        public void onUIResponseProgress(long bytesRead, long contentLength, boolean done) {
                                            // An unknown or zero length is skipped so no division
                                            // by it happens. Otherwise progress is a percentage
                                            // capped at 100, so 512 of 2048 bytes gives 25.
                                            if (contentLength <= 0) {
                                                return;
                                            }
                                            float progress = (float) (bytesRead * 100.0f) / contentLength;
                                            if (progress >= 100) {
                                                progress = 100.0f;
                                            }
                                            rcpb_dialog.setProgress(progress);
                                        }
                                    }
                                    );
                                }

                            }
                        });
                    } else {
                        rl_loading.setVisibility(View.GONE);
                    }

                    RelativeLayout rl_none = (RelativeLayout) dcl_item_download.findViewById(R.id.rl_none);


                    // cover items that are not available and swallow their clicks
                    FoldListBean foldListBean = ScApplication.foldListBeans.get(dcm.getBinding());
                    // A binding with no entry, or an entry whose num is "0", shows the cover; any
                    // other entry leaves rl_none as the layout sets it.
                    if (foldListBean == null) {
                        rl_none.setVisibility(View.VISIBLE);

                        rl_none.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                    } else {
                        if ("0".equals(foldListBean.getNum())) {
                            rl_none.setVisibility(View.VISIBLE);

                            rl_none.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });

                        }

                    }


                    // Items are appended in the order the server returned them.
                    ll_dc_main.addView(dcl_item_download);

                }

                // Runs after all items are added, even when the list is empty.
                removeLoad();

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On failure the loader turns into a retry screen whose button shows loading again
                // and repeats the request; ll_dc_main needs no clearing since a failed request
                // added nothing.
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

    String TAG = "DeskCalendarList";

    LinearLayout ll_titlebar_left;

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        ll_dc_main = (LinearLayout) findViewById(R.id.ll_dc_main);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
        }
    }


    /**
     * Activity-wide state shared by every item's download listener in initData.
     */
    boolean isLoading=false;
    String lastFile="";
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests registered under TAG, the tag initData's list request is sent with.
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
