/*
 * Draws a preview of a work: its page bitmaps, each at an offset picked by the work's type and
 * orientation, followed by a price label and value. The four-argument constructor runs init, which
 * fills the offset list and computes the price once. onDraw then pairs the i-th bitmap from the
 * map, in insertion order, with the i-th offset. The other constructors skip init.
 */
package com.fenritra.mkmy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Exhibitor extends View {
    int width,height;
    Paint paint;
    Matrix matrix;
    /**
     * Snapshot of the map's values taken in init, so later changes to the map are not drawn.
     */
    Object[] bitmaps;
    /**
     * Scale factor applied to every hard-coded offset and text coordinate.
     */
    float ratioW = 0;
    Work work;
    float price = 0;

    /**
     * Top-left offsets in pixels. Entry 0 is always the origin, so the first bitmap is drawn in
     * the top-left corner.
     */
    List<Integer[]> postions = new ArrayList<>();
    LinkedHashMap<String, Bitmap> map;
    public Exhibitor(Context context) {
        super(context);
    }
    public Exhibitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public Exhibitor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public Exhibitor(Context context, Work work, LinkedHashMap<String, Bitmap> map, float ratioW){
        super(context);
        init(work, map, ratioW);
    }

    private void init(Work work, LinkedHashMap<String, Bitmap> map, float ratioW){
        this.ratioW = ratioW;
        this.work = work;
        this.map = map;
        bitmaps = map.values().toArray();
        postions.add(new Integer[]{0,0});
        matrix = new Matrix();
        paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#6F6F71"));
        paint.setTextSize(UIUtil.getInstance(getContext()).convertSP2PX(18));

        // Example: a portrait photobook with ratioW 0.5 adds (117, 110) and (212, 110), since
        // 235*0.5 = 117.5 truncates to 117 and 117.5 + 95 = 212.5 truncates to 212. Height and
        // width are parsed as ints and compared to tell portrait from landscape. Any other type
        // adds nothing beyond the origin.
        if (work.getType().equals("photobook")) {
            if (Integer.parseInt(work.getHeight()) > Integer.parseInt(work.getWidth())) {
                postions.add(new Integer[]{(int) (235 * ratioW), (int) (220 * ratioW)});
                postions.add(new Integer[]{(int) (235 * ratioW + 190 * ratioW), (int) (220 * ratioW)});
            } else {
                postions.add(new Integer[]{(int) (230 * ratioW), (int) (235 * ratioW)});
                postions.add(new Integer[]{(int) (230 * ratioW + 235 * ratioW), (int) (235 * ratioW)});
            }
        } else if (work.getType().equals("deskcalendar")) {
            if (Integer.parseInt(work.getHeight()) > Integer.parseInt(work.getWidth())) {
                postions.add(new Integer[]{(int) (160 * ratioW), (int) (95 * ratioW)});
            } else {
                postions.add(new Integer[]{(int) (300 * ratioW), (int) (190 * ratioW)});
            }
        }

        // Fetched once with a second argument of 1 and reused on every draw.
        price = ScApplication.getPrice(work, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < bitmaps.length; i++){
            Bitmap bitmap = (Bitmap) bitmaps[i];
            // The destination rectangle is the bitmap's own size placed at its offset, so each
            // bitmap is drawn unscaled.
            canvas.drawBitmap(bitmap, null, new RectF(postions.get(i)[0], postions.get(i)[1],
                    postions.get(i)[0] + bitmap.getWidth(), postions.get(i)[1] + bitmap.getHeight()), paint);
        }
        // Reset because the previous draw left the paint in the value colour; without it the label
        // would take that colour from the second draw on.
        paint.setColor(Color.parseColor("#6F6F71"));
        canvas.drawText("价格：", (int) (490 * ratioW), (int) (120 * ratioW), paint);
        paint.setColor(Color.parseColor("#FF5C03"));
        canvas.drawText(UIUtil.formatPrice(price) + "元", (int) (605 * ratioW), (int) (120 * ratioW), paint);
    }
}
