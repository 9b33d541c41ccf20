/*
 * An ImageView that draws a user photo through its own transform matrix, optionally cut to the
 * shape of a mask bitmap, and lets the user drag it, pinch-scale it, turn it by a quarter and
 * mirror it. Built from ImageItemAttrs, it loads the photo with Glide at a size derived from the
 * file's bounds and ratios, then downloads and loads the mask, and onDraw composites both in an
 * offscreen layer. onTouchEvent moves and scales the matrix; on release it compares a hand-tracked
 * on-screen size against the view edges around the mapped photo centre, then slides the photo back
 * or restores an earlier matrix. A static map keyed by image path keeps the rotation flag and
 * scaled size across instances, and static flags record which item was touched last. save writes
 * the matrix and path back into the Model.
 */
package com.fenritra.mkmy.items;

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
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.deskcalendar.MakeDeskCalendar;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lightalbum.MakeLightAlbum;
import com.fenritra.mkmy.view.lomocard.MakeLomoCard;
import com.fenritra.mkmy.view.magazine.MakeMagazine;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.magnetalbum.MakeMagnetAlbum;
import com.fenritra.mkmy.view.mug.MakeMug;
import com.fenritra.mkmy.view.photobook.MakePhotoBook;
import com.fenritra.mkmy.view.photowall.MakePhotoWall;
import com.fenritra.mkmy.view.photowall.PhotoWallPreview;
import com.fenritra.mkmy.view.rahmen.MakePhotoFrameMore;
import com.fenritra.mkmy.view.rahmen.MakeRahmen;
import com.fenritra.mkmy.view.rahmen.PhotoFrameMorePreview;
import com.fenritra.mkmy.view.rahmen.PhotoFramePreview;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ImageItem extends ImageView{
    /**
     * DST_IN keeps destination pixels only where the source is opaque, so drawing the mask over
     * the photo trims the photo to the mask's shape.
     */
    private PorterDuffXfermode mXfermode;
    private Bitmap imageBitmap;
    private Bitmap maskBitmap;
    /**
     * Shared by every ImageItem: while true, the next ACTION_DOWN recomputes the tracked size.
     * ACTION_DOWN clears it, and cleanRecodingMap and clean set it back to true.
     */
    public static boolean mIsFirstDown = true;
    /**
     * Static store keyed by image path plus a suffix (see ROTATION_MASK and the scale keys). turn
     * writes a Boolean turn flag and Float scaled sizes here, so any ImageItem that later shows
     * the same path reuses them.
     */
    public static Map<String,Object> mRecodingMap = new HashMap<String,Object>();
    SimpleTarget<Bitmap> target_image;
    SimpleTarget<Bitmap> target_mask;
    boolean isLoadMask = true;
    /**
     * Bitmap centre mapped through matrix, refreshed on every draw; it is the pivot for turn and
     * mirror and the centre for the border-distance calculation.
     */
    float[] points = new float[2];
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float newRot = 0;
    private float d = 0f;
    private float[] lastEvent = null;
    public Paint paint;
    private Matrix matrix;
    private Matrix matrix1;
    private Matrix savedMatrix;
    RectF rectf = null;
    TouchMode currentMode = TouchMode.TOUCHMODE_NULL;
    EventMode eventMode = EventMode.EVENTMODE_NULL;
    private ImageItemAttrs attrs;
    /**
     * On-screen width and height of the photo, tracked by hand rather than read back from the
     * matrix. They are set on ACTION_DOWN, multiplied by the pinch ratio on ACTION_POINTER_UP, and
     * swapped and enlarged by turn.
     */
    private float mScaleWidth;
    private float mScaleHeight;
    private float mRecodingDownWidth;
    private float mRecodingDownHeight;
    /**
     * Scratch buffer for Matrix.getValues; index 0 is the x scale and index 4 the y scale.
     */
    float[] mvalues = new float[9];
    /**
     * Flipped by every turn; true after an odd number of quarter turns, when the tracked width
     * must be compared with the view's height and the reverse.
     */
    private boolean mTurnMark;
    /**
     * Last pinch ratio; zero means there is no pending ratio to fold into the tracked size.
     */
    private float mScale;
    private boolean mIsFirstRecoding = true;
    /**
     * Snapshot taken on the first move of a pinch and restored on release if the pinched photo no
     * longer covers the frame.
     */
    private Matrix mRecodingScaleMatrix;
    private float mRecodingScaleWidth;
    private float mRecodingScaleHeight;
    private boolean mIsFirstOnTouch = true;
    /**
     * Matrix as it was at ACTION_DOWN; it becomes the pinch snapshot when the photo already shows
     * a gap as the pinch starts.
     */
    private Matrix mRecodingDownMatirx;
    /**
     * Set by both changeImageBitmap overloads and cleared on the next ACTION_DOWN, which then
     * takes the new bitmap's own size as the tracked size.
     */
    private boolean mIsChangeBitmap;                            //点击事件是否由于换图导致
    /**
     * The key and the three names built from it follow the current image path, so remembered
     * values belong to the picture rather than to this view.
     */
    private String mRecodingMapKey;
    private String ROTATION_MASK;
    private String SCALE_WIDTH ;
    private String SCALE_HEIGHT;

    /**
     * toString of the ImageItem that last took an ACTION_DOWN; a different value on the next down
     * means the user switched to another item.
     */
    public static String mThis ;

    /**
     * Leaves matrix, paint and attrs unset; only the ImageItemAttrs constructor runs init.
     */
    public ImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageItem(Context context) {
        super(context);
    }

    public ImageItem(Context context, ImageItemAttrs attrs) {
        super(context);
        init(attrs);
    }

    /**
     * Sets up paint and matrices, restores the stored affine, then starts the asynchronous photo
     * load. The mask load is chained inside the photo callback, so the mask is requested only
     * after the photo has arrived.
     */
    private void init(final ImageItemAttrs attrs) {
        LogUtils.e("ImageItem init");
        mRecodingMapKey = attrs.getImageName();
        ROTATION_MASK = mRecodingMapKey + "rotationMark";
        SCALE_WIDTH  = mRecodingMapKey   + "scaleWidth";
        SCALE_HEIGHT = mRecodingMapKey   + "scaleHeight";
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        matrix = new Matrix();
        matrix1 = new Matrix();
        savedMatrix = new Matrix();
        paint = new Paint();
        // Later code changes only this paint's alpha (hide and show) and its xfermode (masking).
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffff0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        this.attrs=attrs;
        String affine = attrs.getAffine();
        // Restores the saved placement from the affine string stored in attrs.
        matrix.setValues(UIUtil.stringToFloat(attrs.getAffine()));

        LogUtils.e("init matrix = " + matrix.toShortString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Only outWidth and outHeight are filled in; no pixels are decoded.
        options.inJustDecodeBounds = true;        // 设为 true

        try {
            BitmapFactory.decodeFile(attrs.getImageName(), options);        // 此时返回 bm 为空
            LogUtils.e("options.outWidth = " + options.outWidth + ",options.outHeight = " + options.outHeight
                    + ", attrs.getRatioW() = " + attrs.getRatioW() + ",attrs.getRatioH() = " + attrs.getRatioH()
                    + ",a = " + (int) (options.outWidth * attrs.getRatioW()) + ",b = " + (int) (options.outHeight * attrs.getRatioH()));
            int targetWidth = 0 , targetHeight = 0 ;
            // For a file that isRotate reports as turned, the axes swap. Example: a 4000x3000 file
            // with ratioW 0.2 and ratioH 0.1 gives 800x300 unrotated, but 300x800 rotated, since
            // 3000*0.1 = 300 and 4000*0.2 = 800.
            if(UIUtil.isRotate(attrs.getImageName())){
                targetWidth = (int) (options.outHeight * attrs.getRatioH());
                targetHeight = (int) (options.outWidth * attrs.getRatioW());
            }else {
                targetWidth = (int) (options.outWidth * attrs.getRatioW());
                targetHeight = (int) (options.outHeight * attrs.getRatioH());
            }
            // Glide delivers a bitmap of this target size; with centerCrop it is scaled to fill
            // that size and the overflow cut off.
            target_image = new SimpleTarget<Bitmap>(targetWidth,targetHeight) {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    imageBitmap = bitmap;
                    LogUtils.e("\u00bc\u00d3\u00d4\u00d8imageBitmap = "+imageBitmap.getWidth()+","+imageBitmap.getHeight());
                    // Setting the centre as soon as the bitmap arrives gives turn and mirror a
                    // valid pivot even before the first draw.
                    points[0] = imageBitmap.getWidth() / 2;
                    points[1] = imageBitmap.getHeight() / 2;
                    // isLoadMask is false only after changeImageBitmap(Image), so a photo swap
                    // keeps the current mask; the else branch sets it back to true for later
                    // loads.
                    if (isLoadMask&&!TextUtils.isEmpty(attrs.getMaskName())) {        // 加载掩板
                        // Takes the work of the first editor in this fixed order whose static work
                        // is non-null; its father zip tells getFile where the mask is found.
                        Work work = null;
                        if (MakePhotoBook.work != null) {
                            work = MakePhotoBook.work;
                        } else if (MakeDeskCalendar.work != null) {
                            work = MakeDeskCalendar.work;
                        } else if (MakeRahmen.work != null) {
                            work = MakeRahmen.work;
                        } else if (MakeMagazine.work != null) {
                            work = MakeMagazine.work;
                        } else if (PhotoWallPreview.work != null) {
                            work = PhotoWallPreview.work;
                        } else if (MagnetAlbumPreview.work != null) {
                            work = MagnetAlbumPreview.work;
                        } else if (MakeMug.work != null) {
                            work = MakeMug.work;
                        } else if (MakeLomoCard.work != null) {
                            work = MakeLomoCard.work;
                        } else if (LightAlbumPreview.work != null) {
                            work = LightAlbumPreview.work;
                        }else if (PhotoFrameMorePreview.work != null) {
                            work = PhotoFrameMorePreview.work;
                        } else if (PhotoFramePreview.work != null) {
                            work = PhotoFramePreview.work;
                        }
                        RequestUtil ru = new RequestUtil();
                        // The first listener receives the fetched mask file and the second handles
                        // a failed fetch; both paths end in invalidate so the photo is drawn with
                        // or without a mask.
                        ru.getFile(false, attrs.getMaskName(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {
                                try {
                                    // Loads the mask at the item's size from attrs; onDraw
                                    // stretches it to the view bounds anyway.
                                    target_mask = new SimpleTarget<Bitmap>((int) attrs.getWidth(), (int) attrs.getHeight()) {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            maskBitmap = bitmap;
                                            ImageItem.this.invalidate();
                                        }

                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            LogUtils.e("加载蒙版失败");
                                            e.printStackTrace();
                                            ImageItem.this.invalidate();
                                        }
                                    };
                                    Glide.with(getContext()).load(file.getAbsolutePath()).asBitmap().centerCrop().into(target_mask);
                                } catch (Exception e) {
                                    LogUtils.e("加载用户图错误");
                                    e.printStackTrace();
                                    ImageItem.this.invalidate();
                                }
                            }
                        }, new RequestUtil.OnDonelistener() {
                            @Override
                            public void onDone(File file) {
                                LogUtils.e("下载文件错误");
                                ImageItem.this.invalidate();
                            }
                        });
                    }else{
                        // Restores the default, so the next image load fetches the mask again.
                        isLoadMask = true;
                        ImageItem.this.invalidate();
                    }
                }
            };

            Glide.with(getContext()).load("file://" + attrs.getImageName()).asBitmap()
                    .centerCrop()
                    .into(target_image);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap!=null){
            // The offscreen layer confines DST_IN to the photo just drawn, so the mask cannot
            // erase what the parent drew underneath; restoreToCount composites the result back.
            int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            // The paint's alpha is what hideImageBitmap and showImageBitmap toggle.
            canvas.drawBitmap(imageBitmap,matrix,paint);

            // Example: a 400x300 bitmap under a pure translation of (50,20) maps its centre to
            // (250,170).
            points[0] = imageBitmap.getWidth() / 2;
            points[1] = imageBitmap.getHeight() / 2;
            matrix.mapPoints(points);
            if(maskBitmap != null){
                // The rect is built from the size at the first masked draw and is kept after that.
                if(rectf == null){
                    rectf = new RectF(0,0,getWidth(),getHeight());
                }
                // The xfermode is cleared right after use so the next frame draws the photo itself
                // normally.
                paint.setXfermode(mXfermode);
                canvas.drawBitmap(maskBitmap,null,rectf,paint);
                paint.setXfermode(null);
            }
            canvas.restoreToCount(sc);
        }

        // The parent must be a RenderLayout whose context is a FragmentActivity; otherwise these
        // casts throw.
        RenderLayout layout = ((RenderLayout) this.getParent());
        FragmentActivity activity = (FragmentActivity)layout.getContext();
        // In each editor activity, the first ImageItem to draw while isFirst is set clears the
        // flag and selects itself, showing its border and the editing buttons. This happens once
        // per activity flag.
        if((activity)  instanceof MakePhotoBook){
            if(((MakePhotoBook) activity).isFirst){
                ((MakePhotoBook) activity).isFirst = false;
                layout.showBorder(attrs, true);
                ((MakePhotoBook) layout.getContext()).showButtons(this, layout, true);
            }
        } else if((activity)  instanceof MakeDeskCalendar){
            if(((MakeDeskCalendar) activity).isFirst){
                ((MakeDeskCalendar) activity).isFirst = false;
                layout.showBorder(attrs, true);
                ((MakeDeskCalendar) layout.getContext()).showButtons(this, layout, true);
            }
        } else if((activity) instanceof MakeMagazine){
            if(((MakeMagazine) activity).isFirst){
                ((MakeMagazine) activity).isFirst = false;
                layout.showBorder(attrs, true);
                ((MakeMagazine) layout.getContext()).showButtons(this, layout, true);
            }
        } else if((activity) instanceof MakeRahmen){
            if(((MakeRahmen) activity).isFirst){
                ((MakeRahmen) activity).isFirst = false;
                layout.showBorder(attrs, true);
                ((MakeRahmen) layout.getContext()).showButtons(this, layout, true);
            }
        }else if((activity) instanceof MakePhotoWall){
           if(((MakePhotoWall)activity).isFirst){
               ((MakePhotoWall)activity).isFirst = false;
               layout.showBorder(attrs,true);
               ((MakePhotoWall)layout.getContext()).showButtons(this,layout,true);
           }
        }else if((activity)instanceof MakeMagnetAlbum){
            if(((MakeMagnetAlbum)activity).isFirst){
                ((MakeMagnetAlbum)activity).isFirst = false;
                layout.showBorder(attrs,true);
                ((MakeMagnetAlbum)layout.getContext()).showButtons(this,layout,true);
            }
        }else if((activity) instanceof MakeLightAlbum){
            if(((MakeLightAlbum)activity).isFirst){
                ((MakeLightAlbum)activity).isFirst = false;
                layout.showBorder(attrs, true);
                ((MakeLightAlbum)layout.getContext()).showButtons(this,layout,true);
            }
        }else if((activity) instanceof MakeLomoCard){
            if(((MakeLomoCard)activity).isFirst){
                ((MakeLomoCard)activity).isFirst = false;
                layout.showBorder(attrs,true);
                ((MakeLomoCard)layout.getContext()).showButtons(this,layout,true);
            }
        }else if(activity instanceof MakeMug){
            if(((MakeMug) activity).isFirst){
                ((MakeMug)activity).isFirst = false;
                layout.showBorder(attrs,true);
                ((MakeMug)layout.getContext()).showButtons(this,layout,true);
            }
        }else if(activity instanceof MakePhotoFrameMore){
            if(((MakePhotoFrameMore)activity).isFirst){
                ((MakePhotoFrameMore)activity).isFirst = false;
                layout.showBorder(attrs,true);
                ((MakePhotoFrameMore)layout.getContext()).showButtons(this,layout,true);
            }
        }else if(activity instanceof PhotoFramePreview){
            if(((PhotoFramePreview)activity).isFirst){
                ((PhotoFramePreview)activity).isFirst = false;
                layout.showBorder(attrs,true);
                ((PhotoFramePreview)layout.getContext()).showButtons(this,layout,true);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.e("ImageItem onLayout, w = " + getWidth() +  ",h = " + getHeight());
    }

    /**
     * Forgets every remembered turn flag and size and makes the next ACTION_DOWN recompute the
     * tracked size.
     */
    public static void  cleanRecodingMap(){
        mRecodingMap.clear();
        mIsFirstDown = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtils.e("ImageItem onTouchEvent");
        // The mask strips the pointer index, so secondary-finger down and up events match
        // whichever finger they come from.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.e("@@@@    DOWN");
                ScApplication.getInstance().isTouch = true;
                MobclickAgent.onEvent(this.getContext(), "touchImage");
                LogUtils.e("ACTION_DOWN");
                // Returning false here means no later event of this gesture reaches this view:
                // with no bitmap yet, or when the parent's isD flag is already set.
                if(imageBitmap == null || ((RenderLayout)getParent()).isD){
                    return false;
                }
                // Baseline for the move: each ACTION_MOVE rebuilds the matrix from this copy plus
                // the finger offset.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                attrs.setFocus(true);
                this.setTag(attrs);
                currentMode = TouchMode.TOUCHMODE_SINGLE;
                lastEvent = null;
                RenderLayout parent = (RenderLayout) getParent();
                ((RenderLayout)getParent()).isD = true;
                ((RenderLayout)getParent()).showBorder(attrs, false);
                mIsFirstOnTouch = true;
                // After a swap the matrix was reset to identity, so the bitmap's own pixel size is
                // its on-screen size.
                if(mIsChangeBitmap){
                    mScaleWidth = imageBitmap.getWidth();
                    mScaleHeight = imageBitmap.getHeight();
                    mIsChangeBitmap = false;
                    mIsFirstDown = false;
                    mThis = toString();
                }else if(mIsFirstDown || (((RenderLayout)getParent()).getImageItemCount() > 1 && !mThis.equals(toString()))){
                    mIsFirstDown = false;
                    matrix.getValues(mvalues);
                    mScaleWidth = mRecodingMap.get(SCALE_WIDTH) == null ? imageBitmap.getWidth() * mvalues[0] : (float) mRecodingMap.get(SCALE_WIDTH);
                    mScaleHeight =mRecodingMap.get(SCALE_HEIGHT)== null ? imageBitmap.getHeight() * mvalues[4] : (float)mRecodingMap.get(SCALE_HEIGHT) ;
                    mThis = toString();
                }
                // 纪录Action_down时数据
                if (mRecodingDownMatirx == null) {
                    mRecodingDownMatirx = new Matrix();
                }
                mRecodingDownMatirx.set(matrix);
                mRecodingDownWidth = mScaleWidth;
                mRecodingDownHeight = mScaleHeight;
                break;
            case MotionEvent.ACTION_UP:
                // Lets the next pinch take a fresh snapshot.
                mIsFirstRecoding = true;
                LogUtils.e("@@@@    UP");
                currentMode = TouchMode.TOUCHMODE_NULL;
                lastEvent = null;
                matrix.getValues(mvalues);
                LogUtils.e("mvalues = " + matrix.toString());
                attrs.setFocus(false);
                this.setTag(attrs);
                // 放开手指判断四边是否越界，重新计算位置
                reCalcDistanceFromPicToImgBorder();
                //如果是切换图片到这个控件，不计算越界
                if(!mIsChangeBitmap){
                    // Shift needed to close the gaps. Example: photo 600 wide, centre at x 320 in
                    // a 600-wide view gives left -20 and _x -20, moving the centre back to 300.
                    // The -0.01 threshold ignores rounding; right overrides left and bottom
                    // overrides top.
                    float _x = 0;
                    float _y = 0;
                    if (mTopLength < -0.01){
                        _y = mTopLength;
                    }
                    if (mLeftLength < -0.01){
                        _x = mLeftLength;
                    }
                    if (mRightLength < -0.01){
                        _x = -mRightLength;
                    }
                    if (mBottomLength < -0.01){
                        _y = -mBottomLength;
                    }

                    if( mTopLength < -0.01 || mLeftLength < -0.01 || mRightLength < -0.01 || mBottomLength < -0.01){
                        // Gaps on two opposite sides mean the photo is smaller than the frame on
                        // that axis, which no shift can close, so the pinch snapshot is restored
                        // when there is one.
                        if(mLeftLength < -0.01 && mRightLength < -0.01 || mTopLength < -0.01 && mBottomLength<-0.01){
                            // 还原缩放前记录的矩阵
                            if(mRecodingScaleMatrix != null){
                                matrix.set(mRecodingScaleMatrix);
                                mScaleWidth = mRecodingScaleWidth;
                                mScaleHeight = mRecodingScaleHeight;
                            }else{
                                matrix.postTranslate(_x, _y);
                                reCalcMoveDistance(event);
                            }
                        }else {
                            // 如果旋转过，需要把宽高互换，否则不互换
                            boolean rotationMark = mRecodingMap.get(ROTATION_MASK) == null ? mTurnMark : (boolean) mRecodingMap.get(ROTATION_MASK);
                            // Reverts the pinch when the photo is narrower or shorter than the
                            // view (with 1 px slack, axes swapped after an odd turn); otherwise a
                            // plain shift is enough.
                            if(1 + mScaleWidth < (rotationMark ? getHeight() : getWidth()) || 1 + mScaleHeight < (rotationMark ? getWidth() : getHeight())){
                                // 还原缩放前记录的矩阵
                                if(mRecodingScaleMatrix != null){
                                    matrix.set(mRecodingScaleMatrix);
                                    mScaleWidth = mRecodingScaleWidth;
                                    mScaleHeight = mRecodingScaleHeight;
                                }else{
                                    matrix.postTranslate(_x, _y);
                                    reCalcMoveDistance(event);
                                }
                            }else {
                                matrix.postTranslate(_x, _y);
                                reCalcMoveDistance(event);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                currentMode = TouchMode.TOUCHMODE_NULL;
                lastEvent = null;

                // Folds the pinch ratio into the tracked size once, when a finger lifts. Example:
                // 600x450 at ratio 1.2 becomes 720x540.
                if (mScale != 0){
                    mScaleWidth *= mScale;
                    mScaleHeight *= mScale;
                    mScale = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtils.e("@@@@    MOVE");
                float x2 = event.getX();
                float y2 = event.getY();
                // Offset from the down point, not from the last move, so rebuilding from
                // savedMatrix on every move gives no drift.
                float x_ = x2 - start.x;
                float y_ = y2 - start.y;
                if (currentMode == TouchMode.TOUCHMODE_SINGLE) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(x_,y_);
                }
                else if(currentMode == TouchMode.TOUCHMODE_COUPLE){
                    // 缩放
                    if(mIsFirstRecoding){
                        reCalcDistanceFromPicToImgBorder();
                        // 当在缩放情况下越界的时候，还原到放手指前模样
                        if(!(mLeftLength < 0 || mTopLength < 0 || mRightLength < 0 || mBottomLength < 0)){
                            mRecodingScaleMatrix = new Matrix(matrix);
                            mRecodingScaleWidth = mScaleWidth;
                            mRecodingScaleHeight = mScaleHeight;
                        }else{
                            mRecodingScaleMatrix = new Matrix(mRecodingDownMatirx);
                            mRecodingScaleWidth = mRecodingDownWidth;
                            mRecodingScaleHeight = mRecodingDownHeight;
                        }
                        mIsFirstRecoding = false;
                    }

                    float newDist = spacing(event);
                    // Finger spacing of 10 px or less is ignored because the ratio would swing
                    // wildly.
                    if (newDist > 10f) {
                        matrix1.set(matrix);
                        matrix.set(savedMatrix);
                        // Ratio against the spacing at second-finger down, applied around the
                        // midpoint to the saved matrix. Example: 200 px growing to 300 px gives
                        // 1.5. mScale is overwritten on each move, so only the final ratio is
                        // folded in.
                        float scale = newDist / oldDist;
                        LogUtils.e("scale = " + scale);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                        mScale = scale;
                    }

                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // The pinch starts only when the fingers are more than 10 px apart; otherwise the
                // mode stays as it was.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    currentMode = TouchMode.TOUCHMODE_COUPLE;
                }
                // Records both fingers' coordinates and half the angle between them.
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                d = rotation(event);
                break;
        }
        // Redraws after every handled event and consumes it.
        invalidate();
        return true;

    }

    private float mTopLength;
    private float mLeftLength;
    private float mRightLength;
    private float mBottomLength;

    /**
     * 计算图片边缘离四周边框的距离
     */
    private void reCalcDistanceFromPicToImgBorder() {
        // Treats the photo as an axis-aligned box of the tracked size centred at points. Example:
        // width 800, centre x 350, view 600 gives left 400-350 = 50 and right 400-(600-350) = 150.
        mLeftLength = mScaleWidth / 2 - points[0];
        mTopLength = mScaleHeight / 2 - points[1];
        mRightLength = mScaleWidth / 2 - (getWidth() - points[0]);
        mBottomLength = mScaleHeight / 2 - (getHeight() - points[1]);
    }

    /**
     * 通过 Handler 重新分发一次触摸事件
     * @param event
     */
    private void reCalcMoveDistance(MotionEvent event){
        // Posts a copy of the event, since the original is recycled once dispatch ends; the
        // handler replays it later as a second ACTION_UP. mIsFirstOnTouch, reset only on
        // ACTION_DOWN, limits this to one replay per gesture.
        if(mIsFirstOnTouch){
            Message msg = Message.obtain();
            msg.obj = MotionEvent.obtain(event);
            mIsFirstOnTouch = false;
            mTouchHandler.sendMessage(msg);
        }
    }

    /**
     * Maps the bitmap corners through the matrix and measures the drawn top edge from (0,0) to
     * (width,0); it returns true when that edge is shorter than 150 px. Example: a 400-wide bitmap
     * at scale 0.3 with no rotation gives 120, so true.
     */
    public boolean checkWidth(){
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float x1 = matrixValues[0] * 0 + matrixValues[1] * 0 + matrixValues[2];
        float y1 = matrixValues[3] * 0 + matrixValues[4] * 0 + matrixValues[5];
        float x2 = matrixValues[0] * imageBitmap.getWidth() + matrixValues[1] * 0 + matrixValues[2];
        float y2 = matrixValues[3] * imageBitmap.getWidth() + matrixValues[4] * 0 + matrixValues[5];
        float x3 = matrixValues[0] * 0 + matrixValues[1] * imageBitmap.getHeight() + matrixValues[2];
        float y3 = matrixValues[3] * 0 + matrixValues[4] * imageBitmap.getHeight() + matrixValues[5];
        float x4 = matrixValues[0] * imageBitmap.getWidth() + matrixValues[1] * imageBitmap.getHeight() + matrixValues[2];
        float y4 = matrixValues[3] * imageBitmap.getWidth() + matrixValues[4] * imageBitmap.getHeight() + matrixValues[5];
        double _width = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        LogUtils.e("width = " + _width);
        double w = _width / attrs.getWidth();
        LogUtils.e("w = " + w);
        if(_width < 150){
            return true;
        }else {
            return false;
        }
    }

    /**
     * @param event
     * @return Distance between two point
     */
    private float spacing(MotionEvent event) {
        // Straight-line distance between the first two pointers; the event must carry at least
        // two.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 两指中点
     * @param point
     * @param event
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Average of the first two pointers' coordinates, written into the caller's point.
        point.set(x / 2, y / 2);
    }

    /**
     * @param event
     * @return computer rotation
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // Angle of the line between the fingers, from atan2, converted to degrees and halved.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians) * 0.5f;
    }

    enum TouchMode {
        TOUCHMODE_SINGLE, TOUCHMODE_COUPLE, TOUCHMODE_NULL
    }

    enum EventMode{
        EVENTMODE_SCALE, EVENTMODE_ROTATE, EVENTMODE_NULL
    }

    /**
     * Makes the background fully opaque; a background drawable must already be set.
     */
    public void showBorder() {
        this.getBackground().setAlpha(255);
    }


    /**
     * Returns the live matrix, so changes made through it move the drawn photo.
     */
    public Matrix getMatrixForImage() {
        return matrix;
    }

    /**
     * Swaps in a bitmap right away and rekeys the remembered values to the new path, reloading
     * that path's turn flag. Resetting the matrix draws the new bitmap at its natural size at the
     * origin.
     */
    public void changeImageBitmap(Bitmap imageBitmap,String imageName) {
        mIsChangeBitmap = true;
        this.imageBitmap = imageBitmap;
        attrs.setImageName(imageName);
        mRecodingMapKey = attrs.getImageName();
        ROTATION_MASK = mRecodingMapKey + "rotationMark";
        SCALE_WIDTH  = mRecodingMapKey  + "scaleWidth";
        SCALE_HEIGHT = mRecodingMapKey  + "scaleHeight";
        mTurnMark = mRecodingMap.get(ROTATION_MASK) != null ? (boolean) mRecodingMap.get(ROTATION_MASK) : false;

        this.setTag(attrs);
        matrix.reset();

        invalidate();
    }

    /**
     * Asynchronous swap that reuses target_image, whose callback then sets imageBitmap; the
     * earlier request is cleared first. isLoadMask false keeps the present mask. The size override
     * repeats init's rotation rule, and the matrix is reset at once while the old bitmap stays
     * until the new one arrives.
     */
    public void changeImageBitmap(Image image) {
        if(target_image != null){
            Glide.clear(target_image);
        }
        isLoadMask = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inJustDecodeBounds = true;        // 设为 true
        BitmapFactory.decodeFile(image.getPath(), options);
        LogUtils.e("options.outWidth" + options.outWidth + ",options.outHeight = " + options.outHeight
                + ", attrs.getRatioW() = " + attrs.getRatioW() + ",attrs.getRatioH() = " + attrs.getRatioH()
                + ",a = " + (int) (options.outWidth * attrs.getRatioW()) + ",b = " + (int) (options.outHeight * attrs.getRatioH()));
        boolean rotate = UIUtil.isRotate(image.getPath());
        Glide.with(getContext()).load("file://" + image.getPath()).asBitmap()
                .override(rotate ? (int) (options.outHeight * attrs.getRatioH()) : (int) (options.outWidth * attrs.getRatioW()),
                        rotate ? (int) (options.outWidth * attrs.getRatioW()) : (int) (options.outHeight * attrs.getRatioH()))
                .centerCrop()
                .into(target_image);
        attrs.setImageName(image.getPath());
        mIsChangeBitmap = true;
        mRecodingMapKey = attrs.getImageName();
        ROTATION_MASK = mRecodingMapKey + "rotationMark";
        SCALE_WIDTH  = mRecodingMapKey  + "scaleWidth";
        SCALE_HEIGHT = mRecodingMapKey  + "scaleHeight";
        mTurnMark = mRecodingMap.get(ROTATION_MASK) != null ? (boolean) mRecodingMap.get(ROTATION_MASK) : false;
        this.setTag(attrs);
        matrix.reset();
        invalidate();
    }

    /**
     * Rotates about the mapped centre, flips the turn flag and swaps the tracked size. It then
     * enlarges the photo until it covers the frame again and stores the result for this path.
     */
    public void turn(float value) {
        MobclickAgent.onEvent(getContext(), "rotateQuarter");
        matrix.postRotate(value, points[0], points[1]);

        // A stored flag for this path takes priority over the field.
        mTurnMark = mRecodingMap.get(ROTATION_MASK) == null ? mTurnMark : (boolean) mRecodingMap.get(ROTATION_MASK);
        if(mTurnMark){
            mTurnMark = false;
        }else{
            mTurnMark = true;
        }

        float temp;
        temp = mScaleHeight;
        mScaleHeight = mScaleWidth;
        mScaleWidth = temp;
        reCalcDistanceFromPicToImgBorder();
        // 不在范围内了
        while(mLeftLength < -0.01 || mRightLength < -0.01){
            if(mLeftLength < -0.01 && mRightLength < -0.01){//左右边框越界

                matrix.postScale( 1+ (Math.abs(mRightLength) + Math.abs(mLeftLength)) / getWidth(), 1 + (Math.abs(mRightLength) + Math.abs(mLeftLength)) / getWidth(), points[0], points[1]);
                mScaleWidth = mScaleWidth * (1+ (Math.abs(mRightLength) + Math.abs(mLeftLength)) / getWidth());
                mScaleHeight = mScaleHeight * (1+ (Math.abs(mRightLength) + Math.abs(mLeftLength)) / getWidth());
            }
            else if(mLeftLength < -0.01){//只有左边越界
                matrix.postScale(1+ Math.abs(mLeftLength) / getWidth(), 1 + Math.abs(mLeftLength) / getWidth(), points[0], points[1]);
                mScaleWidth = mScaleWidth * (1+ Math.abs(mLeftLength) / getWidth());
                mScaleHeight = mScaleHeight * (1+ Math.abs(mLeftLength) / getWidth());
            }
            else if(mRightLength < -0.01){//只有右边越界
                matrix.postScale(1 + Math.abs(mRightLength) / getWidth(), 1 + Math.abs(mRightLength) / getWidth(), points[0], points[1]);
                mScaleWidth = mScaleWidth * (1+ Math.abs(mRightLength) / getWidth());
                mScaleHeight = mScaleHeight * (1+ Math.abs(mRightLength) / getWidth());
            }
            reCalcDistanceFromPicToImgBorder();
        }
        // The same growth runs on the vertical axis using view height; growing also widens the
        // photo, so the horizontal gaps closed above stay closed.
        while(mTopLength < -0.01 || mBottomLength < -0.01){
            if(mTopLength < -0.01 && mBottomLength < -0.01){//上下边框越界
                matrix.postScale(1 + (Math.abs(mBottomLength) + Math.abs(mTopLength)) / getHeight(), 1 + (Math.abs(mBottomLength) + Math.abs(mTopLength)) / getHeight(), points[0], points[1]);
                mScaleWidth = mScaleWidth * (1+ (Math.abs(mBottomLength) + Math.abs(mTopLength))/ getHeight());
                mScaleHeight = mScaleHeight * (1+ (Math.abs(mBottomLength) + Math.abs(mTopLength))/ getHeight());
            }
            else if(mTopLength < -0.01){//只有上边框越界
                matrix.postScale(1+Math.abs(mTopLength) / getHeight(), 1 +  Math.abs(mTopLength) / getHeight(), points[0], points[1]);
                mScaleWidth = mScaleWidth * (1+ Math.abs(mTopLength) / getHeight());
                mScaleHeight = mScaleHeight * (1+ Math.abs(mTopLength) / getHeight());
            }
            else if(mBottomLength < -0.01){//只有下边越界
                matrix.postScale(1+Math.abs(mBottomLength) / getHeight(), 1 + Math.abs(mBottomLength) / getHeight(), points[0], points[1]);
                mScaleWidth = mScaleWidth * (1+ Math.abs(mBottomLength) / getHeight());
                mScaleHeight = mScaleHeight * (1+ Math.abs(mBottomLength) / getHeight());
            }
            reCalcDistanceFromPicToImgBorder();
        }
        if(mLeftLength < -0.01 || mRightLength < -0.01 || mTopLength < -0.01 || mBottomLength < -0.01){
            performClick();
        }


        // Storing under the current path lets a later touch or a swap back to this picture reuse
        // the turn flag and size.
        mRecodingMap.put(ROTATION_MASK, mTurnMark);
        mRecodingMap.put(SCALE_WIDTH,mScaleWidth);
        mRecodingMap.put(SCALE_HEIGHT,mScaleHeight);
        invalidate();
    }


    @Override
    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setMaskBitmap(Bitmap mark) {
        this.maskBitmap = mark;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void hideImageBitmap() {
        // The photo and the mask are drawn with this one paint, so both vanish together.
        paint.setAlpha(0);
        invalidate();
    }

    public void showImageBitmap() {
        paint.setAlpha(255);
        invalidate();
    }

    public Model getModel() {
        return attrs.getModel();
    }

    public void setModel(Model model) {
        attrs.setModel(model);
    }

    /**
     * Cancels both Glide targets and re-arms the shared first-down flag; the remembered map is
     * left intact.
     */
    public void clean() {
        mIsFirstDown = true;
        if (target_image != null) {
            Glide.clear(target_image);
        }
        if (target_mask != null) {
            Glide.clear(target_mask);
        }
    }

    public SimpleTarget<Bitmap> getTarget_image() {
        return target_image;
    }

    /**
     * 保存图片信息到 Model
     *
     * @return
     */
    public Model save() {
        // Updates and returns the Model held by attrs, not a copy, storing the matrix as a string
        // and the current path as both source and local file.
        Model model = attrs.getModel();
        String matrixString = UIUtil.matrixToString(matrix);
        model.setImage_affine(matrixString);
        model.setImage_src(attrs.getImageName());
        model.setImage_local(attrs.getImageName());
        return model;
    }

    public void mirror() {
        MobclickAgent.onEvent(this.getContext(), "horizontalMirror");
        // A scale of -1 on x about the mapped centre flips the photo in place; the tracked size
        // stays the same.
        matrix.postScale(-1, 1, points[0], points[1]);
        invalidate();
    }

    public ImageItemAttrs getAttrs() {
        return attrs;
    }

    public void setAttrs(ImageItemAttrs attrs) {
        this.attrs = attrs;
    }

    /**
     * Replays events queued by reCalcMoveDistance. The weak reference stops a queued message from
     * keeping the view alive, and the copied event is recycled even if the view is gone.
     */
    final TouchHandler mTouchHandler = new TouchHandler(this);
    private static class TouchHandler extends Handler {
        final WeakReference<ImageItem> mImageItem;
        public TouchHandler(ImageItem imageItem) {
            mImageItem = new WeakReference<ImageItem>(imageItem);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mImageItem.get()!=null){
                mImageItem.get().onTouchEvent((MotionEvent) msg.obj);
            }
            ((MotionEvent) msg.obj).recycle();
        }
    }

    /**
     * Glide URL loader that always asks the model for a 100x100 URL, whatever size is requested.
     */
    public class MyUrlLoader extends BaseGlideUrlLoader<MyDataModel> {

        public MyUrlLoader(Context context) {
            super(context);
        }

        @Override
        protected String getUrl(MyDataModel model, int width, int height) {
            String string = model.buildUrl(100, 100);
            return string;
        }
    }
    /**
     * Model that builds the image URL for a given width and height.
     */
    public interface MyDataModel{
         String buildUrl(int width,int height) ;
    }
}
