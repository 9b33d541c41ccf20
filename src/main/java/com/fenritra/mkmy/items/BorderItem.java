/*
 * Draws an orange 8-pixel stroked rectangle at coordinates fixed when the view is built. When
 * blinking is requested, the paint starts fully transparent. The first onDraw then starts an
 * animator that fades the border in over 500 ms and reverses it each time it ends. The result is a
 * pulse that lasts until the view leaves its parent. Only the constructor that takes edges and a
 * blink flag sets up paint and rect.
 */
package com.fenritra.mkmy.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

//选择图片时，出现的边界


public class BorderItem extends View
{
    Paint paint;
    Rect rect;
    /**
     * True only until the first draw starts the animation. It is cleared there so the redraws the
     * animation itself triggers don't start further animators.
     */
    boolean isBlink;

    float left;
    float top;
    float right;
    float bottom;

    public BorderItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public BorderItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BorderItem(Context context, float left, float top, float right, float bottom,boolean isBlink)
    {
        super(context);
        init(left, top, right, bottom,isBlink);
    }

    private void init(float left, float top, float right, float bottom,boolean isBlink)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.isBlink = isBlink;
        // The float edges are truncated to whole pixels, for example 10.7 becomes 10.
        rect = new Rect((int)left,(int) top, (int)right, (int)bottom);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        paint.setColor(Color.parseColor("#FF5C03"));
        // The stroke is centred on the rectangle's edge, so about 4 px fall inside and 4 px fall
        // outside it.
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);
        if (isBlink){
            // Starting invisible means the border only appears through the fade driven by
            // blinkBorder.
            paint.setAlpha(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawRect(rect, paint);
        if (isBlink){
            isBlink = false;
            blinkBorder();
        }
    }
    public void blinkBorder(){
        // Animated values run from 1 to 100 and are turned into an alpha below, giving roughly 2
        // at the start and 255 at the end.
        final ValueAnimator animAlpha = ValueAnimator.ofInt(1, 100);
        animAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            private IntEvaluator mEvaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Stops the pulse once the view is detached. Listeners are removed before cancel
                // so that the end listener cannot reverse the animator again.
                if (getParent() == null) {
                    animation.removeAllListeners();
                    animation.cancel();
                    return;
                }
                int currentAlpha = (Integer) animation.getAnimatedValue();
                float fraction = currentAlpha / 100f;
                // The value becomes a fraction of 0..255. For example, 50 gives 0.5, and
                // IntEvaluator yields (int)(0 + 0.5 * 255) = 127.
                int alpha = mEvaluator.evaluate(fraction, 0, 255);
                paint.setAlpha(alpha);
                invalidate();
            }
        });
        animAlpha.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Every end, forward or backward, triggers another reverse, so alpha keeps
                // swinging 1→100→1 while the view is attached.
                ValueAnimator va = (ValueAnimator) animation;
                va.reverse();
            }
        });
        animAlpha.setDuration(500).start();
    }
}
