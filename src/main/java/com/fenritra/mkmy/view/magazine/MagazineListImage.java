/*
 * Shows a list of cover images fetched with the same catalogue request as MagazineList, but parsed
 * as ListModel1 and used only to navigate. onCreate sets up the views, shows the Load fragment and
 * requests the list. The response handler inflates one image per entry, sizes it to the screen and
 * then removes the Load fragment. Tapping an image opens MagazineListImageDetail with that entry's
 * details list.
 */
package com.fenritra.mkmy.view.magazine;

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
import android.widget.TextView;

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

public class MagazineListImage extends FragmentActivity implements View.OnClickListener {
    /**
     * Tag the list request is sent under; onDestroy cancels requests under it.
     */
    String TAG = "PhoneBookListImage";
    LinearLayout ll_titlebar_left;
    LinearLayout ll_pbl_main;
    ScrollView sv_pbl_main;
    RequestUtil ru;
    Load load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobooklist_image);
        PushAgent.getInstance(this).onAppStart();
        initView();
        // initLoad must come before initData, since both of the request's callbacks use load.
        initLoad();
        initData();
    }

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        // commitAllowingStateLoss avoids the exception commit would throw once the activity state
        // has been saved.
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
        ru.getMagazineList(TAG, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);
                List<ListModel1> pblims = JSON.parseArray(response, ListModel1.class);
                // A null parse result is treated as empty, so no items are added but removeLoad
                // still runs.
                if (pblims == null) pblims = new ArrayList<>();
                boolean isFirst = true;
                for (final ListModel1 pblim : pblims) {
                    final RelativeLayout photobooklist_item = (RelativeLayout) View.inflate(MagazineListImage.this, R.layout.pbli_item_download, null);
                    RelativeLayout rl_loading = (RelativeLayout) photobooklist_item.findViewById(R.id.rl_loading);
                    // The download overlay in the shared item layout is hidden, since this screen
                    // never downloads anything.
                    rl_loading.setVisibility(View.GONE);
                    SimpleDraweeView dv_pbl_item = (SimpleDraweeView) photobooklist_item.findViewById(R.id.dv_pbl_item);
                    Uri uri = Uri.parse("http://cdn.example/" + pblim.getImgurl());
                    dv_pbl_item.setImageURI(uri);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dv_pbl_item.getLayoutParams();

                    // Image width is the screen width minus 10 dp, the same width
                    // MagazineListImageDetail uses.
                    layoutParams.width = UIUtil.getScreenSize(MagazineListImage.this)[0] - UIUtil.getInstance(MagazineListImage.this).convertDIP2PX(10);
                    // Height keeps the 1125:720 ratio, e.g. a width of 1050 px gives 1050 / 1125 *
                    // 720 = 672.
                    layoutParams.height = (int) ((float) layoutParams.width / (float) 1125 * (float) 720);
                    // Every image except the first gets a 5 dp top margin, which spaces the items
                    // apart.
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        layoutParams.topMargin = UIUtil.getInstance(MagazineListImage.this).convertDIP2PX(5);
                    }
                    dv_pbl_item.setLayoutParams(layoutParams);
                    dv_pbl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MagazineListImage.this, MagazineListImageDetail.class);
                            // The details are copied into an ArrayList, which is Serializable, so
                            // they can go into the Intent; MagazineListImageDetail reads them back
                            // with getSerializableExtra("details").
                            intent.putExtra("details", new ArrayList(pblim.getDetails()));
                            startActivity(intent);
                        }
                    });
                    ll_pbl_main.addView(photobooklist_item);
                }
                removeLoad();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On failure Load shows its failed state; tapping it shows loading again and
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

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_pbl_main = (LinearLayout) findViewById(R.id.ll_pbl_main);
        sv_pbl_main = (ScrollView) findViewById(R.id.sv_pbl_main);
        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setText("杂志");
    }

    private TextView tv_title_center;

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
        // Cancels requests sent under TAG, such as the list request.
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
