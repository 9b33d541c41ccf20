/*
 * A two-position switch: tapping anywhere on the text row slides a highlight to the other side and
 * flips the state. init inflates the layout, wires up the tap and adds the layout as the only
 * child. startAnimation moves the sliding view by its own width. Only when that animation ends
 * does the state flip, the listener get the new value and the fixed left and right sliders swap
 * visibility to show where it ended. The state starts on the left.
 */
package com.fenritra.mkmy.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;

public class SwitchButton extends RelativeLayout
{
    private View sb, v_slider_left, v_slider_org, v_slider_right;
    private LinearLayout ll_text;
    private TextView tv_left,tv_right;
    //是否是左边
    private boolean isLeft;

    private OnStatusChangeListener mOnStatusChangeListener;

    public SwitchButton(Context context) {
        super(context);
        init(context);
    }
    public SwitchButton(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init(context);
    }
    //初始化上层容器和各个子控件
    private void init(Context context) {
        sb= View.inflate(context, R.layout.switchbutton, null);
        v_slider_left = sb.findViewById(R.id.v_slider_left);
        v_slider_org= sb.findViewById(R.id.v_slider_org);
        v_slider_right = sb.findViewById(R.id.v_slider_right);

        ll_text = (LinearLayout) sb.findViewById(R.id.ll_text);
        ll_text.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the selected label's background before the slide; the newly selected
                // label gets its background when the animation ends.
                if (isLeft) {
                    tv_left.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    tv_right.setBackgroundColor(Color.TRANSPARENT);
                }
                //开启动画
                startAnimation();
            }
        });

        tv_left= (TextView) sb.findViewById(R.id.tv_left);
        tv_right = (TextView) sb.findViewById(R.id.tv_right);

        isLeft = true;

        //添加到控件中
        addView(sb);

    }

    //开启动画

    private void startAnimation() {
        TranslateAnimation ta;
        //向右移动
        if (isLeft) {
            // The distance is the slider's measured width, so before layout the width is 0 and
            // nothing moves.
            ta = new TranslateAnimation(0, v_slider_org.getWidth(),0,0);
        } else {
            ta = new TranslateAnimation(0, -v_slider_org.getWidth(),0,0);
        }
        //设置时长
        ta.setDuration(200);
        // Without fill-after, the moving slider jumps back to its start when the animation ends,
        // so the fixed sliders shown below mark the new position.
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {

                // The state flips here, not on the tap, so getStatus still reports the old side
                // during the 200 ms animation.
                isLeft = !isLeft;
                if (mOnStatusChangeListener != null) {
                    mOnStatusChangeListener.onStatusChange(isLeft);
                }
                if (isLeft) {
                    tv_left.setBackgroundResource(R.drawable.shape_cart_bg_short);
                    v_slider_left.setVisibility(View.GONE);
                    v_slider_right.setVisibility(View.VISIBLE);
                } else {
                    tv_right.setBackgroundResource(R.drawable.shape_cart_bg_short);
                    v_slider_left.setVisibility(View.VISIBLE);
                    v_slider_right.setVisibility(View.GONE);
                }
            }
        });

        v_slider_org.startAnimation(ta);
    }
    public boolean getStatus(){

        return isLeft;
    }
    public void setLeftText(String text) {
        tv_left.setText(text);
    }

    public void setRightText(String text) {
        tv_right.setText(text);
    }

    /**
     * status is true when the left side is selected.
     */
    public interface OnStatusChangeListener {
        public void onStatusChange(boolean status);
    }
    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        mOnStatusChangeListener = onStatusChangeListener;
    }

}
