/*
 * Renders a tree of Model nodes into one bitmap scaled by ratio, then saves it as a JPEG and
 * passes the file to the listener. make draws one node: a group draws its background and then
 * walks its children in order, while a leaf (image, text, picture, editor) draws itself and posts
 * message 0. The handler clears Glide targets, advances the parent's makeIndex and calls make on
 * the parent again, so children are drawn strictly one after another. When a node without a parent
 * finishes, the canvas is written to external storage. Pausing stops the chain at the next make
 * call or handler message.
 */
package com.fenritra.mkmy.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.utils.impl.OnFinshListener;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RenderUtil {

    /**
     * Final-output listener; kept across the whole render because recursive make calls pass null
     * and make only replaces it when given a non-null listener.
     */
    private RequestUtil.OnDonelistener odl;
    private Context context;
    /**
     * Null means no render is in progress; make creates rootBitmap and this canvas only in that
     * state, and finishing, failure, pause and release set it back to null.
     */
    private Canvas rootCanvas;
    private Bitmap rootBitmap;
    private Work work;
    private Paint paint;

    /**
     * Every model coordinate, size and text size is multiplied by this factor, so a model 1080
     * units wide yields a 108-pixel-wide output.
     */
    private float ratio = 0.1f;

    /**
     * While true, the next group background is drawn at the origin instead of at its computed
     * offset; it is cleared after that draw and set back to true once an output file is finished
     * or fails.
     */
    private boolean isSkipFirstGroupPosition = true;

    /**
     * The shared paint is opaque white with filtering off; make uses it for the background fill,
     * group backgrounds and images, and temporarily changes its alpha and xfermode.
     */
    public RenderUtil(Context context, Work work) {
        this.context = context;
        this.work = work;
        paint = new Paint();
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }


    /**
     * Glide targets started for the node being drawn; the handler clears them before moving to the
     * next node so their loads are cancelled and resources released.
     */
    private List<SimpleTarget<Bitmap>> targets = new ArrayList<>();
    public OnFinshListener<Integer> mProgress;

    /**
     * 执行生成
     *
     * @param model    model或model的子model
     * @param listener 生成完毕回调
     * @param progress 进度回调
     */
    public void make(final Model model, RequestUtil.OnDonelistener listener, OnFinshListener<Integer> progress) {
        // A paused renderer discards the partial canvas and recycles its bitmap instead of
        // drawing; a later make after unpausing starts a new canvas.
        if (isPause) {
            rootCanvas = null;
            if (rootBitmap != null)
                rootBitmap.recycle();
            return;
        }
        mProgress = progress;
        if (listener != null)
            odl = listener;
        // Only the first call of a render creates the canvas, sized from the model passed then
        // (normally the root) and filled white with the shared paint.
        if (rootCanvas == null) {
            rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
            rootCanvas = new Canvas(rootBitmap);
            rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
        }
        // Absolute offset: the loop adds x and y of every ancestor except the topmost one, whose
        // own position is left out, then the node's own x and y are added. Example: root, group at
        // (100,50), image at (10,20) gives (110,70).
        float _x = 0, _y = 0;
        Model parentModel = model.getModel();
        while (parentModel != null && parentModel.getModel() != null) {
            _x += Float.parseFloat(parentModel.getX());
            _y += Float.parseFloat(parentModel.getY());
            parentModel = parentModel.getModel();
        }
        _x += Float.parseFloat(model.getX());
        _y += Float.parseFloat(model.getY());
        LogUtils.e("_x = " + _x);
        LogUtils.e("_y = " + _y);
        final float px = _x;
        final float py = _y;
        // For any other type, no message is sent.
        if (model.getType().equals("group")) {
            //如果已经生成完成则直接走
            if (model.isMaked()) {
                // Already drawn group: continue with the child at makeIndex, linking it to this
                // group so its completion message can advance this group's index.
                if (model.getMakeIndex() < model.getGroup_children().size()) {
                    Model _model = model.getGroup_children().get(model.getMakeIndex());
                    _model.setModel(model);
                    make(_model, null, mProgress);
                } else {
                    // All children done: message 0 reports this group as finished, which either
                    // advances its own parent or, for the root, writes the file.
                    LogUtils.e("完成一个");
                    Object[] objs1 = new Object[2];
                    objs1[0] = model;
                    objs1[1] = model.getBitmap();
                    Message msg1 = handler.obtainMessage();
                    msg1.what = 0;
                    msg1.obj = objs1;
                    handler.sendMessage(msg1);
                }
            } else {
                // The background is requested at the group's scaled size; the callback draws it,
                // marks the group done and starts on its children.
                UIUtil.loadBitmap(context, model.getGroup_bg(), (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                    @Override
                    public void onLoad(Bitmap bitmap) {
                        if (bitmap != null) {
                            // The first group drawn ignores px/py because it fills the whole
                            // canvas from the origin.
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawBitmap(bitmap, 0, 0, paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawBitmap(bitmap, (int) (px * ratio), (int) (py * ratio), paint);
                            }
                        } else {
                            // With no background bitmap the rectangle is drawn at alpha 0, and
                            // alpha goes back to 255 so later draws that share this paint stay
                            // opaque.
                            paint.setAlpha(0);
                            if (isSkipFirstGroupPosition) {
                                rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)), paint);
                                isSkipFirstGroupPosition = false;
                            } else {
                                rootCanvas.drawRect(new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                            }
                            paint.setAlpha(255);
                        }
                        // Setting maked before recursing makes a later re-entry from the handler
                        // take the iterate-children branch instead of loading the background
                        // again.
                        model.setMaked(true);
                        // With no children left, re-entering takes the maked branch, which reports
                        // the group as finished.
                        if (model.getMakeIndex() < model.getGroup_children().size()) {
                            Model _model = model.getGroup_children().get(model.getMakeIndex());
                            LogUtils.e("_model.getType() = " + _model.getType());
                            _model.setModel(model);
                            make(_model, null, mProgress);
                        } else {
                            make(model, null, mProgress);
                        }
                    }
                });
            }
        } else if (model.getType().equals("image")) {
            // inJustDecodeBounds reads only the image dimensions, which are used to size the Glide
            // target at ratio scale.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(model.getImage_src(), options);
            int outWidth, outHeight;
            // For an image that UIUtil reports as rotated, width and height are swapped so the
            // target matches the bitmap's orientation after decoding.
            if (UIUtil.isRotate(model.getImage_src())) {
                outWidth = (int) (options.outHeight * ratio);
                outHeight = (int) (options.outWidth * ratio);
            } else {
                outWidth = (int) (options.outWidth * ratio);
                outHeight = (int) (options.outHeight * ratio);
            }
            SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
                @Override
                public void onResourceReady(final Bitmap imageBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());
                    // A separate layer covering the node's scaled rectangle lets a mask apply to
                    // this image alone; sc is kept so restoreToCount can composite the layer
                    // later.
                    int sc = rootCanvas.saveLayer((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio), null, Canvas.ALL_SAVE_FLAG);
                    Matrix matrix_orign = new Matrix();
                    String affine = model.getImage_affine();
                    LogUtils.e("原始affine = " + affine);
                    // The affine string holds nine matrix values; only the translation entries
                    // (indices 2 and 5) are changed, first divided by ratioW/ratioH and, after the
                    // node offset is added, multiplied by ratio. Example: tx 200, ratioW 2, px 50:
                    // 100, then 150, then 15 pixels.
                    matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
                    float[] values = new float[9];
                    matrix_orign.getValues(values);
                    values[2] *= ((float) (1.0 / model.getRatioW()));
                    values[5] *= ((float) (1.0 / model.getRatioH()));
                    matrix_orign.setValues(values);
                    LogUtils.e("改变后affine = " + matrix_orign.toShortString());
                    matrix_orign.postTranslate(px, py);
                    matrix_orign.getValues(values);
                    // Scale entries are left unchanged because Glide already delivered the bitmap
                    // at ratio size; only the position needs scaling.
                    values[2] *= ratio;
                    values[5] *= ratio;
                    matrix_orign.setValues(values);
                    rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);

                    // The mask file is fetched through RequestUtil, then loaded at the node's
                    // scaled size.
                    if (!TextUtils.isEmpty(model.getImage_mask())) {
                        RequestUtil ru = new RequestUtil();
                        ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {
                                try {
                                    SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int) (Integer.parseInt(model.getWidth()) * ratio), (int) (Integer.parseInt(model.getHeight()) * ratio)) {
                                        @Override
                                        public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            // DST_IN keeps the layer's pixels only where the mask
                                            // is opaque; the xfermode is cleared right after so
                                            // later draws with the shared paint composite
                                            // normally.
                                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                            rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
                                            paint.setXfermode(null);
                                            // Restoring to sc merges the masked layer onto the
                                            // canvas; this must come before the completion message
                                            // so the next node draws on the base canvas.
                                            rootCanvas.restoreToCount(sc);
                                            Object[] objs = new Object[2];
                                            objs[0] = model;
                                            Message msg = handler.obtainMessage();
                                            msg.what = 0;
                                            msg.obj = objs;
                                            handler.sendMessage(msg);
                                        }
                                    };
                                    // The mask target is tracked so the handler clears it with the
                                    // image target once this node's message arrives.
                                    Glide.with(context).load(file.getAbsolutePath()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_mask);
                                    targets.add(target_mask);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
                    } else {
                        // Without a mask the layer is merged unchanged and the node is reported
                        // done right away.
                        rootCanvas.restoreToCount(sc);
                        Object[] objs = new Object[2];
                        objs[0] = model;
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                }
            };
            Glide.with(context).load("file://" + model.getImage_src()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_image);
            targets.add(target_image);
        } else if (model.getType().equals("text")) {
            LogUtils.e("make text");
            // An empty text still posts its completion message below, so the parent's walk over
            // its children never stops here.
            if (!TextUtils.isEmpty(model.getText_text())) {
                Paint paintText = new Paint();
                paintText.setStyle(Paint.Style.FILL);
                // Text size is scaled like every coordinate; the grey color, normal typeface and
                // centre alignment are fixed.
                paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
                paintText.setColor(Color.parseColor("#444444"));
                paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                paintText.setAntiAlias(true);
                paintText.setTextAlign(Paint.Align.CENTER);
                RectF targetRect = new RectF(ratio * px, ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);
                Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
                // Centres the text vertically. Example: rect top 10, bottom 30, metrics top -8,
                // bottom 2 gives baseline (40-2+8)/2 = 23, so the glyphs span 15 to 25, centred on
                // 20.
                float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
            }
            Object[] objs = new Object[2];
            objs[0] = model;
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = objs;
            handler.sendMessage(msg);
        } else if (model.getType().equals("picture")) {
            // A picture with no source is reported done straight away in the else branch.
            if (!TextUtils.isEmpty(model.getPicture_src())) {
                Paint paintText = new Paint();
                paintText.setFilterBitmap(false);
                paintText.setStyle(Paint.Style.FILL);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                final RequestUtil ru = new RequestUtil();
                ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                    @Override
                    public void onDone(File file) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inScaled = false;
                        options.inJustDecodeBounds = true;
                        // The file's real dimensions become the Glide target size, so the bitmap
                        // loads at full size and drawBitmap scales it into the node's scaled
                        // rectangle.
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        Glide.with(context).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                            @Override
                            public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The canvas may be null if the render was paused or released
                                // while loading; the node is still reported done.
                                if (bitmap != null && rootCanvas != null) {
                                    rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
                                }
                                Object[] objs = new Object[2];
                                objs[0] = model;
                                Message msg = handler.obtainMessage();
                                msg.what = 0;
                                msg.obj = objs;
                                handler.sendMessage(msg);
                            }
                        });
                    }
                }, null);
            } else {
                Object[] objs = new Object[2];
                objs[0] = model;
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = objs;
                handler.sendMessage(msg);
            }
        } else if (model.getType().equals("editor")) {
            LogUtils.d("RenderUtil -> make editor  : " + model.getEditor_src());
            // Editor output is a local file path, so it is loaded directly without RequestUtil.
            if (!TextUtils.isEmpty(model.getEditor_src())) {
                Paint paintText = new Paint();
                paintText.setFilterBitmap(false);
                paintText.setStyle(Paint.Style.FILL);
                File file = new File(model.getEditor_src());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                Glide.with(context).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (bitmap != null && rootCanvas != null) {
                            rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px * ratio), (int) (py * ratio), (int) ((px + Integer.parseInt(model.getWidth())) * ratio), (int) ((py + Integer.parseInt(model.getHeight())) * ratio)), null);
                        }
                        // Each drawn editor node reports 1 to the progress callback; other node
                        // types do not report progress.
                        if (mProgress != null)
                            mProgress.onFinsh(1);
                        Object[] objs = new Object[2];
                        objs[0] = model;
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = objs;
                        handler.sendMessage(msg);
                    }
                });
            } else {
                // An empty editor source is reported done at once so the walk over the children
                // continues.
                Object[] objs = new Object[2];
                objs[0] = model;
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = objs;
                handler.sendMessage(msg);
            }
        }
    }

    private boolean isFirst = true;
    boolean isPause = false;
    /**
     * Built without an explicit Looper, so callbacks run on the looper of the thread that
     * constructs this object; posting completion here returns each step to that thread before the
     * next make call.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // While paused every message is dropped, which halts the render because nothing else
            // advances makeIndex.
            if (!isPause) {
                switch (msg.what) {
                    case 0:
                        // The finished node's Glide loads are cleared before the next node starts,
                        // so targets only ever holds the current node's requests.
                        for (SimpleTarget<Bitmap> target : targets) {
                            if (target != null) {
                                Glide.clear(target);
                            }
                        }
                        targets.clear();
                        Object[] objs = (Object[]) msg.obj;
                        Model mo = (Model) objs[0];
                        Model f1 = mo.getModel();
                        if (f1 != null) {
                            // 父model继续生成下一个子model
                            int index = f1.getMakeIndex();
                            index++;
                            f1.setMakeIndex(index);
                            // Re-entering the parent takes its maked branch, which draws the child
                            // at the new index or reports the parent finished.
                            make(f1, null, mProgress);
                        } else {
                            try {
                                // The root has finished: the canvas is saved as a timestamp-named
                                // JPEG in a cache folder under external storage.
                                File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
                                if (!basePath.exists())
                                    basePath.mkdirs();
                                File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
                                sdFile.createNewFile();
                                LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                                LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                                LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
                                FileOutputStream fos = new FileOutputStream(sdFile);
                                // JPEG has no alpha, so any transparent areas of the canvas are
                                // flattened in the saved file.
                                rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                                fos.flush();
                                fos.close();
                                // Clearing the canvas and recycling the bitmap lets the next make
                                // call begin a fresh render on this same object.
                                rootCanvas = null;
                                rootBitmap.recycle();
                                for (SimpleTarget<Bitmap> target : targets) {
                                    if (target != null) {
                                        Glide.clear(target);
                                    }
                                }
                                targets.clear();

                                LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
                                isSkipFirstGroupPosition = true;
                                // The listener gets the saved file only on success; a failure
                                // below resets the state but does not call it.
                                if (odl != null) {
                                    odl.onDone(sdFile);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On an I/O or other failure the partial render is discarded and
                                // the first-group flag reset, so a later make starts cleanly.
                                rootCanvas = null;
                                if (rootBitmap != null)
                                    rootBitmap.recycle();
                                isSkipFirstGroupPosition = true;
                            }
                        }
                        break;
                }

            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });


    /**
     * Queries ActivityManager for currently available system memory and formats the byte count as
     * a readable size string.
     */
    private String getAvailMemory() {
        // 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(context, mi.availMem);
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * Takes effect only at the next make call or handler message; loads already running still draw
     * when they finish.
     */
    public void setPause(boolean pause) {
        isPause = pause;
    }

    /**
     * Stops the current render: drops the canvas, recycles the bitmap, requests a garbage
     * collection and cancels all tracked Glide loads.
     */
    public void release() {
        rootCanvas = null;
        if (rootBitmap != null) {
            rootBitmap.recycle();
            System.gc();
        }

        for (SimpleTarget<Bitmap> target : targets) {
            if (target != null) {
                Glide.clear(target);
            }
        }
        targets.clear();
    }

}
