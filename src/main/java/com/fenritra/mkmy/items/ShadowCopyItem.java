/*
 * Draws a given bitmap at 30% of its size, with a paint alpha of 125 out of 255, from the view's
 * top-left corner.
 */
package com.fenritra.mkmy.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ShadowCopyItem extends View{

    public ShadowCopyItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowCopyItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor sets the bitmap and paint; the layout constructors leave both null.
     */
    public ShadowCopyItem(Context context, Bitmap b) {
        super(context);
        init(b);
    }

    Bitmap bitmap;
    /**
     * The paint is public, so callers can change its alpha or filtering after it is built.
     */
    public Paint paint;
    private Matrix matrix = new Matrix();

    private void init(Bitmap b) {
        bitmap = b;
        paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(125);
        // postScale works around the origin, so a 400x300 bitmap is drawn as 120x90 at the
        // top-left.
        matrix.postScale(0.3f, 0.3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(bitmap,matrix, paint);
    }
}
