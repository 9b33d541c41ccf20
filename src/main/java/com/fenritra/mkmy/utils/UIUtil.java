package com.fenritra.mkmy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sizes, price text, image orientation, the text form of an image's matrix, and a template's
 * group backgrounds.
 */
public class UIUtil {
    private static UIUtil instance;
    private DisplayMetrics metrics;

    private UIUtil(Context context) {
        metrics = context.getApplicationContext().getResources().getDisplayMetrics();
    }

    public static UIUtil getInstance(Context context) {
        if (instance == null) {
            instance = new UIUtil(context);
        }
        return instance;
    }

    public int convertDIP2PX(int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics) + 0.5f);
    }

    public int convertSP2PX(int sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics) + 0.5f);
    }

    /** {width, height} of the screen in px. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** Yuan with two decimals, e.g. 7.5 gives "7.50". */
    public static String formatPrice(float price) {
        return String.format(Locale.US, "%.2f", price);
    }

    public static String getClassName(Context context) {
        return context.getClass().getSimpleName();
    }

    /** True when the photo's EXIF orientation turns it a quarter (90 or 270 degrees). */
    public static boolean isRotate(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270
                    || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
        } catch (Exception e) {
            LogUtils.e("isRotate " + path + ": " + e);
            return false;
        }
    }

    /** "[[a, b, c][d, e, f][g, h, i]]", the form stored in image_affine. */
    public static String matrixToString(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        StringBuilder sb = new StringBuilder("[");
        for (int row = 0; row < 3; row++) {
            sb.append('[').append(v[row * 3]).append(", ").append(v[row * 3 + 1]).append(", ").append(v[row * 3 + 2]).append(']');
        }
        return sb.append(']').toString();
    }

    /** The 9 values of matrixToString's form, or of the upload form "a b c; d e f; g h i". */
    public static float[] stringToFloat(String text) {
        List<String> parts = new ArrayList<String>();
        for (String part : text.split("[\\[\\],;\\s]+")) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        if (parts.size() != 9) {
            throw new IllegalArgumentException("not a 3x3 matrix: " + text);
        }
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            values[i] = Float.parseFloat(parts.get(i));
        }
        return values;
    }

    /** True when the text holds an emoji (a surrogate pair or a symbol of the emoji blocks). */
    public static boolean emojiFilter(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isSurrogate(c) || (c >= 0x2600 && c <= 0x27BF) || c == 0xFE0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * A template's image at w x h: onLoad(bitmap), or onLoad(null) for no name or a failure. The
     * target goes into targets; the caller clears them once the bitmap is drawn.
     */
    public static void loadBitmap(final Context context, String name, final int w, final int h, String fatherzip,
                                  final List<SimpleTarget<Bitmap>> targets, final OnLoadlistener listener) {
        if (TextUtils.isEmpty(name)) {
            listener.onLoad(null);
            return;
        }
        new RequestUtil().getFile(false, name, "image", fatherzip, new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(w, h) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        listener.onLoad(bitmap.getWidth() == w && bitmap.getHeight() == h ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true));
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        listener.onLoad(null);
                    }
                };
                targets.add(target);
                Glide.with(context).load(file.getAbsolutePath()).asBitmap().into(target);
            }
        }, new RequestUtil.OnDonelistener() {
            @Override
            public void onDone(File file) {
                listener.onLoad(null);
            }
        });
    }

    public interface OnLoadlistener {
        void onLoad(Bitmap bitmap);
    }
}
