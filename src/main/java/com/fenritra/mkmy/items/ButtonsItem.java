/*
 * A horizontal bar on a button background. It holds a 28×21 dp picture icon and a 1-pixel-wide, 35
 * dp tall divider, both centred vertically and each 9 dp from the item before it. Only the Context
 * constructor adds these children. Measuring takes the parent's spec sizes as they are and then
 * measures each child against the same specs.
 */
package com.fenritra.mkmy.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.UIUtil;

//编辑底图时弹出的上传编辑图的选择


public class ButtonsItem extends LinearLayout
{
    public ButtonsItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ButtonsItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonsItem(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.btn_make);
        ImageView icon_pic = new ImageView(getContext());
        icon_pic.setBackgroundResource(R.drawable.icon_pic);
        // Sizes are given in dp and passed through UIUtil.convertDIP2PX before use.
        LayoutParams llp = new LayoutParams(UIUtil.getInstance(getContext()).convertDIP2PX(28), UIUtil.getInstance(getContext()).convertDIP2PX(21));
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.leftMargin = UIUtil.getInstance(getContext()).convertDIP2PX(9);
        icon_pic.setLayoutParams(llp);
        addView(icon_pic, llp);

        View line1 = new View(getContext());
        line1.setBackgroundColor(Color.parseColor("#EEEEEE"));
        // The width of 1 is raw pixels and is not converted, so the divider stays one pixel wide
        // at every density.
        LayoutParams llp1 = new LayoutParams(1, UIUtil.getInstance(getContext()).convertDIP2PX(35));
        llp1.gravity = Gravity.CENTER_VERTICAL;
        llp1.leftMargin = UIUtil.getInstance(getContext()).convertDIP2PX(9);
        line1.setLayoutParams(llp1);
        addView(line1, llp1);

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec mode is ignored. The view takes whatever size each spec carries, including
        // AT_MOST limits and UNSPECIFIED specs, where that size may be 0.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        for (int i=0; i<getChildCount(); i++){
            View view = getChildAt(i);
            // Each child is measured to its own LayoutParams within this view's specs.
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Returns the spec size unchanged, so an AT_MOST 600 spec yields 600 rather than a width based
     * on the children.
     */
    private int measureWidth(int measureSpec)
    {
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;

        return result;
    }

    private int measureHeight(int measureSpec)
    {
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = specSize;

        return result;
    }
}
