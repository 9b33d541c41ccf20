/*
 * An editable text box that draws a dashed orange border and one line of text centered in a
 * rectangle sized from TextItemAttrs. When the text is empty it shows the attrs' default text in
 * light grey, otherwise the text in dark grey. On the first draw the border fades in and then back
 * out. Each touch release fades the border in and opens an EditDialog that receives the attrs and
 * this item. setText updates what is drawn, and save copies the text into the attrs model.
 */
package com.fenritra.mkmy.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.ui.EditDialog;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public class TextItem extends View {

    TextItemAttrs attrs;
    Rect targetRect;
    Paint paintBorder;
    ValueAnimator borderAnimator;
    Paint paintText;
    boolean isFirst = true;
    String text = "";
    /**
     * Text size uses the smaller of the two ratios. For example, ratioW 0.5 and ratioH 0.8 turn a
     * size of 30 into 15.
     */
    double ratio = 1;
    BorderItem bi;

    public TextItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextItem(Context context, TextItemAttrs attrs) {
        super(context);

        ratio = Math.min(attrs.getRatioW(), attrs.getRatioH());

        // The box sits at the view's origin, with the attrs width and height truncated to ints.
        targetRect = new Rect(0, 0, (int) attrs.getWidth(), (int) attrs.getHeight());
        paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setColor(Color.parseColor("#FF5C03"));
        paintBorder.setStrokeWidth(UIUtil.getInstance(getContext()).convertDIP2PX(2));
        paintBorder.setAntiAlias(true);

        // The dash pattern is 10dp drawn, then 3dp gap, repeated along the stroke.
        DashPathEffect effects = new DashPathEffect(
                new float[]{UIUtil.getInstance(getContext()).convertDIP2PX(10),
                        UIUtil.getInstance(getContext()).convertDIP2PX(3),
                        UIUtil.getInstance(getContext()).convertDIP2PX(10),
                        UIUtil.getInstance(getContext()).convertDIP2PX(3)}, 0);
        paintBorder.setPathEffect(effects);
        // The border starts fully transparent; only the animator in showBorder raises its alpha.
        paintBorder.setAlpha(0);


        paintText = new Paint();
        paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        paintText.setStyle(Paint.Style.FILL);
        /*------------------------------
        文字大小比率
        ------------------------------*/
        paintText.setTextSize((float) (Float.parseFloat(attrs.getSize()) * ratio));
        paintText.setColor(Color.parseColor("#E6E6E6"));
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);

        // Called after the paints are set up; it stores the attrs and the initial text.
        init(attrs);
    }

    private void init(TextItemAttrs attrs) {
        this.attrs = attrs;
        text = attrs.getText();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 边框
        canvas.drawRect(targetRect , paintBorder);

        // 文本
        Paint.FontMetricsInt fontMetrics = paintText.getFontMetricsInt();
        // Centers the text vertically. With top 0, bottom 100, fontMetrics.top -40 and bottom 10,
        // the baseline is (100-10+40)/2 = 65, so the glyphs span 25 to 75 around the center at 50.
        int baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;

        // Covers both null and empty text.
        if (TextUtils.isEmpty(text)) {
            paintText.setColor(Color.parseColor("#E6E6E6"));
            paintText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(attrs.getDefaultText(), targetRect.centerX(), baseline, paintText);
        } else {
            paintText.setColor(Color.parseColor("#444444"));
            paintText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, targetRect.centerX(), baseline, paintText);
        }

        // The flag limits this to the first draw. The listener removes itself before reversing, so
        // the reverse's own end does not start yet another reverse.
        if (isFirst) {
            isFirst = false;
            showBorder(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ValueAnimator va = (ValueAnimator) animation;
                    va.removeListener(this);
                    va.reverse();
                }
            });
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.e("ImageItem onTouchEvent");

        // Masking strips the pointer index bits, so multi-touch actions match the constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Only the release opens the dialog. The cast needs the view's context to be a
            // FragmentActivity.
            case MotionEvent.ACTION_UP:
                showBorder(null);
                EditDialog ed = new EditDialog((FragmentActivity) getContext(), attrs ,this);
                ed.show();
                break;
            default:
                break;
        }

        // Returning true for ACTION_DOWN is what makes the later ACTION_UP arrive at this view.
        return true;
    }

    /**
     * Any running animation is cancelled before a new one starts. Each new animator counts 1 to
     * 100 over 500 ms and sets the border alpha on every step.
     */
    public void showBorder(AnimatorListenerAdapter listener) {
        if (borderAnimator != null && borderAnimator.isRunning()) {
            borderAnimator.cancel();
        }
        borderAnimator = null;

        borderAnimator = ValueAnimator.ofInt(1, 100);
        borderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator mEvaluator = new IntEvaluator();
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                //获得当前动画的进度值，整型，1-100
                int currentValue = (Integer) animator.getAnimatedValue();
                // For example, a value of 50 gives fraction 0.5, and IntEvaluator turns that into
                // alpha 127; a value of 1 gives alpha 2.
                float fraction = currentValue / 100f;
                int alpha = mEvaluator.evaluate(fraction, 0, 255);
                paintBorder.setAlpha(alpha);
                invalidate();
            }
        });
        if (listener != null) {
            borderAnimator.addListener(listener);
        }
        borderAnimator.setDuration(500).start();
    }

    /**
     * Reverses the latest animator, fading the border back out from wherever it currently is. It
     * does nothing if showBorder was never called.
     */
    public void hideBorder() {
        if (borderAnimator != null) {
            borderAnimator.reverse();
        }
    }

    public String getText() {
        // Callers get an empty string instead of null.
        return TextUtils.isEmpty(text) ? "" : text;
    }

    public void setText(String text) {
        // Setting an empty text makes onDraw show the default text again.
        this.text = text;
        invalidate();
    }

    public Model save() {
        Model model = attrs.getModel();
        // The model always gets a non-null text, with empty meaning nothing was entered.
        model.setText_text(TextUtils.isEmpty(text) ? "" : text);
        return model;
    }
}
