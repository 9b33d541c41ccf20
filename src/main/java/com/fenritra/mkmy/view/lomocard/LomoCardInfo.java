/*
 * Shows a template's detail screen: an image carousel built from the model's content entries, page
 * dots and a list of key/value info rows. The carousel uses an effectively endless pager that maps
 * positions onto a small list of reused page views. Tapping start fetches the template zip, parses
 * its main.json into a Work and opens ChoosePhotoAlbum. If that fails, the template folder is
 * deleted and the user is sent back to LomoCardList.
 */
package com.fenritra.mkmy.view.lomocard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.AutoScrollViewPager;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LomoCardInfo extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "LomoCardInfo";
    /**
     * Template bean passed in under "info". Every method below reads it.
     */
    ListModel1.DetailsBean model;

    LinearLayout ll_titlebar_left;
    LinearLayout ll_rahmen_info;
    AutoScrollViewPager vp_rahmen_images;
    RadioGroup rg_rahmen_point;
    TextView tv_rahmen_start;

    private TextView tv_title_center;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist_info);
        PushAgent.getInstance(this).onAppStart();

        // The model must be set before initInfos, which reads its content and info.
        model = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        initView();
        initInfos();
    }


    private void initInfos() {

        // datas holds one entry per content image and drives the page dots. views holds the page
        // views, which may be doubled below.
        final List<String> datas = new ArrayList<>();
        final List<LinearLayout> views = new ArrayList<>();
        for (String content : model.getContent()) {
            LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
            SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.2f);
            Uri uri = Uri.parse("http://assets.example/" + content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }


        // With one image the pager swallows every touch, so it cannot be swiped.
        if (views.size() == 1) {
            vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else if (views.size() == 2 || views.size() == 3) {
            // duplicate the pages so the endless pager always has enough views to recycle
            for (String content : model.getContent()) {
                LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
                SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                Uri uri = Uri.parse("http://assets.example/" + content);
                dv.setImageURI(uri);
                views.add(ll);
            }
        }

        // getCount is Integer.MAX_VALUE and instantiateItem wraps the position with a modulo, so
        // swiping appears endless in both directions.
        vp_rahmen_images.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The modulo maps any pager position onto the reused views. The negative check
                // adds the size back if the remainder is below zero.
                int index = position % views.size();
                if (index < 0) {
                    index = index + views.size();
                }
                LinearLayout view = views.get(index);
                ViewParent vp = view.getParent();
                if (vp != null) {
                    ViewGroup parent = (ViewGroup) vp;
                    parent.removeView(view);
                }
                container.addView(view);
                return view;
            }
        });

        // The modulo below needs at least one content entry.
        if (views.size() == 1) {
            vp_rahmen_images.setCurrentItem(0);
        } else {
            // Starts near the middle of the range, on a position that maps to the first image.
            // With 2 images: 1073741823 % 2 = 1, so the start is 1073741822, and 1073741822 % 4
            // views = 2, the copy of image 0. With 3 images the start is 1073741823, which % 6
            // views = 3, again a copy of image 0.
            vp_rahmen_images.setCurrentItem(1073741823 - 1073741823 % datas.size());
        }

        // Dots appear only for more than one image, and the first dot starts checked to match the
        // start page.
        if (datas.size() > 1) {
            for (int i = 0; i < datas.size(); i++) {
                RadioButton rb_main_banner_item = (RadioButton) View.inflate(this, R.layout.rb_main_banner_item, null);
                rg_rahmen_point.addView(rb_main_banner_item);
                if (i == 0) {
                    rb_main_banner_item.setChecked(true);
                }
            }

            vp_rahmen_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The dot is updated when a swipe starts settling. Current item modulo the
                    // image count gives the dot index, which stays right even when the page views
                    // are doubled.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        ((RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images.getCurrentItem() % datas.size())).setChecked(true);
                    }
                }
            });
        }

        // Adds one key/value row for each name in RequestUtil.infoNames, in that order, skipping
        // names whose value is missing or empty.
        JSONObject object = JSONObject.parseObject(model.getInfo());
        for (String name : RequestUtil.infoNames) {
            String value = object.getString(name);
            if (!TextUtils.isEmpty(value)) {
                View view = View.inflate(this, R.layout.list_info_item, null);
                TextView key = (TextView) view.findViewById(R.id.tv_key);
                TextView words = (TextView) view.findViewById(R.id.tv_value);
                key.setText(name);
                words.setText(value);
                ll_rahmen_info.addView(view);
            }
        }


    }


    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        ll_rahmen_info = (LinearLayout) findViewById(R.id.ll_rahmen_info);
        vp_rahmen_images = (AutoScrollViewPager) findViewById(R.id.vp_rahmen_images);
        rg_rahmen_point = (RadioGroup) findViewById(R.id.rg_rahmen_point);
        tv_rahmen_start = (TextView) findViewById(R.id.tv_rahmen_start);
        tv_rahmen_start.setOnClickListener(this);

        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        tv_title_center.setText("LOMO卡");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Empties the shared chosen-images list each time this screen becomes visible, so a new
        // photo selection starts from nothing.
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_rahmen_start:
                String detail = model.getDetail();
                LogUtils.e("detail = " + detail);
                RequestUtil ru = new RequestUtil();
                // Always passes isOss as false and no failure listener.
                ru.getFile(false,detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        try {
                            // main.json is read from the same folder as the fetched file.
                            File jsonFile = new File(file.getParent() + "/main.json");
                            String json = RequestUtil.getJson(jsonFile);
                            LogUtils.e("load json = " + json);

                            Work work = JSON.parseObject(json, Work.class);
                            work.setFatherzip(file.getName());
                            work.setTime(String.valueOf(System.currentTimeMillis()));
                            // The binding is copied from the model as well as the zip name and the
                            // current time, before the Work goes to ChoosePhotoAlbum.
                            work.setBinding(model.getBinding());
                            Intent intent=new Intent(LomoCardInfo.this,ChoosePhotoAlbum.class);
                            intent.putExtra("work",work);
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil ru = new RequestUtil();
                            ru.deleteFolderSafely(file.getParentFile());
                            Intent intent = new Intent(LomoCardInfo.this, LomoCardList.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }, null);


                break;
        }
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
