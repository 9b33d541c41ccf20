/*
 * Shows the picture at the path held in EditorItemAttrs. Glide loads it asynchronously at a size
 * derived from the file's pixel bounds and the attrs' ratios, and it is drawn stretched over the
 * view. On touch release, it chooses an editing activity by the host activity's class name and
 * starts it for result 1024 with the attrs' model. For three host types, it first rescales the
 * translation of the first image in the model's editor detail. save copies the source path into
 * that same model, and clean releases the Glide target.
 */
package com.fenritra.mkmy.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.EditorItemAttrs;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lightalbum.MakeLightAlbum;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.magnetalbum.MakeMagnetAlbum;
import com.fenritra.mkmy.view.photowall.MakePhotoWall;
import com.fenritra.mkmy.view.photowall.PhotoWallPreview;
import com.fenritra.mkmy.view.rahmen.MakePhotoFrameMore;
import com.fenritra.mkmy.view.rahmen.PhotoFrameMorePreview;

public class EditorItem extends ImageView
{
    /**
     * Holds the source path, the size ratios and the model. It is set only by the constructor that
     * takes EditorItemAttrs.
     */
    private EditorItemAttrs mAttrs;
    /**
     * Stays null until Glide delivers the bitmap, and onDraw draws nothing until then.
     */
    private Bitmap mBitmap;
    /**
     * Built once, on the first draw that has a bitmap, from the view size at that moment. Later
     * size changes don't update it.
     */
    RectF rectf = null;
    SimpleTarget<Bitmap> mTargetPicture;
    public EditorItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditorItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public EditorItem(Context context, EditorItemAttrs attrs)
    {
        super(context);
        init(attrs);
    }

