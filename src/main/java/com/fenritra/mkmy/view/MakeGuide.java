/*
 * Shows an animated tutorial overlay and then forwards the Work to the editor or preview screen
 * that matches its type. onCreate reads the Work extra, inflates the guide layout and starts the
 * image loads and animations. Only then does it show that layout in a full-screen dialog on top of
 * a placeholder content view. A tap on the background or the finger, or the back key, ends in
 * intentJump. That method starts the chosen activity with the Work and finishes this one.
 * onDestroy clears the Glide loads, cancels the animators and dismisses the dialog that were
 * created along the way.
 */
package com.fenritra.mkmy.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.view.deskcalendar.MakeDeskCalendar;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;
import com.fenritra.mkmy.view.magazine.MakeMagazine;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.mug.MakeMug;
import com.fenritra.mkmy.view.photobook.MakePhotoBook;
import com.fenritra.mkmy.view.photowall.PhotoWallPreview;
import com.fenritra.mkmy.view.rahmen.PhotoFrameMorePreview;
import com.fenritra.mkmy.view.rahmen.PhotoFramePreview;

import java.util.ArrayList;
import java.util.List;

public class MakeGuide extends Activity implements View.OnClickListener{

    /**
     * This comes from the "work" extra, and its getType() string picks the target screen in both
     * initData and intentJump.
     */
    Work mWork;
    /**
     * mYear and mMonth are set only for the "deskcalendar" type and are -1 when the extra is
     * missing.
     */
    int mYear;
    int mMonth;

    RelativeLayout mRLMakeGuide;
    ImageView mIVFinger;
    ImageView mIVExample;
    ImageView mIVBG;
    /**
     * mView is the inflated guide layout, which is shown as the dialog's content rather than the
     * activity's.
     */
    View mView;
    /**
     * These are kept so onDestroy can cancel loads still running into the three image views.
     */
    List<Target<GlideDrawable>> mTargets;
    Dialog mDialog;
    List<ObjectAnimator> mAnimators = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The placeholder view fills the activity while the real guide UI sits in the dialog.
        setContentView(R.layout.placeholder);
        // The extras must be read before init, because initData reads mWork.
        getExtra();
        init();

