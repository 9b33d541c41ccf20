/*
 * Shows one magazine template passed in as the "info" extra: a looping image pager with indicator
 * dots, a list of key–value info rows, and a start button. initInfos builds one page per content
 * image and duplicates the pages when there are two or three. The pager's adapter reports
 * Integer.MAX_VALUE positions and maps each one back onto the page list by modulo. The start
 * button fetches the template zip, reads main.json beside it into a Work and starts
 * ChoosePhotoAlbum; on failure it deletes the template folder and starts MagazineListImage with
 * FLAG_ACTIVITY_CLEAR_TOP. onStart clears the shared list of chosen images each time the screen
 * becomes visible.
 */
package com.fenritra.mkmy.view.magazine;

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

public class MagazineInfo extends FragmentActivity implements View.OnClickListener {

    LinearLayout ll_titlebar_left;
    private TextView tv_title_center;
    AutoScrollViewPager vp_rahmen_images;
    RadioGroup rg_rahmen_point;
    TextView tv_rahmen_start;
    LinearLayout ll_rahmen_info;
    /**
     * The template passed in by the caller; initInfos and the start button both read it, so the
     * "info" extra must be present.
     */
    ListModel1.DetailsBean model;
    private static final String TAG = "MagazineInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist_info);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        model = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        initView();
        initInfos();
    }

    private void initInfos() {
        // datas holds only the original image names and sets the dot count and the modulo used for
        // the dots. views may hold a doubled copy of the pages.
        final List<String> datas = new ArrayList<>();
        final List<LinearLayout> views = new ArrayList<>();
        for (String content : model.getContent()) {
            LinearLayout ll = (LinearLayout) View.inflate(MagazineInfo.this, R.layout.photobooklist_info_item, null);
            SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.2f);
            Uri uri = Uri.parse("http://assets.example/" + content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }
        // With a single page, every touch is consumed, so the pager cannot be swiped.
        if (views.size() == 1) {
            vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else if (views.size() == 2 || views.size() == 3) {
            // Duplicate the pages so the endless pager has enough views to cycle through
            for (String content : model.getContent()) {
                LinearLayout ll = (LinearLayout) View.inflate(MagazineInfo.this, R.layout.photobooklist_info_item, null);
                SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                Uri uri = Uri.parse("http://assets.example/" + content);
                dv.setImageURI(uri);
                // For content [A, B], views becomes [A, B, A, B] while datas stays [A, B].
                views.add(ll);
            }
        }
        vp_rahmen_images.setAdapter(new PagerAdapter() {
            // Overwritten on every instantiateItem call; it carries no state between calls.
            private int realPosition = 0;

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                // The very large count lets the pager scroll in either direction; instantiateItem
                // folds each position onto views by modulo.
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
                // For example, with four views, position 1073741822 maps to 1073741822 % 4 = 2.
                // The negative check only matters for negative positions, for which Java's % gives
                // a negative result.
                realPosition = position % views.size();
                if (realPosition < 0) {
                    realPosition += views.size();
                }
                LinearLayout view = views.get(realPosition);
                // A reused view may still be attached at another position, so it is removed from
                // its parent first; addView throws if the child already has a parent.
                ViewParent vp = view.getParent();
                if (vp != null) {
                    ViewGroup parent = (ViewGroup) vp;
                    parent.removeView(view);
                }
                container.addView(view);
                return view;
            }
        });
        if (views.size() == 1) {
            vp_rahmen_images.setCurrentItem(0);
        } else {
            // Starts near the middle, rounded down to a multiple of datas.size(), so the first
            // page shown is image 0. For two images: 1073741823 - 1073741823 % 2 = 1073741822,
            // which is views[2], the copy of A.
            vp_rahmen_images.setCurrentItem(Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % datas.size());
        }
        // Dots appear only when there is more than one image: one RadioButton per original image,
        // with the first one checked.
        if (datas.size() > 1) {
            for (int i = 0; i < datas.size(); i++) {
                RadioButton rb_main_banner_item = (RadioButton) View.inflate(MagazineInfo.this, R.layout.rb_main_banner_item, null);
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
                    // The dot is updated once scrolling enters the settling state. It uses
                    // getCurrentItem modulo the original image count, so duplicated pages light
                    // the same dot as their originals.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        RadioButton rb = (RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images.getCurrentItem() % datas.size());
                        rb.setChecked(true);
                    }
                }
            });
        }
        // model.getInfo() is parsed as a JSON object. RequestUtil.infoNames decides which keys are
        // shown and in what order; keys with missing or empty values get no row.
        JSONObject object = JSONObject.parseObject(model.getInfo());
        for (String name : RequestUtil.infoNames) {
            String value = object.getString(name);
            if (!TextUtils.isEmpty(value)) {
                View infoLayout = View.inflate(MagazineInfo.this, R.layout.list_info_item, null);
                TextView text = (TextView) infoLayout.findViewById(R.id.tv_key);
                TextView info = (TextView) infoLayout.findViewById(R.id.tv_value);
                text.setText(name);
                info.setText(value);
                ll_rahmen_info.addView(infoLayout);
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
        tv_title_center.setText("杂志");
    }

    @Override
    protected void onStart() {
        super.onStart();
        //清空已添加的数据
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_rahmen_start:
                final String detail = model.getDetail();
                LogUtils.e("detail = " + detail);
                RequestUtil ru = new RequestUtil();
                // isOss is false and no progress listener is passed; main.json is read from the
                // folder that holds the returned file.
                ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        try {
                            File jsonFile = new File(file.getParent() + "/main.json");
                            String json = RequestUtil.getJson(jsonFile);
                            LogUtils.e("load json = " + json);
                            Work work = JSON.parseObject(json, Work.class);
                            work.setFatherzip(file.getName());
                            work.setTime(String.valueOf(System.currentTimeMillis()));
                            // Unlike LomoCardList, this also copies the template's binding into
                            // the Work before it goes to ChoosePhotoAlbum.
                            work.setBinding(model.getBinding());
                            Intent intent = new Intent(MagazineInfo.this, ChoosePhotoAlbum.class);
                            intent.putExtra("work", work);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil ru = new RequestUtil();
                            ru.deleteFolderSafely(file.getParentFile());
                            Intent intent = new Intent(MagazineInfo.this, MagazineListImage.class);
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
        MobclickAgent.onResume(this);       //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
