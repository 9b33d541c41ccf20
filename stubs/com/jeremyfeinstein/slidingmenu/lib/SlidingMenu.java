package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Replacement for the SlidingMenu library, written from its caller (Main): a frame that holds the
 * activity's content above a menu view on the left. Showing the menu shifts the content right by
 * the menu's width (no animation); a tap on the shifted content hides it again.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private View content;
    private boolean menuShowing;
    private int behindOffset;
    private int behindWidth;
    private int shadowWidth;
    private Drawable shadowDrawable;

    public SlidingMenu(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /** Only the left menu exists. */
    public void setMode(int mode) {
    }

    /** Only opening by code (showMenu/toggle) exists; no drag from the margin. */
    public void setTouchModeAbove(int touchModeAbove) {
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /** The width of content left visible beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        layoutMenu();
    }

    /** The menu fades while it is half covered; without dragging it never is. */
    public void setFadeDegree(float fadeDegree) {
    }

    /** Moves the activity's content view into this frame and puts the frame in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layoutMenu();
        update();
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        update();
    }

    private void showContent() {
        menuShowing = false;
        update();
    }

    public void toggle() {
        menuShowing = !menuShowing;
        update();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    private void layoutMenu() {
        if (menu == null) {
            return;
        }
        LayoutParams lp = (LayoutParams) menu.getLayoutParams();
        lp.width = behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT;
        lp.rightMargin = behindWidth > 0 ? 0 : behindOffset;
        menu.setLayoutParams(lp);
        update();
    }

    private int menuWidth() {
        if (behindWidth > 0) {
            return behindWidth;
        }
        return menu != null && menu.getWidth() > 0 ? menu.getWidth() : getWidth() - behindOffset;
    }

    private void update() {
        if (menu != null) {
            menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        }
        if (content != null) {
            content.setTranslationX(menuShowing ? menuWidth() : 0);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return menuShowing && content != null && ev.getX() >= content.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!menuShowing) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!menuShowing || content == null) {
            return;
        }
        int left = (int) content.getTranslationX();
        if (shadowDrawable != null && shadowWidth > 0) {
            shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
