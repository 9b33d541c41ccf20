/*
 * Shows a loading panel in one of three states: animated dots while loading, a failure message
 * with a refresh control, or a percentage. The type passed to the constructor picks the state
 * shown when the view is created, and callers switch states later through showLoading, showFailed
 * and showNum. A Handler drives the dots by re-posting message 0 every 200 ms. Clearing isRun and
 * removing pending messages together stop that loop.
 */
package com.fenritra.mkmy.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;

public class Load extends Fragment
{
    TextView tv_load_text;
    LinearLayout ll_load_points;
    TextView tv_load_refresh;
    TextView tv_load_num;

    /**
     * 0 shows loading, 1 shows failure and 2 shows a percentage; any other value leaves the
     * inflated layout as it is.
     */
    int initType = 0;
    public Load() {
    }

    public Load(int type) {
        initType = type;
    }

    /**
     * Position of the highlighted dot, advanced by one on each tick.
     */
    int index = 0;

    boolean isRun = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout load = (LinearLayout) inflater.inflate(R.layout.load, container, false);

        tv_load_text = (TextView) load.findViewById(R.id.tv_load_text);
        ll_load_points = (LinearLayout) load.findViewById(R.id.ll_load_points);
        tv_load_refresh = (TextView) load.findViewById(R.id.tv_load_refresh);
        tv_load_num = (TextView) load.findViewById(R.id.tv_load_num);

        switch (initType) {
            case 0: {  // 默认 正在加载
                showLoading();
            }break;

            case 1: {  // 加载失败   需要点击刷新
                showFailed(null);
            }break;

            case 2: {  // 加载数字
                showNum(0);
            }break;

            default:
                break;
        }


        return load;
    }

    /**
     * Starts again from the first dot and posts the first tick at once; each tick then posts the
     * next.
     */
    public void startPoints() {
        index = 0;
        isRun = true;
        handler.sendEmptyMessage(0);
    }
    public void stopPoints() {
        isRun = false;
        // Clearing isRun alone would still let an already queued tick redraw the dots once;
        // removing pending messages stops the loop at once.
        handler.removeMessages(0);
    }
    Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what)
            {
                case 0: // 滚动圆点
                    // Wraps around: with three dots, index runs 0, 1, 2 and then back to 0.
                    if (index >= ll_load_points.getChildCount()) {
                        index = 0;
                    }
                    for (int i = 0; i < ll_load_points.getChildCount(); i ++) {
                        ImageView iv = (ImageView) ll_load_points.getChildAt(i);
                        // Every dot is reset first, so only the dot at index shows the selected
                        // drawable.
                        iv.setBackgroundResource(R.drawable.ellipse1);
                        if (i == index) { // 选中
                            iv.setBackgroundResource(R.drawable.ellipse2);
                        }
                    }
                    index ++;
                    if (isRun) {
                        handler.sendEmptyMessageDelayed(0, 200);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the dots again when the view comes back.
        stopPoints();
    }

    public void showLoading() {
        tv_load_text.setText("美刻美印正在为您加载");
        tv_load_refresh.setVisibility(View.INVISIBLE);
        ll_load_points.setVisibility(View.VISIBLE);
        tv_load_num.setVisibility(View.INVISIBLE);

        startPoints();
    }

    public void showFailed(View.OnClickListener ocl) {
        tv_load_text.setText("加载失败");
        tv_load_refresh.setVisibility(View.VISIBLE);
        ll_load_points.setVisibility(View.INVISIBLE);
        tv_load_num.setVisibility(View.INVISIBLE);

        stopPoints();

        // A null listener, as passed for type 1, removes any click handler from the refresh text.
        tv_load_refresh.setOnClickListener(ocl);
    }

    /**
     * Leaves tv_load_text as it was and changes only the refresh, dots and number. Example:
     * showNum(45) shows "45%".
     */
    public void showNum(int num) {
        tv_load_refresh.setVisibility(View.INVISIBLE);
        ll_load_points.setVisibility(View.INVISIBLE);
        stopPoints();

        tv_load_num.setVisibility(View.VISIBLE);
        tv_load_num.setText(num + "%");
    }
}
