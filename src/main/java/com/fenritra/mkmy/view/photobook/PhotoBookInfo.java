/*
 * Shows one template's detail screen: an endlessly looping image pager with dot indicators, a list
 * of key/value info rows and a start button. The DetailsBean passed as the "info" extra feeds all
 * three. Start fetches the template zip, reads main.json beside the returned file into a Work and
 * opens ChoosePhotoAlbum with it; a template that fails to load is deleted and the user is sent
 * back to PhotoBookListImage.
 */
package com.fenritra.mkmy.view.photobook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * 相册单品详情页
 */
public class PhotoBookInfo extends Activity implements View.OnClickListener {
    String TAG = "PhotoBookInfo";
    LinearLayout ll_titlebar_left;
    AutoScrollViewPager vp_pbl_images;
    RadioGroup rg_pbl_point;
    LinearLayout ll_info;
    TextView tv_pbl_start;
    /**
     * Template data from the launching intent; both initInfos and the start button read it.
     */
    ListModel1.DetailsBean pbli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobooklist_info);
        PushAgent.getInstance(this).onAppStart();
        pbli = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        initView();
        initInfos();
    }

    private void initInfos() {
        List<String> datas = new ArrayList<>();
        List<LinearLayout> views = new ArrayList<>();
        // One page per content path; datas keeps the paths in the same order and decides the dot
        // count and starting position.
        for (String content : pbli.getContent()) {
            LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
            SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.2f);
            Uri uri = Uri.parse("http://cdn.example/" + content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }
        // A single image: the touch listener consumes every touch so the pager cannot be swiped.
        if (views.size()==1){
            vp_pbl_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }else if (views.size()==2||views.size()==3){
            for (String content : pbli.getContent()) {
                LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
                SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                Uri uri = Uri.parse("http://cdn.example/" + content);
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
                // An effectively unbounded count makes the pager loop; instantiateItem folds every
                // position back into views.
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
                position = position % views.size();
                // Java's % keeps the sign of the dividend, so a negative position is shifted into
                // range, e.g. -1 with 4 views gives 3.
                if (position < 0) {
                    position = views.size() + position;
                }
                LinearLayout view = views.get(position);
                ViewParent vp = view.getParent();
                if (vp != null) {
                    ViewGroup parent = (ViewGroup) vp;
                    parent.removeView(view);
                }
                container.addView(view);
                return view;
            }
        });
        if (views.size()==1){
            vp_pbl_images.setCurrentItem(0);
        }else {
            // Starts near the middle at a multiple of datas.size() so the first image shows with
            // room to swipe both ways. With 2 images, 1073741823 minus 1073741823 % 2 gives
            // 1073741822, which is view 2 of 4, the copy of the first image.
            vp_pbl_images.setCurrentItem(Integer.MAX_VALUE/2-Integer.MAX_VALUE/2%datas.size());
        }
        // Dots exist only for more than one image, one per original image, with the first checked.
        if (datas.size() > 1) {
            for (int i = 0; i < datas.size(); i++) {
                RadioButton rb_main_banner_item = (RadioButton) View.inflate(this, R.layout.rb_main_banner_item, null);
                rg_pbl_point.addView(rb_main_banner_item);
                if (i == 0) {
                    rb_main_banner_item.setChecked(true);
                }
            }
            vp_pbl_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The dot is updated when a swipe starts settling, from the pager's current
                    // item modulo the image count.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        RadioButton rb = (RadioButton) rg_pbl_point.getChildAt(vp_pbl_images.getCurrentItem() % datas.size());
                        rb.setChecked(true);
                    }
                }
            });
        }

        ll_info.removeAllViews();
        // info is a JSON object string; rows follow the order of RequestUtil.infoNames, and names
        // whose value is empty or absent are skipped.
        JSONObject object = JSONObject.parseObject(pbli.getInfo());
        for (String name : RequestUtil.infoNames) {
            String value = object.getString(name);
            if (TextUtils.isEmpty(value))
                continue;
            View infoLayout = View.inflate(this, R.layout.list_info_item, null);
            TextView text = (TextView) infoLayout.findViewById(R.id.tv_key);
            TextView info = (TextView) infoLayout.findViewById(R.id.tv_value);
            text.setText(name);
            info.setText(value);
            ll_info.addView(infoLayout);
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
        // The application-wide list of chosen images is emptied each time this screen starts, so a
        // new start begins with no selection.
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_pbl_start:
                String detail = pbli.getDetail();
                RequestUtil ru = new RequestUtil();
                // Fetches the template zip through RequestUtil; the folder of the returned file
                // must also hold main.json.
                ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        try {
                            File jsonFile = new File(file.getParent() + "/main.json");
                            String json = RequestUtil.getJson(jsonFile);
                            LogUtils.e("load json = " + json);
                            Work work = JSON.parseObject(json, Work.class);
                            // fatherzip records the returned file's name; MakeCore later passes it
                            // to getFile when loading group backgrounds.
                            work.setFatherzip(file.getName());
                            work.setTime(String.valueOf(System.currentTimeMillis()));
                            work.setBinding(pbli.getBinding());
                            Intent intent = new Intent(PhotoBookInfo.this, ChoosePhotoAlbum.class);
                            intent.putExtra("work", work);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil ru = new RequestUtil();
                            ru.deleteFolderSafely(file.getParentFile());
                            Intent intent = new Intent(PhotoBookInfo.this, PhotoBookListImage.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Umeng analytics session is resumed here and paused in onPause, one pair per visible
        // period.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
