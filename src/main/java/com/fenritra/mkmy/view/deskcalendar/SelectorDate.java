/*
 * Shows a bottom-anchored picker for a twelve-month span that starts at a chosen year and month,
 * and returns that start to the caller. Two wheels drive the shared fields wYear and wMonth. The
 * year wheel offers the current and the next year, and the month wheel's adapter is rebuilt for
 * each year: twelve months for the current year and a single item for the next. After each settled
 * scroll or reset, setDate rewrites the start and end labels. Confirming puts year and month into
 * the result intent with RESULT_OK, while a finger lift reaching the activity closes it without
 * setting a result.
 */
package com.fenritra.mkmy.view.deskcalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Calendar;

public class SelectorDate extends Activity implements View.OnClickListener {
    AbstractWheel wvv_add_year, wvv_add_month;
    /**
     * Shared by both wheels: true between scroll start and scroll finish, so the changing
     * listeners log only changes that no drag caused.
     */
    private boolean scrolling = false;
    LinearLayout ll_selectordate;
    TextView tv_start, tv_end, tv_confirm, tv_default;
    /**
     * Int array extra; when it is present the wheels are not moved to the passed year and month at
     * the end of onCreate.
     */
    int[] num;
    String TAG = "SelectorDate";
    /**
     * year is the current calendar year; wYear and wMonth hold the selected start, with the month
     * counted from 1.
     */
    int year, wYear, wMonth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.selectordate);
        PushAgent.getInstance(this).onAppStart();
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Full width, 180dp tall, with y set to the display height so the window sits as low as
        // the screen allows.
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = UIUtil.getInstance(this).convertDIP2PX(180);
        this.onWindowAttributesChanged(wl);
        num = getIntent().getIntArrayExtra("num");
        year = Calendar.getInstance().get(Calendar.YEAR);
        // Missing extras default to the current year and January.
        wYear = getIntent().getIntExtra("year", year);
        wMonth = getIntent().getIntExtra("month", 1);

        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(this);
        tv_default = (TextView) findViewById(R.id.tv_default);
        tv_default.setOnClickListener(this);

        ll_selectordate = (LinearLayout) findViewById(R.id.ll_selectordate);
        ll_selectordate.setOnClickListener(this);
        // The labels can be filled before the wheels exist because setDate touches only the two
        // text views.
        setDate();
        wvv_add_year = (AbstractWheel) findViewById(R.id.wvv_add_province);//年份
        wvv_add_year.setVisibleItems(3);
        wvv_add_year.setViewAdapter(new ProvinceAdapter(this));
        wvv_add_year.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                if (!scrolling) {
                LogUtils.e("update1 oldValue = " + oldValue + ", newValue = " + newValue);
                }
            }
        });
        wvv_add_year.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                scrolling = false;
                LogUtils.e("update2");
                // Even items map to the current year and odd items to the next, matching the year
                // adapter's texts; a year change rebuilds the month list and restarts at January.
                wYear = wheel.getCurrentItem() % 2 == 0 ? year : year + 1;
                updateCity(wYear);
                wMonth = 1;
                setDate();
            }
        });


        wvv_add_month = (AbstractWheel) findViewById(R.id.wvv_add_city);
        wvv_add_month.setVisibleItems(5);
        wvv_add_month.setViewAdapter(new Citydapter(this, wYear));
        wvv_add_month.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    LogUtils.e("update1");
                }
            }
        });
        wvv_add_month.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                scrolling = false;
                LogUtils.e("update2");
                // Wheel items are 0-based, so item 2 gives March.
                wMonth = wheel.getCurrentItem() + 1;
                setDate();
            }
        });
        if (num == null) {
            // Item 1 is the next year, whose month list has only one entry.
            wvv_add_year.setCurrentItem(year == wYear ? 0 : 1);
            wvv_add_month.setCurrentItem(wMonth - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_default:
                // Resets both the fields and the wheels to January of the current year; updateCity
                // also puts the month wheel back on its first item.
                wYear = year;
                wMonth = 1;
                setDate();
                wvv_add_year.setCurrentItem(0);
                updateCity(wYear);
                break;
            case R.id.tv_confirm:
                Intent intent = new Intent();
                intent.putExtra("year", wYear);
                intent.putExtra("month", wMonth);
                setResult(RESULT_OK, intent);
                this.finish();
                break;
        }
    }

    /**
     * The end label lies eleven months after the start: March 2024 gives February 2025, while a
     * January start ends in December of the same year.
     */
    private void setDate() {
        tv_start.setText(wYear + "年" + wMonth + "月");
        if (wMonth == 1) {
            tv_end.setText("———" + wYear + "年12月");
        } else {
            tv_end.setText("———" + (wYear + 1) + "年" + (wMonth - 1) + "月");
        }
    }

    /**
     * The parameter is a year; a new adapter is needed because the month count depends on it.
     */
    public void updateCity(int num) {
        wvv_add_month.setViewAdapter(new Citydapter(this, num));
        wvv_add_month.setCurrentItem(0);
    }

    /**
     * 月份配置适配器
     */
    private class Citydapter extends AbstractWheelTextAdapter {
        /**
         * Year this month list was built for.
         */
        int index;

        protected Citydapter(Context context, int index) {
            super(context, R.layout.selector_item, NO_RESOURCE);
            setItemTextResource(R.id.tv_name);
            this.index = index;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            View view = super.getItem(index, convertView, parent);
            return view;
        }

        @Override
        public int getItemsCount() {
            // Twelve months for the current year, a single item for any other year.
            return index == year ? 12 : 1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // index % 12 + 1 turns items 0 to 11 into 1月 to 12月.
            return (index % 12 + 1) + "月";
        }
    }

    /**
     * 年份配置适配器
     */
    private class ProvinceAdapter extends AbstractWheelTextAdapter {
        protected ProvinceAdapter(Context context) {
            super(context, R.layout.selector_item, NO_RESOURCE);
            setItemTextResource(R.id.tv_name);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            // Stretches each year item to full width and right-aligns its content; the item
            // layout's root must be a LinearLayout for the cast to succeed.
            View view = super.getItem(index, convertView, parent);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ((LinearLayout) view).setGravity(Gravity.END);
            view.setLayoutParams(layoutParams);
            return view;
        }

        @Override
        public int getItemsCount() {
            return 2;//两年
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Same parity rule as the year wheel's scroll handler.
            return (index % 2 == 0 ? year : year + 1) + "年";
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_UP delivered to the activity itself closes it, and returning true consumes
        // every touch event that arrives here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                finish();
                break;
        }
        return true;//让点击window外部能取消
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

    /**
     * Adds num down to zero recursively: sum(4) is 4+3+2+1+0 = 10, and zero or negative input is
     * returned unchanged.
     */
    public int sum(int num) {
        if (num > 0) {
            return num + sum(num - 1);
        } else {
            return num;
        }
    }
}
