/*
 * Shows one magnet-frame template passed in as the "info" extra. It builds a looping image pager
 * from the template's content paths, a row of radio-button dots that follow the pager, and
 * key/value rows read from the template's JSON info string. onCreate reads the extra first, then
 * initView binds the widgets, then initInfos fills them, so model and the views must be set in
 * that order. The start button fetches the template zip through RequestUtil, reads main.json
 * beside it into a Work, and opens ChoosePhotoAlbum. If that fails, the template folder is deleted
 * and the list screen is brought back to the top.
 */
package com.fenritra.mkmy.view.magnetalbum;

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

public class MagnetAlbumInfo extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "MagnetAlbumInfo";

    LinearLayout ll_titlebar_left;
    private TextView tv_title_center;
    LinearLayout ll_rahmen_info;
    AutoScrollViewPager vp_rahmen_images;
    RadioGroup rg_rahmen_point;
    TextView tv_rahmen_start;
    /**
     * Template details from the launching intent; set once in onCreate and read by initInfos and
     * by the start button handler.
     */
    ListModel1.DetailsBean model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist_info);
        // Reports the app start to the Umeng push agent, as MagnetAlbumList also does.
        PushAgent.getInstance(this).onAppStart();
        model = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        initView();
        initInfos();
    }

    private void initInfos() {
        List<String> datas = new ArrayList<>();
        final List<View> views = new ArrayList<>();

        // Builds one page per content path, each image loaded from the CDN base plus the path at
        // width:height 1.2. datas keeps the paths, so the counts below stay the real number of
        // images even after views is padded.
        for (String s : model.getContent()) {
            LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
            SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.2f);
            Uri uri = Uri.parse("http://cdn.example/" + s);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(s);
        }

        // With a single image, the touch listener consumes every event, so the pager cannot be
        // swiped.
        if (views.size() == 1) {
            vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else if (views.size() == 2 || views.size() == 3) {
            // For two or three images the page views are built a second time, giving four or six
            // views. instantiateItem pulls a view out of its current parent before adding it, so
            // the extra copies let neighbouring positions hold distinct views.
            for (String s : model.getContent()) {
                LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
                SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                Uri uri = Uri.parse("http://cdn.example/" + s);
                dv.setImageURI(uri);
                views.add(ll);
            }
        }

        vp_rahmen_images.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                // A very large count makes the pager look endless; instantiateItem folds any
                // position back onto an index into views.
                return Integer.MAX_VALUE;
            }

            // Pages are never removed here; a reused view is detached from its old parent in
            // instantiateItem instead.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Maps a position onto views, e.g. position 7 with six views gives 1; the negative
                // branch keeps the index in range if the remainder is below zero.
                position = position % views.size();
                if (position < 0) {
                    position = position + views.size();
                }
                LinearLayout view = (LinearLayout) views.get(position);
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
            // Subtracting the remainder makes the start a multiple of datas.size(), so the first
            // image shows. With three images, 1073741823 % 3 is 0, and 1073741823 % 6 is 3, which
            // is the first image's copy in the padded list.
            vp_rahmen_images.setCurrentItem(1073741823 - 1073741823 % datas.size());
        }

        // Dots are added only for more than one image, one per entry in datas, with the first
        // checked.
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
                    switch (state) {
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            break;
                        case ViewPager.SCROLL_STATE_IDLE:
                            break;
                        // The dot is updated when a scroll starts settling, not in onPageSelected.
                        // For example, item 4 with three images gives 4 % 3 = 1 and checks the
                        // second dot, matching view 4, the copy of the second image.
                        case ViewPager.SCROLL_STATE_SETTLING:
                            ((RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images.getCurrentItem() % datas.size())).setChecked(true);
                            break;
                    }
                }
            });
        }

        // Rows follow the order of RequestUtil.infoNames; names whose value is missing or empty
        // get no row.
        JSONObject object = JSONObject.parseObject(model.getInfo());
        for (String name : RequestUtil.infoNames) {
            String value = object.getString(name);
            if (!TextUtils.isEmpty(value)) {
                View infoLayout = View.inflate(this, R.layout.list_info_item, null);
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
        tv_title_center.setText("磁力相框");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the shared chosen-images list in ScApplication each time this screen becomes
        // visible, including on return from ChoosePhotoAlbum.
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_rahmen_start:
                // Fetches the zip for this template's detail; the callback receives the file and
                // expects main.json in the same directory.
                String detail = model.getDetail();
                LogUtils.e("detail = " + detail);
                RequestUtil ru = new RequestUtil();
                ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        try {
                            File jsonFile = new File(file.getParent() + "/main.json");
                            String json = RequestUtil.getJson(jsonFile);
                            LogUtils.e("load json = " + json);
                            Work work = JSON.parseObject(json, Work.class);
                            // Before going to ChoosePhotoAlbum, the Work records the zip's file
                            // name, the current time in milliseconds as a string, and this
                            // template's binding.
                            work.setFatherzip(file.getName());
                            work.setTime(System.currentTimeMillis() + "");
                            work.setBinding(model.getBinding());
                            Intent intent = new Intent(MagnetAlbumInfo.this, ChoosePhotoAlbum.class);
                            intent.putExtra("work", work);
                            startActivity(intent);
                        } catch (Exception e) {
                            // Any failure reading or parsing main.json shows a toast, deletes the
                            // template's folder so it must be downloaded again, and returns to
                            // MagnetAlbumList. FLAG_ACTIVITY_CLEAR_TOP clears activities above an
                            // existing instance of it.
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil ru = new RequestUtil();
                            ru.deleteFolderSafely(file.getParentFile());
                            Intent intent = new Intent(MagnetAlbumInfo.this, MagnetAlbumList.class);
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
        // Paired with the onPause call for Umeng analytics session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
