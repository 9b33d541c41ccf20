/*
 * Shows the details of one desk-calendar template received through the launching Intent. The
 * screen has a looping image carousel with dot indicators, a key/value table built from the
 * template's JSON info, and a start month with the twelve-month range it covers. onCreate reads
 * the "info" and "work" extras before initView and initInfos run, since both depend on them;
 * initView also sets year and month to the current month. Tapping the date row opens SelectorDate
 * for a result, which updates year and month and redraws the range. Tapping start hands the work
 * and the chosen month to ChoosePhotoAlbum.
 */
package com.fenritra.mkmy.view.deskcalendar;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeskCalendarInfo extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deskcalendar_info);
        PushAgent.getInstance(this).onAppStart();
        // Both extras must be present: initView dereferences work and initInfos dereferences dcm,
        // so a missing extra fails during onCreate.
        dcm = (ListModel1.DetailsBean) getIntent().getSerializableExtra("info");
        work=(Work)getIntent().getSerializableExtra("work");

        initView();
        initInfos();
    }

    String TAG = "DeskCalendarInfo";
    LinearLayout ll_titlebar_left;

    AutoScrollViewPager vp_pbl_images;

    RadioGroup rg_pbl_point;

    TextView tv_pbl_size_info;
    TextView tv_pbl_price_info;
    TextView tv_pbl_start;

    LinearLayout ll_info;
    Work work;

    ListModel1.DetailsBean dcm;
    TextView ll_start_date;
    TextView tv_date_info;

    TextView tv_start_date;

    View v_transparent;
    /**
     * Set false when SelectorDate is launched and true again in onActivityResult, so repeated taps
     * on the date row open only one picker.
     */
    boolean isResponse=true;

    /**
     * Start year and one-based month of the calendar; both are passed on to SelectorDate and
     * ChoosePhotoAlbum.
     */
    int year;
    int month;

    private RelativeLayout rl_choose;
    private RelativeLayout rl_date;
    /**
     * Builds one page per content image and pads the page list for two or three images. It then
     * installs an endless adapter, adds one radio dot per distinct image, and fills ll_info from
     * the info JSON.
     */
    private void initInfos() {

        final List<String> datas = new ArrayList<>();
        final List<LinearLayout> views = new ArrayList<LinearLayout>();
        for (String content : dcm.getContent()) {
            LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
            SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
            dv.setAspectRatio(1.2f);
            // Each content entry is a path appended to a fixed asset host; datas keeps one entry
            // per distinct image while views may later hold duplicates.
            Uri uri = Uri.parse("http://assets.example/" + content);
            dv.setImageURI(uri);
            views.add(ll);
            datas.add(content);
        }
        if (views.size() == 1) {
            // a single image must not be swiped
            vp_pbl_images.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch, so the pager never starts a drag.
                    return true;
                }
            });
        } else if (views.size() == 2 || views.size() == 3) {
            // duplicate the pages so the endless pager has enough views to recycle
            for (String content : dcm.getContent()) {
                LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.photobooklist_info_item, null);
                SimpleDraweeView dv = (SimpleDraweeView) ll.findViewById(R.id.dv_pbl_item);
                dv.setAspectRatio(1.2f);
                Uri uri = Uri.parse("http://assets.example/" + content);
                dv.setImageURI(uri);
                views.add(ll);
            }
        }


        LogUtils.e("aaaaa = ");
        vp_pbl_images.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                // A huge count makes the pager look endless; positions are folded back onto views
                // by modulo in instantiateItem.
                return Integer.MAX_VALUE;
            }

            // Pages are never removed here, so a view stays attached until instantiateItem needs
            // it at another position.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Java's % keeps the dividend's sign, so the correction maps a negative remainder
                // into range; with six views, -1 % 6 is -1 and becomes 5.
                int pos = position % views.size();
                if (pos < 0) {
                    pos = pos + views.size();
                }
                LinearLayout view = views.get(pos);
                // A view can have only one parent and addView throws if it already has one, so it
                // is first detached from wherever it was last placed.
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
            vp_pbl_images.setCurrentItem(0);
        } else {
            // Starts near the middle so the user can swipe both ways, rounded down to a multiple
            // of the image count so the first image shows. MAX_VALUE / 2 is 1073741823; with two
            // images that becomes 1073741822, which is 2 mod 4, the duplicate of image 0 among the
            // four views.
            vp_pbl_images.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % datas.size());
        }


        // Dots are only shown for more than one image; the first dot starts checked to match the
        // starting page.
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
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // The dot index uses datas.size(), not views.size(), so duplicated pages map
                    // back to their image: page 1073741825 with two images checks dot 1.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        ((RadioButton) rg_pbl_point.getChildAt(vp_pbl_images.getCurrentItem() % datas.size())).setChecked(true);
                    }
                }
            });

        }

        // Rows follow the order of RequestUtil.infoNames, not the JSON's order, and names whose
        // value is missing or empty are skipped.
        ll_info.removeAllViews();
        JSONObject object= JSONObject.parseObject(dcm.getInfo());

        for(String name:RequestUtil.infoNames){
            String value=object.getString(name);
            if(!TextUtils.isEmpty(value)) {
                View infoLayout = View.inflate(this, R.layout.list_info_item, null);
                TextView text = (TextView) infoLayout.findViewById(R.id.tv_key);
                TextView info = (TextView) infoLayout.findViewById(R.id.tv_value);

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

        tv_pbl_size_info = (TextView) findViewById(R.id.tv_pbl_size_info);
        tv_pbl_price_info = (TextView) findViewById(R.id.tv_pbl_price_info);

        tv_pbl_start = (TextView)findViewById(R.id.tv_pbl_start);
        tv_pbl_start.setOnClickListener(this);

        ll_info = (LinearLayout) findViewById(R.id.ll_info);



        ll_start_date=(TextView)findViewById(R.id.ll_start_date);
        ll_start_date.setOnClickListener(this);

        tv_start_date=(TextView)findViewById(R.id.tv_start_date);

        tv_date_info=(TextView)findViewById(R.id.tv_date_info);

        v_transparent=findViewById(R.id.v_transparent);
        rl_choose=(RelativeLayout)findViewById(R.id.rl_choose);
        rl_date=(RelativeLayout)findViewById(R.id.rl_date);
        // Calendar.MONTH is zero-based; month counts from 1 like SelectorDate and MakeDeskCalendar.
        Calendar ca = Calendar.getInstance();
        year=ca.get(Calendar.YEAR);
        month=ca.get(Calendar.MONTH)+1;

        // When the template's binding is "64" the choose and date rows are hidden and setDate is
        // not called; otherwise the range text is filled in.
        if("64".equals(work.getBinding())){
            rl_choose.setVisibility(View.GONE);
            rl_date.setVisibility(View.GONE);
        }else{
            setDate();
        }


    }

    /**
     * Shows the start month and a range ending eleven months later. For month 1 the range stays
     * within the year, from 1 to 12; otherwise it ends at month - 1 of the next year, so month 5
     * ends at month 4 of year + 1.
     */
    private void setDate() {
        tv_start_date.setText(year+"年"+month+"月");

        if(month==1){
            tv_date_info.setText(tv_start_date.getText()+"—"+(year) + "年" + 12 + "月");
        }else{
            tv_date_info.setText(tv_start_date.getText()+"—"+(year + 1) + "年" + (month - 1) + "月");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The app-wide chosen-image list is emptied every time this screen starts, including on
        // return from another screen.
        ScApplication.getInstance().getChooseImages().clear();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.ll_start_date:
                // The transparent view is made visible while the picker is open, and isResponse
                // keeps a second tap from launching another SelectorDate before onActivityResult
                // resets both.
                if(isResponse) {
                    isResponse=false;
                    v_transparent.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(DeskCalendarInfo.this, SelectorDate.class);
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    startActivityForResult(intent, 0);

                }
                break;
            case R.id.tv_pbl_start: {
                Intent intent=new Intent(DeskCalendarInfo.this,ChoosePhotoAlbum.class);
                intent.putExtra("work",work);
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The guard and the transparent view are reset for any result, including a cancel, so the
        // date row works again. Year and month change only on RESULT_OK with data, and month falls
        // back to 1 if its extra is absent.
        v_transparent.setVisibility(View.GONE);
        isResponse=true;
        if(resultCode==RESULT_OK){
            if(data!=null){
                year= data.getIntExtra("year",year);
                month= data.getIntExtra("month",1);
                setDate();
            }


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
