/*
 * Shows the detail screen for one print template: initView wires the title bar and start button,
 * then initInfos fills an endless image pager, its dot indicator and a key/value info list from
 * the DetailsBean passed as the "info" extra. Tapping start fetches the template zip through
 * RequestUtil, builds a Work from the main.json beside it and opens ChoosePhotoAlbum. A template
 * that fails to load is deleted and the user is sent back to PhotoprintList.
 */
package com.fenritra.mkmy.view.photoprint;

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

public class PhotoprintInfo extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "PhotoprintInfo";

    private LinearLayout ll_titlebar_left;
    private TextView tv_title_center;

    LinearLayout ll_rahmen_info;
    AutoScrollViewPager vp_rahmen_images;
    RadioGroup rg_rahmen_point;
    TextView tv_rahmen_start;

    /**
     * Template bean read from the intent in onCreate; initView, initInfos and the start button all
     * read it, so it must be set before either init method runs.
     */
    ListModel1.DetailsBean model;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rahmenlist_info);
        PushAgent.getInstance(this).onAppStart();
        // Must come before initView, which reads the title from this bean.
        model = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        initView();
        initInfos();
    }

    private void initInfos () {
        List<String> datas = new ArrayList<>();
        final List<LinearLayout> views = new ArrayList<>();
        LinearLayout ll;
        SimpleDraweeView dv;
        Uri uri;
        // One page per image path in the bean's content list, each shown at aspect ratio 1.2 from
        // a fixed host prefix plus the path. datas keeps only these originals, so its size is the
        // real image count used by the indicator below.
        for (String content : model.getContent()) {
            ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
            dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.2f);
            uri = Uri.parse("http://assets.example/" + content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }
        // With a single image the listener returns true and consumes every touch, so the pager
        // cannot be swiped.
        if (views.size() == 1) {
            vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch (View v, MotionEvent event) {

                    return true;
                }
            });

        } else if (views.size() == 2 || views.size() == 3) {
            // duplicate the pages so the endless pager has enough views to cycle through
            for (String content : model.getContent()) {
                ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
                dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                uri = Uri.parse("http://assets.example/" + content);
                dv.setImageURI(uri);
                views.add(ll);
            }
        }
        // getCount reports Integer.MAX_VALUE so the pager acts as an endless loop over the views
        // list. Pages are never removed in destroyItem; instantiateItem reattaches the shared view
        // for each position.
        vp_rahmen_images.setAdapter(new PagerAdapter() {
            @Override
            public int getCount () {
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isViewFromObject (View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getItemPosition (Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public void destroyItem (ViewGroup container, int position, Object object) {
            }

            @Override
            public Object instantiateItem (ViewGroup container, int position) {
                // Maps the virtual position onto the views list, e.g. position 10 with 4 views
                // gives index 2.
                int realPosition = position % views.size();
                if (realPosition < 0) {
                    realPosition = realPosition + views.size();
                }
                View view = views.get(realPosition);
                // A view can have only one parent, and the same view object serves many positions,
                // so it is detached from its earlier container before being added again.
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
            // Starts near the middle of the range, rounded down to a multiple of the image count
            // so the first image shows and both swipe directions work. With 2 images, 1073741823
            // minus (1073741823 % 2 = 1) gives 1073741822, which is index 2 of the 4 views: the
            // copy of the first image.
            vp_rahmen_images.setCurrentItem((Integer.MAX_VALUE / 2) - (Integer.MAX_VALUE / 2) % datas.size());
        }
        if (datas.size() > 1) {
            RadioButton rb_main_banner_item;
            // One indicator button per real image, with the first checked to match the starting
            // page.
            for (int i = 0; i < datas.size(); i++) {
                rb_main_banner_item = (RadioButton) View.inflate(this, R.layout.rb_main_banner_item, null);
                rg_rahmen_point.addView(rb_main_banner_item);
                if (i == 0) {
                    rb_main_banner_item.setChecked(true);
                }
            }
            vp_rahmen_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected (int position) {
                }

                @Override
                public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged (int state) {
                    // The duplicated views repeat the images in the same order, so currentItem
                    // modulo the image count is the content index. For example, item 1073741823
                    // with 2 images checks button 1.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        ((RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images.getCurrentItem() % datas.size())).setChecked(true);
                    }
                }
            });
        }
        // Rows follow the order of RequestUtil.infoNames and appear only for keys whose value in
        // the parsed info JSON is non-empty; the key itself is the label.
        JSONObject object = JSONObject.parseObject(model.getInfo());

        for (String name : RequestUtil.infoNames) {
            String value = object.getString(name);
            if (!TextUtils.isEmpty(value)) {
                View infoLayout = View.inflate(this, R.layout.list_info_item, null);
                TextView text = ((TextView) infoLayout.findViewById(R.id.tv_key));
                TextView info = ((TextView) infoLayout.findViewById(R.id.tv_value));
                text.setText(name);
                info.setText(value);
                ll_rahmen_info.addView(infoLayout);
            }
        }

    }

    private void initView () {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        ll_rahmen_info = (LinearLayout) findViewById(R.id.ll_rahmen_info);
        vp_rahmen_images = (AutoScrollViewPager) findViewById(R.id.vp_rahmen_images);
        rg_rahmen_point = (RadioGroup) findViewById(R.id.rg_rahmen_point);
        tv_rahmen_start = (TextView) findViewById(R.id.tv_rahmen_start);
        tv_rahmen_start.setOnClickListener(this);

        tv_title_center = (TextView) findViewById(R.id.tv_title_center);
        // Falls back to a fixed title when the template has no name.
        if (TextUtils.isEmpty(model.getName())) {
            tv_title_center.setText("照片冲洗");
        } else {
            tv_title_center.setText(model.getName());
        }
    }


    @Override
    protected void onStart () {
        super.onStart();
        // Clears the application-wide chosen-image list on every start, including on return from
        // ChoosePhotoAlbum.
        ScApplication.getInstance().getChooseImages().clear();
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.tv_rahmen_start:
                String detail = model.getDetail();
                LogUtils.e("detail = " + detail);
                RequestUtil ru = new RequestUtil();
                // onDone receives the downloaded file, and main.json is read from its directory.
                // The Work is stamped with the zip's name, the current time in milliseconds as a
                // string and this template's binding before it goes to ChoosePhotoAlbum.
                ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone (File file) {
                        try {
                            File jsonFile = new File(file.getParent() + "/main.json");
                            String json = RequestUtil.getJson(jsonFile);
                            LogUtils.e("load json = " + json);
                            Work work = JSON.parseObject(json, Work.class);
                            work.setFatherzip(file.getName());
                            work.setTime(String.valueOf(System.currentTimeMillis()));
                            work.setBinding(model.getBinding());
                            Intent intent = new Intent(PhotoprintInfo.this, ChoosePhotoAlbum.class);
                            intent.putExtra("work", work);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
                            RequestUtil ru = new RequestUtil();
                            ru.deleteFolderSafely(file.getParentFile());
                            Intent intent = new Intent(PhotoprintInfo.this, PhotoprintList.class);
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
    protected void onResume () {
        super.onResume();
        // Paired with onPause so the analytics agent records this screen's sessions.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause () {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
