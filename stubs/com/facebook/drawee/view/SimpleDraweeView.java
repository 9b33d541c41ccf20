package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Stand-in for Fresco's SimpleDraweeView: an ImageView that keeps a width/height aspect ratio and
 * shows res:///<id> and file:// images itself, and hands http(s) images to Glide.
 */
public class SimpleDraweeView extends ImageView {
    /** Longest side a local file is decoded to at most. */
    private static final int MAX_SIDE = 1024;
    private float aspectRatio;
    /** Glide's target for this view. It keeps its request in a field, not in the view's tag,
     *  because callers put their own data into the tag. */
    private final Target<GlideDrawable> target = new GlideDrawableImageViewTarget(this) {
        private Request request;

        @Override
        public void setRequest(Request request) {
            this.request = request;
        }

        @Override
        public Request getRequest() {
            return request;
        }
    };

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** width / height; 0 leaves the measured height alone. */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width / aspectRatio + 0.5f));
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Glide.with(getContext()).load(uri).into(target);
        } else if ("res".equals(scheme)) {
            Glide.clear(target);
            setImageResource(Integer.parseInt(uri.getPath().substring(1)));
        } else if ("file".equals(scheme)) {
            Glide.clear(target);
            setImageBitmap(decode(uri.getPath()));
        } else {
            Glide.clear(target);
            setImageDrawable(null);
        }
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
