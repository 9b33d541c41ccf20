/*
 * Shows one album template: a looping image pager with position dots, a key/value list parsed from
 * its info JSON, and a start button that downloads the template and opens photo selection.
 * onCreate reads the serialized DetailsBean extra, then initView looks up the views and initInfos
 * fills them, so both the model and the views must exist before any content is built. Each time
 * the screen starts, the app-wide chosen-image list is emptied. The start button fetches the
 * template zip and reads the main.json beside it into a Work that is passed on; on failure it
 * deletes the download folder and returns to the list.
 */
package com.fenritra.mkmy.view.lightalbum;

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

public class LightAlbumInfo extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "LightAlbumInfo";
    LinearLayout ll_titlebar_left, ll_rahmen_info;
    AutoScrollViewPager vp_rahmen_images;
    RadioGroup rg_rahmen_point;
    TextView tv_rahmen_start;
    /**
     * Template passed in as the serializable extra "info"; all shown content comes from it.
     */
    ListModel1.DetailsBean model;
    private TextView tv_title_center;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rahmenlist_info);
        PushAgent.getInstance(this).onAppStart();
        model = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        initView();
        initInfos();
    }

    private void initInfos() {
        // datas keeps one entry per image and drives the dots and the start position, while views
        // may hold each image twice.
        List<String> datas = new ArrayList<String>();
        final List<LinearLayout> views = new ArrayList<>();
        for (String content : model.getContent()) {
            LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
            SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            // Each image is shown 1.2 times as wide as it is tall.
            dv.setAspectRatio(1.2f);
            Uri uri = Uri.parse("http://assets.example/" + content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }

        // With one image, consuming every touch stops the pager from being swiped.
        if (views.size() == 1) {
            vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else if (views.size() == 2 || views.size() == 3) {
            for (String content : model.getContent()) {
                LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
                SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                Uri uri = Uri.parse("http://assets.example/" + content);
                dv.setImageURI(uri);
                views.add(ll);
            }
        }

        vp_rahmen_images.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                // A near-endless count lets the pager loop, with positions folded onto views by
                // modulo.
                return Integer.MAX_VALUE;
            }

            // Pages are never removed here; instead, instantiateItem detaches a reused view from
            // its old parent before adding it again.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Position 7 with 4 views gives index 3; the next line wraps a negative remainder
                // back into range.
                int index = position % views.size();
                index = index < 0 ? index + views.size() : index;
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
        if (views.size() == 1) {
            vp_rahmen_images.setCurrentItem(0);
        } else {
            // Starts near the middle at a multiple of the image count, so the first page shows
            // image 0: with 2 images, 1073741823 - 1 = 1073741822, which modulo 4 views is 2, the
            // copy of image 0.
            vp_rahmen_images.setCurrentItem((Integer.MAX_VALUE / 2) - (Integer.MAX_VALUE / 2 % datas.size()));
        }

        // Dots are added only when there is more than one image, and the first is checked to match
        // the start page.
        if (datas.size() > 1) {
            for (int i = 0; i < datas.size(); i++) {
                RadioButton rb_main_banner_item = (RadioButton) View.inflate(LightAlbumInfo.this, R.layout.rb_main_banner_item, null);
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
                    // On settling, the dot for the current page modulo the real image count is
                    // checked.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        ((RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images.getCurrentItem() % datas.size())).setChecked(true);
                    }
                }
            });
        }

        // Rows follow the order of RequestUtil.infoNames, and each shows the name as its key;
        // names that are missing or empty in the info JSON are skipped.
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
        tv_title_center.setText("轻相本");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Empties the app-wide chosen-image list each time this screen becomes visible, including
        // on return from photo selection.
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_rahmen_start:
                String detail = model.getDetail();
                LogUtils.e("detail = " + detail);
                RequestUtil ru = new RequestUtil();
                // Downloads the template detail as a zip; the callback expects main.json in the
                // same folder as the zip file.
                ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File zipfile) {
                        try {
                            File main = new File(zipfile.getParent() + "/main.json");
                            String json = RequestUtil.getJson(main);
                            LogUtils.e("load json = " + json);
                            // Before the Work is passed to photo selection, it records the zip's
                            // file name, the current time in milliseconds as text, and the
                            // template's binding.
                            Work work = JSON.parseObject(json, Work.class);
                            work.setFatherzip(zipfile.getName());
                            work.setTime(System.currentTimeMillis() + "");
                            work.setBinding(model.getBinding());
                            Intent intent = new Intent(LightAlbumInfo.this, ChoosePhotoAlbum.class);
                            intent.putExtra("work", work);
                            startActivity(intent);
                        } catch (Exception e) {
                            // Any failure while reading or parsing main.json counts as a damaged
                            // template: the folder holding the zip is deleted, and CLEAR_TOP
                            // returns to the list screen by removing activities above an existing
                            // list instance.
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil ru = new RequestUtil();
                            ru.deleteFolderSafely(zipfile.getParentFile());
                            Intent intent = new Intent(LightAlbumInfo.this, LightAlbumList.class);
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
        // Ties the analytics session to the activity's resumed lifetime.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