        // The dialog needs mView, which init has already inflated.
        showDialog();
    }

    private void showDialog() {
        Dialog dialog = new Dialog(this,R.style.style_dialog);
        mDialog = dialog;
        dialog.setContentView(mView);

        int[] size= UIUtil.getScreenSize(this);
        // The dialog window is sized to the whole screen so the guide covers it.
        dialog.getWindow().setLayout(size[0], size[1]);
        dialog.show();
        // Returning true means the dialog never handles a key itself, so back does not just close
        // it but also leaves through intentJump.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    intentJump();
                }
                return true;
            }
        });
    }

    private void getExtra() {
        mWork = (Work) getIntent().getSerializableExtra("work");
    }

    private void init() {
        initView();
        initListener();
        initData();
    }

    private void initData() {
        // Only the desk calendar branch reads extra data here, and the other types need nothing
        // before the shared image loads and animations.
        if ("photobook".equals(mWork.getType())){
        }else if ("deskcalendar".equals(mWork.getType())){
            mYear = getIntent().getIntExtra("year",-1);
            mMonth = getIntent().getIntExtra("month",-1);
        }else if ("photoframe".equals(mWork.getType()) || "rahmen".equals(mWork.getType())){

        }else if ("magazine".equals(mWork.getType())){

        }else if ("mug".equals(mWork.getType())){

        }else if ("photowall".equals(mWork.getType())){

        }else if ("magnetphotoframe".equals(mWork.getType()) || "magnetalbum".equals(mWork.getType())){

        }else if ("lomocard".equals(mWork.getType())){

        }else if ("lightalbum".equals(mWork.getType())){

        }
        loadImg();
        // Both the finger and the example image get the same looping motion.
        startAnim(mIVFinger);
        startAnim(mIVExample);
    }

    private void loadImg() {   //作品类型示例图片
        Target<GlideDrawable> target = Glide.with(this).load(R.drawable.make_guide_bg).centerCrop().into(mIVBG);
        Target<GlideDrawable> target1 = Glide.with(this).load(R.drawable.make_guide_finger).centerCrop().into(mIVFinger);
        Target<GlideDrawable> target2 = Glide.with(this).load(R.drawable.make_guide_example_img).centerCrop().into(mIVExample);
        mTargets.add(target);
        mTargets.add(target1);
        mTargets.add(target2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing each target stops loads that would otherwise still write into views of a
        // destroyed activity.
        for (int i = 0; i < mTargets.size(); i++) {
            Glide.clear(mTargets.get(i));
        }
        for (ObjectAnimator animator : mAnimators) {
            animator.cancel();
        }
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void initListener() {
        // A tap on the background or on the finger moves on to the editor.
        mRLMakeGuide.setOnClickListener(this);      //点击跳页
        mIVFinger.setOnClickListener(this);         //点击跳页
    }

    private void initView() {
        mView = LayoutInflater.from(this).inflate(R.layout.make_guide, null);
        // The capacity of 3 matches the three loads added in loadImg.
        mTargets = new ArrayList<>(3);

        mRLMakeGuide = (RelativeLayout) mView.findViewById(R.id.rl_make_guide);
        mIVFinger = (ImageView) mView.findViewById(R.id.iv_finger);
        mIVExample = (ImageView) mView.findViewById(R.id.iv_example);
        mIVBG = (ImageView) mView.findViewById(R.id.iv_bg);
    }

    public void startAnim(View v) {
        // Each animator moves the view from its current offset to x -30dp and y +100dp over 1000
        // ms. It then plays back in reverse, so the view swings back and forth for as long as it
        // runs.
        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationX", dip2px(-30));
        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationY", dip2px(100));
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(v, pvh, pvh1);
        oa.setDuration(1000);
        oa.setRepeatCount(ValueAnimator.INFINITE);   //一直重复
        oa.setRepeatMode(ValueAnimator.REVERSE);
        oa.start();
        // The animator is stored so onDestroy can stop it, since it repeats forever.
        mAnimators.add(oa);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_make_guide:
            case R.id.iv_finger:
                intentJump();
                break;
        }
    }

    private void intentJump() {
        Intent intent = null;
        if ("photobook".equals(mWork.getType())){
            intent = new Intent(this,MakePhotoBook.class);
        }else if ("deskcalendar".equals(mWork.getType())){
            intent = new Intent(this,MakeDeskCalendar.class);
            // Year and month are passed on unchanged, so -1 goes through when the guide did not
            // receive them.
            intent.putExtra("year",mYear);
            intent.putExtra("month",mMonth);
        }else if ("photoframe".equals(mWork.getType()) || "rahmen".equals(mWork.getType())){
            // Bindings "7" and "8" are multi-photo frames, as in ChoosePhotoImage.
            intent = new Intent(this,"7".equals(mWork.getBinding()) || "8".equals(mWork.getBinding()) ? PhotoFrameMorePreview.class : PhotoFramePreview.class);
        }else if ("magazine".equals(mWork.getType())){
            intent = new Intent(this,MakeMagazine.class);
        }else if ("mug".equals(mWork.getType())){
            intent = new Intent(this,MakeMug.class);
        }else if ("photowall".equals(mWork.getType())){
            intent = new Intent(this,PhotoWallPreview.class);
        }else if ("magnetphotoframe".equals(mWork.getType()) || "magnetalbum".equals(mWork.getType())){
            intent = new Intent(this,MagnetAlbumPreview.class);
        }else if ("lomocard".equals(mWork.getType())){
            intent = new Intent(this,LomoCardPreview.class);
        }else if ("lightalbum".equals(mWork.getType())){
            intent = new Intent(this,LightAlbumPreview.class);
        }
        // The same Work object is passed on under the "work" key that this screen read it from.
        intent.putExtra("work",mWork);
        startActivity(intent);
        // Finishing means back from the next screen does not return to the guide.
        finish();
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values. At density 3, 100dp gives 300.5,
        // which becomes 300. At density 2, -30dp gives -59.5, which becomes -59 because the cast
        // truncates toward zero.
        return (int) (dpValue * scale + 0.5f);
    }




}
