/*
 * Lists mug template groups as full-width banners. It requests the mug list under this activity's
 * tag and shows a Load fragment while waiting. Each banner opens MugListDetail with that group's
 * details. A failed request turns the Load fragment into a retry prompt that repeats the request,
 * and onDestroy cancels anything still pending under the tag.
 */
package com.fenritra.mkmy.view.mug;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class MugList extends FragmentActivity implements View.OnClickListener {

    /**
     * Also used as the request tag, so onDestroy can cancel this screen's pending requests.
     */
    String TAG = MugList.class.getSimpleName();
    LinearLayout ll_titlebar_left;
    LinearLayout ll_mug_main;
    ScrollView sv_mug_main;
    RequestUtil ru;
    /**
     * Created by initLoad, removed once banners are built, and reused by the error listener to
     * show the retry prompt.
     */
    Load load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mug_list);
        PushAgent.getInstance(this).onAppStart();
        initView();
        // Must come before initData, because the error callback calls into load.
        initLoad();
        initData();
    }

    private void initData() {
        ru = new RequestUtil();
        ru.getMugList(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = "+response);
                // A null parse result becomes an empty list, so no banners are added and the
                // loading fragment is still removed.
                List<ListModel1> pblims = JSON.parseArray(response,ListModel1.class);
                if (pblims == null) pblims = new ArrayList<>();
                // Only banners after the first get a 5dp top margin, so the list has no gap above
                // its first item.
                boolean isFirst = true;
                for (final ListModel1 pblim:pblims){
                    RelativeLayout photobooklist_item = (RelativeLayout) View.inflate(MugList.this, R.layout.pbli_item_download, null);
                    RelativeLayout rl_loading = (RelativeLayout) photobooklist_item.findViewById(R.id.rl_loading);
                    // The shared item layout carries a download overlay; it is hidden here because
                    // a banner only links to a group.
                    rl_loading.setVisibility(View.GONE);
                    SimpleDraweeView dv_pbl_item = (SimpleDraweeView)photobooklist_item.findViewById(R.id.dv_pbl_item);
                    Uri uri = Uri.parse("http://cdn.printshop.example/"+pblim.getImgurl());
                    dv_pbl_item.setImageURI(uri);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)dv_pbl_item.getLayoutParams();
                    // Width is the screen width minus 10dp, and height keeps a 1125:905 ratio. For
                    // example, a width of 1070px gives 1070/1125*905 ≈ 860.8, truncated to 860.
                    layoutParams.width = UIUtil.getScreenSize(MugList.this)[0]-UIUtil.getInstance(MugList.this).convertDIP2PX(10);
                    layoutParams.height = (int) ((float)layoutParams.width/1125*905);

                    if(isFirst){
                        isFirst = false;
                    }else {
                        layoutParams.topMargin = UIUtil.getInstance(MugList.this).convertDIP2PX(5);
                    }
                    dv_pbl_item.setLayoutParams(layoutParams);
                    dv_pbl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MugList.this, MugListDetail.class);
                            // The details are copied into an ArrayList so they can travel as a
                            // Serializable extra; MugListDetail reads them back from "details".
                            intent.putExtra("details",new ArrayList<ListModel1.DetailsBean>(pblim.getDetails()));
                            startActivity(intent);
                        }
                    });

                    ll_mug_main.addView(photobooklist_item);
                }
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Retry shows the spinner again and reissues the whole request; the banner
                // container is untouched, because a failed request added nothing to it.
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

    private void initLoad() {// 显示加载中
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss keeps the transaction from throwing if the response arrives
        // after the activity's state was saved.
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
        ll_mug_main = (LinearLayout) findViewById(R.id.ll_mug_main);
        sv_mug_main = (ScrollView) findViewById(R.id.sv_mug_main);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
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
        // Cancels requests still tagged with TAG, so their callbacks do not run against a
        // destroyed screen.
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