    private void init(EditorItemAttrs attrs)
    {
        mAttrs = attrs;

        Work work = PhotoWallPreview.work;

        LogUtils.e("attrs.getEditor_src() = "+attrs.getEditor_src());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Decodes only the header: outWidth and outHeight are filled in and no bitmap memory is
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(attrs.getEditor_src(), options);


        int w;
        int h;
        // For a file UIUtil.isRotate reports as rotated, the axes swap. For example, with
        // 3000×4000 bounds, ratioW 0.1 and ratioH 0.2, the result is w = 4000 × 0.2 = 800 and h =
        // 3000 × 0.1 = 300 (300×800 unrotated).
        if(UIUtil.isRotate(attrs.getEditor_src()))
        {
            w =(int)(options.outHeight * mAttrs.getRatioH());
            h =(int) (options.outWidth * mAttrs.getRatioW());
        } else
        {
            w = (int)(options.outWidth * mAttrs.getRatioW());
            h = (int)(options.outHeight * mAttrs.getRatioH());
        }

        // Glide is asked for a bitmap of w×h, and the result is stored and redrawn when it
        // arrives.
        mTargetPicture = new SimpleTarget<Bitmap>(w, h){
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
            {
                mBitmap = resource;
                invalidate();
            }
        };
        Glide.with(getContext()).load("file://"+attrs.getEditor_src()).asBitmap().centerCrop().into(mTargetPicture);

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mBitmap != null)
        {
            if (rectf == null) rectf = new RectF(0,0,getWidth(),getHeight());
            // Passing a null source rectangle draws the whole bitmap scaled into rectf, even if
            // the view's aspect differs from w×h.
            canvas.drawBitmap(mBitmap, null, rectf, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        LogUtils.e("EditorItem onTouchEvent");
        // Only ACTION_UP acts. Returning true for every event, including DOWN, is what lets this
        // view receive the UP at all.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_UP:
                // The branch is chosen by the simple class name of the context. Each branch then
                // casts the context to that activity to start the editor, and photo walls pass the
                // model on unchanged.
                if (UIUtil.getClassName(getContext()).equals("PhotoWallPreview")){
                    Intent intent = new Intent(getContext(), MakePhotoWall.class);
                    intent.putExtra("model",mAttrs.getModel());
                    ((PhotoWallPreview)getContext()).startActivityForResult(intent, 1024);
                }else if (UIUtil.getClassName(getContext()).equals("MagnetAlbumPreview")){
                    Intent intent = new Intent(getContext(), MakeMagnetAlbum.class);

                    // 重新处理矩阵
                    Model model = mAttrs.getModel().getEditor_detail();
                    // Uses the first image reached depth-first in the editor detail.
                    Model imageModel = getFirstImage(model);
                    Matrix matrix_orign = new Matrix();
                    String affine = imageModel.getImage_affine();
                    LogUtils.v("affine 原始= "+ affine);
                    matrix_orign.setValues(UIUtil.stringToFloat(imageModel.getImage_affine()));
                    LogUtils.d("affine" + UIUtil.stringToFloat(imageModel.getImage_affine()));
                    // In Matrix value order, index 2 is the x translation and 5 the y translation.
                    // Only these are multiplied by the image model's ratios; scale and skew stay
                    // as they are. For example, an x translation of 100 with ratioW 0.5 becomes
                    // 50. The change is written into the model held by mAttrs itself.
                    float[] f2 =new  float[9];
                    matrix_orign.getValues(f2);
                    f2[2] = f2[2] * (float)imageModel.getRatioW();
                    f2[5] = f2[5] * (float)imageModel.getRatioH();
                    matrix_orign.setValues(f2);
                    imageModel.setImage_affine(UIUtil.matrixToString(matrix_orign));



                    intent.putExtra("model",mAttrs.getModel());
                    ((MagnetAlbumPreview)getContext()).startActivityForResult(intent, 1024);
                }else if (UIUtil.getClassName(getContext()).equals("LightAlbumPreview")){
                    Intent intent = new Intent(getContext(), MakeLightAlbum.class);

                    // 重新处理矩阵
                    Model model = mAttrs.getModel().getEditor_detail();
                    // Same translation rescaling as the magnet album branch.
                    Model imageModel = getFirstImage(model);
                    Matrix matrix_orign = new Matrix();
                    String affine = imageModel.getImage_affine();
                    LogUtils.v("affine 原始= "+ affine);
                    matrix_orign.setValues(UIUtil.stringToFloat(imageModel.getImage_affine()));
                    LogUtils.d("affine" + UIUtil.stringToFloat(imageModel.getImage_affine()));
                    float[] f2 =new  float[9];
                    matrix_orign.getValues(f2);
                    f2[2] = f2[2] * (float)imageModel.getRatioW();
                    f2[5] = f2[5] * (float)imageModel.getRatioH();
                    matrix_orign.setValues(f2);
                    imageModel.setImage_affine(UIUtil.matrixToString(matrix_orign));

                    intent.putExtra("model",mAttrs.getModel());
                    ((LightAlbumPreview)getContext()).startActivityForResult(intent, 1024);
                }else if (UIUtil.getClassName(getContext()).equals("PhotoFrameMorePreview")){
                    Intent intent = new Intent(getContext(), MakePhotoFrameMore.class);

                    // 重新处理矩阵
                    Model model = mAttrs.getModel().getEditor_detail();
                    // Same translation rescaling as the magnet album branch.
                    Model imageModel = getFirstImage(model);
                    Matrix matrix_orign = new Matrix();
                    String affine = imageModel.getImage_affine();
                    LogUtils.v("affine 原始= "+ affine);
                    matrix_orign.setValues(UIUtil.stringToFloat(imageModel.getImage_affine()));
                    LogUtils.d("affine" + UIUtil.stringToFloat(imageModel.getImage_affine()));
                    float[] f2 =new  float[9];
                    matrix_orign.getValues(f2);
                    f2[2] = f2[2] * (float)imageModel.getRatioW();
                    f2[5] = f2[5] * (float)imageModel.getRatioH();
                    matrix_orign.setValues(f2);
                    imageModel.setImage_affine(UIUtil.matrixToString(matrix_orign));

                    intent.putExtra("model", mAttrs.getModel());
                    ((PhotoFrameMorePreview)getContext()).startActivityForResult(intent, 1024);
                }
                break;
        }

        // Consuming every event keeps the gesture with this view.
        return true;
    }

    //清除内存
    public void clean(){
        // Releases Glide's request and bitmap for this target, so call it when the view is
        // discarded.
        if (mTargetPicture != null)
            Glide.clear(mTargetPicture);
    }

    public Model save()
    {
        // Returns the attrs' own model object after changing it in place, not a copy.
        Model model = mAttrs.getModel();
        model.setEditor_src(mAttrs.getEditor_src());

        return model;
    }

    /**
     * A "group" searches its children in order and returns the first non-null result, an "image"
     * returns itself, and any other type yields null. For example, group[text, group[image A],
     * image B] returns A.
     */
    public Model getFirstImage(Model model)
    {
        if (model.getType().equals("group"))
        {
            for (Model m : model.getGroup_children())
            {
                Model tempm = getFirstImage(m);
                if(tempm != null){
                    return tempm;
                }
            }
        } else if (model.getType().equals("image"))
        {
            return model;
        }
        return null;
    }
}
