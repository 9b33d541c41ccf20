/*
 * Shows one mug template passed in the "info" extra: a looping image carousel built from its
 * content paths, indicator dots, and key/value rows parsed from its info JSON. The start button
 * fetches the template zip, reads main.json beside it into a Work and opens ChoosePhotoAlbum with
 * it. A broken template is deleted, and the user is sent back to MugListDetail. onCreate must bind
 * the views before initInfos uses them. Each onStart empties the app-wide chosen-images list, so
 * the photo choice begins fresh.
 */
package com.fenritra.mkmy.view.mug;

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

public class MugInfo extends FragmentActivity implements View.OnClickListener {
    String TAG = MugInfo.class.getSimpleName();

    AutoScrollViewPager vp_pbl_images;
    RadioGroup rg_pbl_point;
    TextView tv_pbl_start;
    LinearLayout ll_titlebar_left;
    LinearLayout ll_info;

    /**
     * Template being shown, read from the intent in onCreate and used by both initInfos and the
     * start button; initInfos dereferences it at once, so the "info" extra must be present.
     */
    ListModel1.DetailsBean  pbli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muglist_info);
        PushAgent.getInstance(this).onAppStart();
        pbli = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        // Must precede initInfos, which writes into the pager, radio group and info layout fetched
        // here.
        initView();
        initInfos();
    }

    /**
     * Builds the carousel pages, the indicator dots and the info rows, in that order; expects at
     * least one content path.
     */
    private void initInfos() {// 先添加图片
        final List<String> datas;
        datas = new ArrayList<>();
        final List<LinearLayout> views;
        views = new ArrayList<>();
        // One page per content path, loaded from the fixed base URL plus the path at a
        // width-to-height ratio of 1.2. datas keeps only the raw paths, so its size stays the real
        // image count after views is padded below.
        for (String content:pbli.getContent()){
            LinearLayout ll = (LinearLayout) View.inflate(this,R.layout.photobooklist_info_item,null);
            SimpleDraweeView dv = (SimpleDraweeView)ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.200F);
            Uri uri = Uri.parse("http://cdn.printshop.example/"+content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }


        if (views.size() ==  1 ){
            // A listener that always returns true consumes every touch, so a single image cannot
            // be swiped.
            vp_pbl_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }else if (views.size() ==  2 || views.size() == 3){
            // With 2 or 3 images a second copy of every page is appended, giving 4 or 6 views.
            // Otherwise the pages the pager keeps attached around the current one could need the
            // same View twice. For example, with 2 images, positions p-1, p and p+1 map to indices
            // 1, 0, 1.
            for (String content:pbli.getContent()){
                LinearLayout ll = (LinearLayout) View.inflate(this,R.layout.photobooklist_info_item,null);
                SimpleDraweeView dv = (SimpleDraweeView)ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.200F);
                Uri uri = Uri.parse("http://cdn.printshop.example/"+content);
                dv.setImageURI(uri);
                views.add(ll);
            }
        }

        vp_pbl_images.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
            @Override
            public int getCount() {
                // A near-endless count makes the carousel wrap; instantiateItem folds each
                // position back onto views with a modulo.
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
                // Maps a pager position to a page, e.g. position 7 with 4 views gives index 3; the
                // negative branch keeps the index in range.
                int newPosition = position % views.size();
                if (newPosition < 0) {
                    newPosition = newPosition + views.size();
                }
                LinearLayout view = views.get(newPosition);
                ViewParent vp2 = view.getParent();
                // A View can have only one parent, and addView throws if it already has one, so a
                // recycled page is detached first.
                if (vp2 != null) {
                    ViewGroup parent = (ViewGroup) vp2;
                    parent.removeView(view);
                }
                container.addView(view);
                return view;
            }
        });
        if (views.size() ==  1){
            vp_pbl_images.setCurrentItem(0);
        }else {
            // Starts mid-range so the user can swipe both ways, at a multiple of the image count
            // so the first image shows. With 2 images, 1073741823 minus 1 gives 1073741822, which
            // maps to view 2 (the copy of image 0) and to dot 0.
            vp_pbl_images.setCurrentItem((Integer.MAX_VALUE/2)-((Integer.MAX_VALUE/2)%datas.size()));
        }
        // Dots appear only for more than one image, one per real image, with the first checked to
        // match the start page.
        if (datas.size() > 1) {
            for (int i = 0;i<datas.size(); i++)
            {
                RadioButton rb_main_banner_item = (RadioButton) View.inflate(this, R.layout.rb_main_banner_item, null);
                rg_pbl_point.addView(rb_main_banner_item);
                if (i == 0) {
                    rb_main_banner_item.setChecked(true);
                }
            }
            vp_pbl_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int position) {
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state){
                        case AutoScrollViewPager.SCROLL_STATE_DRAGGING:
                            break;
                        case AutoScrollViewPager.SCROLL_STATE_IDLE:
                            break;
                        case AutoScrollViewPager.SCROLL_STATE_SETTLING:
                            ((RadioButton)rg_pbl_point.getChildAt( vp_pbl_images.getCurrentItem() % datas.size())).setChecked(true);
                            break;
                        default:
                            break;
                    }
                }

            });
        }

        // Rows follow the order of RequestUtil.infoNames. A name whose value is missing or empty
        // in the info JSON gets no row, and JSON keys not in that list are never shown.
        ll_info.removeAllViews();
        JSONObject object = JSONObject.parseObject(pbli.getInfo());
        for (String name:RequestUtil.infoNames){
            String value = object.getString(name);
            if (!TextUtils.isEmpty(value)){
                View infoLayout = View.inflate(this,R.layout.list_info_item,null);
                TextView text            = (TextView) infoLayout.findViewById(R.id.tv_key);
                TextView info            = (TextView) infoLayout.findViewById(R.id.tv_value);
                text.setText(name);
                info.setText(value);
                ll_info.addView(infoLayout);
            }
        }
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        vp_pbl_images = (AutoScrollViewPager) findViewById(R.id.vp_pbl_images);
        rg_pbl_point = (RadioGroup) findViewById(R.id.rg_pbl_point);
        tv_pbl_start = (TextView) findViewById(R.id.tv_pbl_start);
        tv_pbl_start.setOnClickListener(this);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to this screen, including back from ChoosePhotoAlbum, so earlier
        // picks do not carry over.
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_pbl_start:
                String detail = pbli.getDetail();
                RequestUtil ru = new RequestUtil();
                // Fetches the template zip named by the detail field. The Work is rebuilt from
                // main.json in the returned file's directory and stamped with the zip name, the
                // current time in milliseconds and this template's binding.
                ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        try {
                            File jsonFile = new File(file.getParent()+"/main.json");
                            String json = RequestUtil.getJson(jsonFile);
                            LogUtils.e("load json = "+json);
                            Work work = JSON.parseObject(json,Work.class);
                            work.setFatherzip(file.getName());
                            work.setTime(String.valueOf(System.currentTimeMillis()));
                            work.setBinding(pbli.getBinding());
                            Intent intent = new Intent(MugInfo.this,ChoosePhotoAlbum.class);
                            intent.putExtra("work",work);
                            startActivity(intent);
                        }catch (Exception e){// 模板文件损坏
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil requestUtil = new RequestUtil();
                            requestUtil.deleteFolderSafely(file.getParentFile());
                            // 跳转至列表页
                            Intent intent = new Intent(MugInfo.this,MugListDetail.class);
                            // CLEAR_TOP finishes the activities above an existing MugListDetail,
                            // this one included, so the list comes back on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                },null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking; onResume and onPause are paired so each visit to this screen
        // is counted.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
