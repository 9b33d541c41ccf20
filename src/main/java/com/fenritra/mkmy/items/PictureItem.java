/*
 * Shows one picture that is loaded from a file and drawn to fill the whole view. The constructor
 * that takes PictureItemAttrs picks the first non-null static Work from a fixed list of classes
 * and asks RequestUtil for the picture file, passing that work's fatherzip. When the file arrives,
 * its size is scaled by the attrs ratios and Glide decodes a center-cropped bitmap of that size.
 * The bitmap is kept in mBitmap and onDraw draws it. save writes the picture source back into the
 * attrs model, and clean clears the Glide target.
 */
package com.fenritra.mkmy.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.deskcalendar.MakeDeskCalendar;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;
import com.fenritra.mkmy.view.magazine.MakeMagazine;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.mug.MakeMug;
import com.fenritra.mkmy.view.photobook.MakePhotoBook;
import com.fenritra.mkmy.view.photowall.PhotoWallPreview;
import com.fenritra.mkmy.view.rahmen.MakeRahmen;
import com.fenritra.mkmy.view.rahmen.PhotoFrameMorePreview;
import com.fenritra.mkmy.view.rahmen.PhotoFramePreview;

import java.io.File;

public class PictureItem extends ImageView {

    private PictureItemAttrs mAttrs;
    private Bitmap mBitmap;
    /**
     * Each item gets its own RequestUtil, so every picture is fetched through a separate instance.
     */
    private RequestUtil mRequestUtil = new RequestUtil();
    private RequestUtil.OnDonelistener onDonelistener;
    /**
     * The target is kept in a field so that clean() can pass the same instance to Glide.clear.
     */
    SimpleTarget<Bitmap> mTargetPicture;

    public PictureItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor sets mAttrs and starts a load. The layout constructors leave mAttrs
     * null, so assignBitmap and save need an item built here.
     */
    public PictureItem(Context context, PictureItemAttrs attrs) {
        super(context);
        init(attrs);
    }

    private void init(PictureItemAttrs attrs) {
        mAttrs = attrs;

        Work w1 = MakePhotoBook.work;
        Work w2 = MakeDeskCalendar.work;
        Work w3 = MakeRahmen.work;
        Work w4 = MakeMagazine.work;
        Work w5 = PhotoWallPreview.work;
        Work w6 = MagnetAlbumPreview.work;
        Work w7 = LomoCardPreview.work;
        Work w8 = LightAlbumPreview.work;
        Work w9 = PhotoFrameMorePreview.work;
        Work w10 = PhotoFramePreview.work;
        Work w11 = MakeMug.work;
        Work w12 = MakeMagazine.work;

        Work work = null;

        if (w1 != null) {
            work = w1;
        } else if (w2 != null) {
            work = w2;
        } else if(w3 != null) {
            work = w3;
        } else if(w4 != null) {
            work = w4;
        } else if(w5 != null) {
            work = w5;
        } else if(w6 != null) {
            work = w6;
        } else if(w7 != null) {
            work = w7;
        } else if(w8 != null) {
            work = w8;
        } else if(w9 != null) {
            work = w9;
        } else if(w10 != null) {
            work = w10;
        } else if(w11 != null) {
            work = w11;
        } else if(w12 != null) {
            work = w12;
        }

        // The listener must exist before getFile is called, because the field's current value is
        // what gets passed in.
        setOnDonelistener();
        mRequestUtil.getFile(false, attrs.getPicture_src(), "image", work.getFatherzip(), onDonelistener, null);
    }

    /**
     * The rectangle is built once, from the size the view has on its first draw with a bitmap, and
     * is reused after that.
     */
    RectF rectf = null;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            if (rectf == null) {
                rectf = new RectF(0, 0, getWidth(), getHeight());
            }
            // A null source rect draws the whole bitmap scaled into rectf, so it fills the view's
            // width and height as they were when rectf was made.
            canvas.drawBitmap(mBitmap, null, rectf, null);
        }
    }

    /**
     * Returning false consumes no touch events, so they go on to the views underneath.
     */
    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void setOnDonelistener() {
        onDonelistener = new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                assignBitmap(file);
            }
        };
    }

    private void assignBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels. inScaled
        // false keeps those values free of density scaling.
        options.inScaled = false;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        LogUtils.d("file.getAbsolutePath()" + file.getAbsolutePath());
        int tempWidth;
        int tempHeight;

        // For a rotated file, the stored width and height are swapped before scaling. For example,
        // a 3000x2000 file with ratioW 0.1 and ratioH 0.2 gives a 400x300 target when rotated and
        // 300x400 otherwise. The int casts truncate.
        if (UIUtil.isRotate(file.getAbsolutePath())) {
            tempWidth = (int) ((float) options.outHeight * mAttrs.getRatioH());
            tempHeight = (int) ((float) options.outWidth * mAttrs.getRatioW());
        } else {
            tempWidth = (int) ((float) options.outWidth * mAttrs.getRatioW());
            tempHeight = (int) ((float) options.outHeight * mAttrs.getRatioH());
        }

        // Glide delivers a bitmap at this size. Storing it and calling invalidate makes onDraw run
        // again with the new image.
        mTargetPicture = new SimpleTarget<Bitmap>(tempWidth, tempHeight) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mBitmap = resource;
                invalidate();
            }
        };

        Glide.with(getContext()).load(file.getAbsolutePath()).asBitmap().centerCrop().into(mTargetPicture);
    }

    /**
     * Does nothing if no file has arrived yet, because the target is only created in assignBitmap.
     */
    public void clean() {
        if (mTargetPicture != null) {
            Glide.clear(mTargetPicture);
        }
    }

    /**
     * Updates the model object that the attrs return and hands back that same object.
     */
    public Model save() {
        Model model = mAttrs.getModel();
        model.setPicture_src(mAttrs.getPicture_src());
        return model;
    }


}
