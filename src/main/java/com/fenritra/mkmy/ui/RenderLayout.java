/*
 * Hosts a page of editable items as absolutely positioned children, and handles drag-to-swap and
 * tap gestures on its photo slots. addView(BaseItemAttrs) builds a child view for the attrs' type
 * and tags the child with those attrs. onLayout, the hit tests and the touch code all read
 * position and size back from that tag, so each child is expected to carry a BaseItemAttrs tag. A
 * touch that starts on a focused image and leaves it shows a 30% preview under the finger;
 * releasing it over another image swaps the two bitmaps, while a short still tap asks the hosting
 * screen to show its buttons. save() rebuilds the model's child list from the children, and
 * saveLayout2 renders the image items into JPEG files on a worker thread.
 */
package com.fenritra.mkmy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.fenritra.mkmy.items.BorderItem;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.items.PictureItem;
import com.fenritra.mkmy.items.ShadowCopyItem;
import com.fenritra.mkmy.items.TextItem;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.EditorItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.deskcalendar.MakeDeskCalendar;
import com.fenritra.mkmy.view.lightalbum.MakeLightAlbum;
import com.fenritra.mkmy.view.lomocard.MakeLomoCard;
import com.fenritra.mkmy.view.magazine.MakeMagazine;
import com.fenritra.mkmy.view.magnetalbum.MakeMagnetAlbum;
import com.fenritra.mkmy.view.mug.MakeMug;
import com.fenritra.mkmy.view.photobook.MakePhotoBook;
import com.fenritra.mkmy.view.photowall.MakePhotoWall;
import com.fenritra.mkmy.view.rahmen.MakePhotoFrameMore;
import com.fenritra.mkmy.view.rahmen.MakeRahmen;
import com.fenritra.mkmy.view.rahmen.PhotoFramePreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RenderLayout extends ViewGroup {

    /**
     * Page model whose group_children list save() rebuilds; setModel must supply it before save()
     * is called.
     */
    Model model;

    /**
     * Highlight frame over a candidate drop target, or null; showBorder replaces it and hideBorder
     * removes it from the children.
     */
    BorderItem borderItem;
    /**
     * Scaled preview of the dragged image that follows the finger during a swap drag; null when no
     * preview is shown.
     */
    ShadowCopyItem shadowCopyItem;
    /**
     * Set during MOVE once the finger leaves the focused item; while true, UP treats the gesture
     * as a drop and swaps bitmaps instead of counting it as a tap.
     */
    boolean reBorder = false;
    /**
     * Cleared while a second pointer is down, restored on POINTER_UP and on UP.
     */
    boolean isCheck = true;
    /**
     * Only ever reset to false, on UP, in this class.
     */
    public boolean isD = false;

    /**
     * Position of the ACTION_DOWN, used to measure how far the finger has travelled.
     */
    private PointF start = new PointF();
    /**
     * Time of the last DOWN that landed on an image; it keeps its previous value when a DOWN hits
     * no image, and UP compares against it for the 500 ms tap limit.
     */
    private long downTime;
    /**
     * Set by the delayed message 0 when a press lasts 1000 ms without being cancelled.
     */
    private boolean isLongPressed = false;
    /**
     * Set when the finger strays more than 10 px while the long-press message is still pending.
     */
    private boolean isMoved = false;
    /**
     * When false, onInterceptTouchEvent skips all gesture handling but still returns false.
     */
    private boolean touchable = true;

    public RenderLayout(Context context) {
        super(context);
        init();
    }

    public RenderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

    }

    /**
     * Creates the child view matching the attrs' type (image, text, picture or editor), tags it
     * with the same attrs object and adds it with a size truncated from the attrs' width and
     * height; any other type adds nothing. Position is not set here: onLayout later reads px and
     * py from the tag.
     */
    public void addView(BaseItemAttrs itemAttrs) {
        if (itemAttrs.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
            LogUtils.e("ITEMTYPE_IMAGE");
            ImageItemAttrs imageItemAttrs = (ImageItemAttrs) itemAttrs;
            ImageItem imageItem = new ImageItem(getContext(), imageItemAttrs);
            imageItem.setTag(imageItemAttrs);
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) imageItemAttrs.getWidth(),
                    (int) imageItemAttrs.getHeight());
            addView(imageItem, vlp);
        } else if (itemAttrs.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
            LogUtils.e("TYPE_TEXT");
            TextItemAttrs textItemAttrs = (TextItemAttrs) itemAttrs;
            TextItem imageItem = new TextItem(getContext(), textItemAttrs);
            imageItem.setTag(textItemAttrs);
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) textItemAttrs.getWidth(),
                    (int) textItemAttrs.getHeight());
            addView(imageItem, vlp);
        } else if (itemAttrs.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
            LogUtils.e("TYPE_PICTURE");
            PictureItemAttrs pictureItemAttrs = (PictureItemAttrs) itemAttrs;
            PictureItem pictureItem = new PictureItem(getContext(), pictureItemAttrs);
            pictureItem.setTag(pictureItemAttrs);
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) pictureItemAttrs.getWidth(),
                    (int) pictureItemAttrs.getHeight());
            addView(pictureItem, vlp);
        } else if (itemAttrs.getType().equals(BaseItemAttrs.TYPE_EDITOR)) {
            LogUtils.e("TYPE_EDITOR");
            EditorItemAttrs childrenAttrs = (EditorItemAttrs) itemAttrs;
            EditorItem editorItem = new EditorItem(getContext(), childrenAttrs);
            editorItem.setTag(childrenAttrs);
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) childrenAttrs.getWidth(),
                    (int) childrenAttrs.getHeight());
            addView(editorItem, vlp);
        }
    }

    /**
     * Places each tagged child at (px, py) with the tagged width and height, truncating each value
     * separately, so px 10.7 with width 50.6 gives left 10 and right 60. Untagged children are
     * left where they are. Children are never measured here, so their size comes only from this
     * call.
     */
    @Override
    protected void onLayout(boolean arg0, int l, int t, int r, int b) {
        LogUtils.e("RenderLayout onLayout, w = " + getWidth() + ",h = " + getHeight() + ", count = " + getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            Object object = view.getTag();
            if (object == null) {
                continue;
            }
            BaseItemAttrs itemAttrs = (BaseItemAttrs) object;
            LogUtils.e("itemAttrs.getPx() = " + itemAttrs.getPx() + ",itemAttrs.getPy() = " + itemAttrs.getPy());
            view.layout((int) itemAttrs.getPx(), (int) itemAttrs.getPy(),
                    (int) itemAttrs.getPx() + (int) itemAttrs.getWidth(),
                    (int) itemAttrs.getPy() + (int) itemAttrs.getHeight());
        }
    }

    /**
     * Counts direct children that are ImageItem instances; children of other classes are not
     * counted.
     */
    public int getImageItemCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ImageItem) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the default View measurement for this layout only; children are not measured, since
     * onLayout sizes them from their tags.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtils.e("RenderLayout onMeasure = " + getMeasuredWidth() + ", " + getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Writes the view's drawing cache as JPEG at quality 0, the lowest setting, to test.jpg in the
     * external storage root. It runs on the calling thread and only when external storage is
     * mounted, and depends on getDrawingCache returning a bitmap of the current content.
     */
    public void saveLayout() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard目录
                File sdFile = new File(sdCardDir, "test.jpg");
                sdFile.createNewFile();
                LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
                FileOutputStream fos = new FileOutputStream(sdFile);
                Bitmap bm = this.getDrawingCache();
                LogUtils.e("bm.getWidth() = " + bm.getWidth());
                LogUtils.e("bm.getHeight() = " + bm.getHeight());
                bm.compress(Bitmap.CompressFormat.JPEG, 0, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the page at its original size on a new thread. It draws bg.png from assets first,
     * then each ImageItem in child order, and writes test.jpg at quality 100 before compressBitmap
     * derives test2.jpg from it. Only ImageItem children are drawn, so other item kinds are absent
     * from the output. Nothing happens when external storage is not mounted.
     */
    public void saveLayout2() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard目录
                        File sdFile = new File(sdCardDir, "test.jpg");
                        sdFile.createNewFile();
                        LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
                        LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
                        LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
                        FileOutputStream fos = new FileOutputStream(sdFile);
                        // This layout's own tag must be a GroupItemAttrs; its origin width and
                        // height set the output bitmap size, independent of the on-screen size.
                        GroupItemAttrs attrs = (GroupItemAttrs) RenderLayout.this.getTag();
                        final Bitmap bitmap = Bitmap.createBitmap((int) attrs.getWidth_origin(), (int) attrs.getHeight_origin(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        InputStream is_bg = RenderLayout.this.getResources().getAssets().open("bg.png");
                        Bitmap bitmap_bg = BitmapFactory.decodeStream(is_bg);
                        is_bg.close();
                        // The background is drawn unscaled at the top-left corner, whatever its
                        // size relative to the page bitmap.
                        canvas.drawBitmap(bitmap_bg, 0, 0, null);
                        for (int i = 0; i < RenderLayout.this.getChildCount(); i++) {
                            View v = RenderLayout.this.getChildAt(i);
                            if (v instanceof ImageItem) {
                                Paint paint = new Paint();
                                paint.setFilterBitmap(false);
                                paint.setStyle(Paint.Style.FILL);
                                ImageItem srcV = (ImageItem) v;
                                Matrix matrix_Image = srcV.getMatrixForImage();
                                float[] mvalues = new float[9];
                                matrix_Image.getValues(mvalues);
                                LogUtils.e("mvalues = " + matrix_Image.toString());
                                // The item's image matrix is applied first and then shifted by the
                                // item's origin position, placing the image in page coordinates;
                                // with an origin position of (120, 80), a point the image matrix
                                // maps to (0, 0) ends at (120, 80).
                                Matrix matrix = new Matrix();
                                matrix.postConcat(matrix_Image);
                                BaseItemAttrs srcAttrs = (BaseItemAttrs) srcV.getTag();
                                LogUtils.e("matrix = " + matrix + ",srcAttrs = " + srcAttrs.getRatioH() + "," + srcAttrs.getRatioW());
                                matrix.postTranslate((int) srcAttrs.getPx_origin(), (int) srcAttrs.getPy_origin());

                                Bitmap b = srcV.getImageBitmap();
                                LogUtils.e("读取b = " + b.getWidth() + "," + b.getHeight());
                                // An offscreen layer bounded to the item's origin rectangle lets
                                // the DST_IN mask act only on this item's pixels; without it, the
                                // mask would also cut into the background and earlier items.
                                int sc = canvas.saveLayer((int) srcAttrs.getPx_origin(), (int) srcAttrs.getPy_origin(),
                                        (int) srcAttrs.getPx_origin() + (int) srcAttrs.getWidth_origin(),
                                        (int) srcAttrs.getPy_origin() + (int) srcAttrs.getHeight_origin(),
                                        null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG
                                                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                                                | Canvas.CLIP_SAVE_FLAG);
                                canvas.drawBitmap(b, matrix, paint);
                                // DST_IN keeps the image's pixels only where the mask, stretched
                                // to the item's rectangle, has alpha, shaping the photo to its
                                // slot.
                                if (srcV.getMaskBitmap() != null) {
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                    canvas.drawBitmap(srcV.getMaskBitmap(), null,
                                            new RectF((int) srcAttrs.getPx_origin(), (int) srcAttrs.getPy_origin(),
                                                    (int) srcAttrs.getPx_origin() + (int) srcAttrs.getWidth_origin(),
                                                    (int) srcAttrs.getPy_origin() + (int) srcAttrs.getHeight_origin()), paint);
                                    paint.setXfermode(null);
                                }
                                // Restoring the layer composites the masked item onto the page
                                // bitmap.
                                canvas.restoreToCount(sc);
                            }
                        }
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        // The page bitmap is recycled before compressBitmap decodes the file
                        // again, so the two full-size bitmaps are not held together.
                        bitmap.recycle();
                        compressBitmap(sdFile);
                        // The handler has cases only for 0 and 1, so message 2 reaches the
                        // callback without any action.
                        handler.sendEmptyMessage(2);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns the smaller of the integer height and width ratios between the decoded bounds in
     * options and the requested size, or 1 when neither side exceeds the request. For a 4000x3000
     * source and a 1000x1000 request, heightRatio is 3 and widthRatio is 4, so 3 is returned. When
     * only one side exceeds the request, the other ratio is 0: a 500x3000 source gives widthRatio
     * 0 and returns 0. reqWidth and reqHeight are divisors once a side exceeds them, so they must
     * be non-zero.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                     int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = height / reqHeight;
            final int widthRatio = width / reqWidth;
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        LogUtils.e("inSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Decodes the whole file at full size, scales it to 80% of each side with ThumbnailUtils, and
     * writes the result as JPEG at quality 70 to test2.jpg in the external storage root; a
     * 2000x1500 input becomes 1600x1200. Target and source share an aspect ratio, so the thumbnail
     * step scales and trims at most a rounding sliver. File write failures propagate to the caller
     * as IOException.
     */
    public void compressBitmap(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        Bitmap bitmap_temp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(bitmap_temp, (int) (bitmap_temp.getWidth() * 0.8), (int) (bitmap_temp.getHeight() * 0.8));
        bitmap_temp.recycle();
        File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard目录
        File sdFile = new File(sdCardDir, "test2.jpg");
        LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
        sdFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(sdFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        fos.flush();
        fos.close();
        bitmap.recycle();
    }

    /**
     * Bound to the looper of the thread that constructs the view. Message 0 is the delayed
     * long-press signal posted on DOWN; message 1 only logs a tap. Returning false also passes
     * each message to the Handler's own handleMessage, which is not overridden here.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    isLongPressed = true;
                    LogUtils.e("长按");
                    break;
                case 1:
                    LogUtils.e("点击");
                    break;
            }
            return false;
        }
    });

    /**
     * Runs the gesture state machine here rather than in onTouchEvent and always returns false, so
     * children still receive every event. MOVE and UP arrive here only while a child has taken the
     * gesture's DOWN, because neither this method nor onTouchEvent claims the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtils.e("RenderLayout onInterceptTouchEvent");
        if (touchable) {
            // Masking off the pointer index bits lets POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    LogUtils.e("RenderLayout ACTION_DOWN");
                    start.x = ev.getX();
                    start.y = ev.getY();
                    // A long-press message is scheduled for 1000 ms only when the DOWN lands
                    // inside an image item; MOVE cancels it after more than 10 px of travel, and
                    // UP cancels it otherwise.
                    View view = checkFocusView(start.x, start.y);
                    if (view != null) {
                        downTime = System.currentTimeMillis();
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = view;
                        handler.sendMessageDelayed(msg, 1000);
                    }
                    // Each new touch first clears the drop highlight. If the hosting screen is one
                    // of the listed classes, it is asked to hide its buttons; other contexts get
                    // no call.
                    hideBorder();
                    if (getContext() instanceof MakePhotoBook) {
                        ((MakePhotoBook) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeDeskCalendar) {
                        ((MakeDeskCalendar) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeRahmen) {
                        ((MakeRahmen) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeMagazine) {
                        ((MakeMagazine) getContext()).hideButtons();
                    } else if (getContext() instanceof MakePhotoWall) {
                        ((MakePhotoWall) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeMagnetAlbum) {
                        ((MakeMagnetAlbum) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeMug) {
                        ((MakeMug) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeLomoCard) {
                        ((MakeLomoCard) getContext()).hideButtons();
                    } else if (getContext() instanceof MakeLightAlbum) {
                        ((MakeLightAlbum) getContext()).hideButtons();
                    } else if (getContext() instanceof PhotoFramePreview) {
                        ((PhotoFramePreview) getContext()).hideButtons();
                    } else if (getContext() instanceof MakePhotoFrameMore) {
                        ((MakePhotoFrameMore) getContext()).hideButtons();
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    LogUtils.e("RenderLayout ACTION_UP");
                    // Finds the first ImageItem child whose attrs are focused. srcV ends null when
                    // none is, because it is reset after each unfocused image, while srcAttrs is
                    // then left holding the last image's attrs.
                    ImageItem srcV = null;
                    ImageItemAttrs srcAttrs = null;
                    boolean isHide = true;
                    for (int i = 0; i < getChildCount(); i++) {
                        View v = getChildAt(i);
                        if (v instanceof ImageItem) {
                            srcV = (ImageItem) v;
                            srcAttrs = (ImageItemAttrs) srcV.getTag();
                            if (srcAttrs.isFocus()) {
                                break;
                            }
                            srcV = null;
                        }
                    }
                    // On a drop, the image under the finger takes the dragged bitmap and image
                    // name and gives its own back; dropping on the focused item itself or off
                    // every image leaves both unchanged.
                    if (reBorder) {
                        ImageItem dstV = (ImageItem) checkFocusView(ev.getX(), ev.getY());
                        if (dstV != null) {
                            ImageItemAttrs itemAttrs = (ImageItemAttrs) dstV.getTag();
                            if (!itemAttrs.isFocus() && srcV != null) {
                                Bitmap srcB = srcV.getImageBitmap();
                                Bitmap dstB = dstV.getImageBitmap();

                                String temp = srcAttrs.getImageName();
                                srcV.changeImageBitmap(dstB, itemAttrs.getImageName());
                                dstV.changeImageBitmap(srcB, temp);
                            }
                        }
                        if (handler.hasMessages(0)) {
                            handler.removeMessages(0);
                        }
                    }
                    // The dragged item loses focus, and its bitmap, hidden while the preview
                    // followed the finger, is shown again; this runs for taps as well as drops.
                    if (srcV != null) {
                        srcAttrs.setFocus(false);
                        srcV.setTag(srcAttrs);
                        srcV.showImageBitmap();
                    }
                    long newTime = System.currentTimeMillis();
                    // A tap needs no drop, less than 500 ms since DOWN, no travel over 10 px and
                    // no long press; anything else hides the buttons. A 300 ms touch with no
                    // travel counts as a tap, while a 600 ms one does not.
                    if (reBorder || newTime - downTime >= 500 || isMoved || isLongPressed) {
                        handler.removeMessages(0);
                        isHide = true;
                    } else {
                        if (handler.hasMessages(0)) {
                            handler.removeMessages(0);
                        }
                        Message msg1 = handler.obtainMessage();
                        msg1.what = 1;
                        msg1.obj = srcV;
                        // The tap is posted to the handler, whose callback only logs it.
                        handler.sendMessage(msg1);
                        isHide = false;
                        // Buttons are shown only when a focused image existed; a tap with no
                        // focused image neither shows nor hides them, since isHide is already
                        // false.
                        if (srcV != null) {
                            if (getContext() instanceof MakePhotoBook) {
                                ((MakePhotoBook) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeDeskCalendar) {
                                ((MakeDeskCalendar) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeRahmen) {
                                ((MakeRahmen) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeMagazine) {
                                ((MakeMagazine) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakePhotoWall) {
                                ((MakePhotoWall) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeMagnetAlbum) {
                                ((MakeMagnetAlbum) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeMug) {
                                ((MakeMug) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeLomoCard) {
                                ((MakeLomoCard) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakeLightAlbum) {
                                ((MakeLightAlbum) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof PhotoFramePreview) {
                                ((PhotoFramePreview) getContext()).showButtons(srcV, this, false);
                            } else if (getContext() instanceof MakePhotoFrameMore) {
                                ((MakePhotoFrameMore) getContext()).showButtons(srcV, this, false);
                            }
                        }
                    }
                    if (isHide) {
                        hideBorder();
                        if (getContext() instanceof MakePhotoBook) {
                            ((MakePhotoBook) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeDeskCalendar) {
                            ((MakeDeskCalendar) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeRahmen) {
                            ((MakeRahmen) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeMagazine) {
                            ((MakeMagazine) getContext()).hideButtons();
                        } else if (getContext() instanceof MakePhotoWall) {
                            ((MakePhotoWall) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeMagnetAlbum) {
                            ((MakeMagnetAlbum) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeMug) {
                            ((MakeMug) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeLomoCard) {
                            ((MakeLomoCard) getContext()).hideButtons();
                        } else if (getContext() instanceof MakeLightAlbum) {
                            ((MakeLightAlbum) getContext()).hideButtons();
                        } else if (getContext() instanceof PhotoFramePreview) {
                            ((PhotoFramePreview) getContext()).hideButtons();
                        } else if (getContext() instanceof MakePhotoFrameMore) {
                            ((MakePhotoFrameMore) getContext()).hideButtons();
                        }
                    }
                    // Every UP resets the per-gesture state so the next DOWN starts clean, and
                    // removes the drag preview.
                    isMoved = false;
                    isLongPressed = false;
                    isD = false;
                    reBorder = false;
                    isCheck = true;
                    hideShadowCopy();
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    LogUtils.e("RenderLayout ACTION_MOVE");
                    float moveX = ev.getX();
                    float moveY = ev.getY();
                    float dx = moveX - start.x;
                    float dy = moveY - start.y;
                    // Travel of more than 10 px on either axis before the long press fires cancels
                    // it and marks the gesture as moved; once the long press has fired, further
                    // travel does not set isMoved.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        if (handler.hasMessages(0)) {
                            isMoved = true;
                            handler.removeMessages(0);
                        }
                    }
                    // With one pointer, leaving the focused item's bounds starts a drag.
                    // checkIsInFocus returns false when no child is focused, so any MOVE without a
                    // focused item also sets reBorder.
                    if (isCheck) {
                        boolean isIn = checkIsInFocus(moveX, moveY);
                        if (!isIn) {
                            reBorder = true;
                        }
                    }

                    // Once dragging, the focused image's bitmap follows the finger as a 30%
                    // preview and the image itself is hidden; the focused item is looked up again
                    // on every MOVE.
                    if (reBorder) {
                        ImageItem srcV = null;
                        for (int i = 0; i < getChildCount(); i++) {
                            View v = getChildAt(i);
                            if (v instanceof ImageItem) {
                                srcV = (ImageItem) v;
                                BaseItemAttrs attrs = (BaseItemAttrs) srcV.getTag();
                                if (attrs.isFocus()) {
                                    break;
                                }
                                srcV = null;
                            }
                        }
                        if (srcV != null) {
                            Bitmap bitmap = srcV.getImageBitmap();
                            showShadowCopy(bitmap, moveX, moveY);
                            srcV.hideImageBitmap();
                        }
                        // The highlight moves to the image under the finger only when a border
                        // already exists for an item with a different id and the target id is
                        // non-empty; with no border shown, none is added here.
                        View view1 = checkFocusView(moveX, moveY);
                        if (view1 != null && view1 instanceof ImageItem) {
                            BaseItemAttrs imageItemAttrs1 = (BaseItemAttrs) view1.getTag();
                            if (!TextUtils.isEmpty(imageItemAttrs1.getId()) && (borderItem != null
                                    && !((BaseItemAttrs) borderItem.getTag()).getId().equals(imageItemAttrs1.getId()))) {
                                showBorder(imageItemAttrs1, false);
                            }
                        }
                    }
                    break;
                // A second finger disables the leave check, so a pinch on the focused item is not
                // read as a drag.
                case MotionEvent.ACTION_POINTER_DOWN:
                    isCheck = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    isCheck = true;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Places a preview sized to 30% of the bitmap and centred on (x, y); it is created and added
     * on the first call and only moved afterwards. A 400x300 bitmap gives 120x90, so at (200, 150)
     * the preview spans (140, 105) to (260, 195). Later calls update the tag as well as calling
     * layout() directly, so a later onLayout pass keeps the same place. The preview's bitmap is
     * the one passed at creation.
     */
    public void showShadowCopy(Bitmap bitmap, float x, float y) {
        int width = (int) (bitmap.getWidth() * 0.3);
        int height = (int) (bitmap.getHeight() * 0.3);
        if (shadowCopyItem == null) {
            shadowCopyItem = new ShadowCopyItem(getContext(), bitmap);
            BaseItemAttrs baseItemAttrs = new BaseItemAttrs();
            // TYPE_NULL keeps checkFocusView from treating the preview as a drop target.
            baseItemAttrs.setType(BaseItemAttrs.TYPE_NULL);
            baseItemAttrs.setPx(x - width / 2);
            baseItemAttrs.setPy(y - height / 2);
            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(height);
            shadowCopyItem.setTag(baseItemAttrs);
            ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(width,
                    height);
            addView(shadowCopyItem, vlp);
        } else {
            BaseItemAttrs baseItemAttrs = (BaseItemAttrs) shadowCopyItem.getTag();
            baseItemAttrs.setPx(x - width / 2);
            baseItemAttrs.setPy(y - height / 2);
            shadowCopyItem.setTag(baseItemAttrs);
            shadowCopyItem.layout((int) x - width / 2, (int) y - height / 2, (int) x - width / 2 + width, (int) y - height / 2 + height);
        }
    }

    /**
     * Detaches the preview and clears the field, so the next drag creates a fresh one.
     */
    public void hideShadowCopy() {
        if (shadowCopyItem != null) {
            removeView(shadowCopyItem);
            shadowCopyItem = null;
        }
    }

    /**
     * Called when no child handled the event; on UP it resets the same gesture state as the
     * intercept path and clears the highlight and preview. Returning false means this view never
     * claims a gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.e("RenderLayout onTouchEvent");
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                isMoved = false;
                isLongPressed = false;
                isD = false;
                reBorder = false;
                isCheck = true;
                hideBorder();
                hideShadowCopy();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns whether (x, y) lies inside the first child whose attrs are focused, edges included,
     * and returns false when no child is focused. Each child's tag is read as BaseItemAttrs,
     * overlays included, so every child needs one.
     */
    public boolean checkIsInFocus(float x, float y) {
        boolean isIn = false;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            BaseItemAttrs imageItemAttrs = (BaseItemAttrs) view.getTag();
            if (imageItemAttrs.isFocus()) {
                if (x < imageItemAttrs.getPx() || x > imageItemAttrs.getPx()
                        + imageItemAttrs.getWidth() || y < imageItemAttrs.getPy()
                        || y > imageItemAttrs.getPy() + imageItemAttrs.getHeight()) {
                    isIn = false;
                } else {
                    isIn = true;
                }
                break;
            }
        }
        return isIn;
    }

    /**
     * Returns the first child, in child order, whose tag is TYPE_IMAGE and whose bounds contain
     * (x, y) inclusively, or null. Border and preview overlays are skipped because their tags are
     * TYPE_NULL. Where image items overlap, the earlier child wins even though the later one is
     * drawn on top.
     */
    public View checkFocusView(float x, float y) {
        View view = null;
        for (int i = 0; i < getChildCount(); i++) {
            view = getChildAt(i);
            BaseItemAttrs imageItemAttrs = (BaseItemAttrs) view.getTag();
            if (imageItemAttrs.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
                if (x < imageItemAttrs.getPx() || x > imageItemAttrs.getPx()
                        + imageItemAttrs.getWidth() || y < imageItemAttrs.getPy()
                        || y > imageItemAttrs.getPy() + imageItemAttrs.getHeight()) {
                    view = null;
                } else {
                    break;
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    /**
     * Replaces any existing highlight with a BorderItem sized to srcAttrs and placed at its px and
     * py. Its tag is built from srcAttrs but retyped TYPE_NULL, so hit tests ignore it while the
     * MOVE handler still reads its id. layout() is called right after addView so the frame appears
     * at once rather than after the next layout pass.
     */
    public void showBorder(BaseItemAttrs srcAttrs, boolean isBlink) {
        hideBorder();
        borderItem = new BorderItem(getContext(), 0, 0, (int) srcAttrs.getWidth(), (int) srcAttrs.getHeight(), isBlink);
        BaseItemAttrs baseItemAttrs = new BaseItemAttrs(srcAttrs);
        baseItemAttrs.setType(BaseItemAttrs.TYPE_NULL);
        borderItem.setTag(baseItemAttrs);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) srcAttrs.getWidth(),
                (int) srcAttrs.getHeight());
        addView(borderItem, vlp);
        borderItem.layout((int) srcAttrs.getPx(), (int) srcAttrs.getPy(),
                (int) srcAttrs.getPx() + (int) srcAttrs.getWidth(),
                (int) srcAttrs.getPy() + (int) srcAttrs.getHeight());
    }

    /**
     * Does nothing when no border is shown.
     */
    public void hideBorder() {
        if (borderItem != null) {
            removeView(borderItem);
            borderItem = null;
            LogUtils.e("删除Border");
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Calls clean() on each image, picture and editor child, and recurses into nested RenderLayout
     * children; children of other classes are not called.
     */
    public void clean() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) view;
                imageItem.clean();
            } else if (view instanceof RenderLayout) {
                RenderLayout renderLayout = (RenderLayout) view;
                renderLayout.clean();
            } else if (view instanceof PictureItem) {
                PictureItem pictureItem = (PictureItem) view;
                pictureItem.clean();
            } else if (view instanceof EditorItem) {
                EditorItem editorItem = (EditorItem) view;
                editorItem.clean();
            }
        }
    }

    /**
     * Clears the list returned by getGroup_children and refills it in child order with the save()
     * result of each image, nested layout, text or picture child, skipping null results and
     * children of other classes. The return value is the field model, because the loop's local
     * model is out of scope there; a nested RenderLayout contributes its own model.
     */
    public Model save() {
        List<Model> models = model.getGroup_children();
        models.clear();
        for (int i = 0; i < getChildCount(); i++) {
            Model model = null;
            View view = getChildAt(i);
            if (view instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) view;
                model = imageItem.save();
                LogUtils.e("imageitem model = " + JSON.toJSONString(model));
            } else if (view instanceof RenderLayout) {
                RenderLayout renderLayout = (RenderLayout) view;
                model = renderLayout.save();
            } else if (view instanceof TextItem) {
                TextItem textItem = (TextItem) view;
                model = textItem.save();
            } else if (view instanceof PictureItem) {
                PictureItem pictureItem = (PictureItem) view;
                model = pictureItem.save();
            }
            if (model != null) {
                models.add(model);
            }
        }
        return model;
    }

    public void restore() {

    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }
}
