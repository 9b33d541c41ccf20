/*
 * Runs the photo-book editor screen. It loads a Work in one of two ways: from the intent plus the
 * images picked earlier, or, when no images were picked, from the database. It builds one
 * thumbnail per page and renders the selected page into rl_frame. resolve walks a page's Model
 * tree and builds nested RenderLayouts and item views. setup fits the page to the frame and gives
 * the scale ratios that every child uses, and initAffine turns those ratios into a cover-fit
 * matrix for each image slot. The tag on rl_frame holds the index of the page on screen;
 * updateWork, the thumbnail clicks and onStop read it to save the edited page back into work and
 * persist it with WorkDao.
 */
package com.fenritra.mkmy.view.photobook;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.items.PictureItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick switch, keyed on view id, handles both the title-bar buttons and the three edit
 * buttons that showButtons inflates.
 */
public class MakePhotoBook extends FragmentActivity implements View.OnClickListener {
    LinearLayout ll_titlebar_left;
    LinearLayout ll_titlebar_right;
    RelativeLayout rl_frame_wrapper;
    LinearLayout ll_mpb_thumbs_wrapper;
    TextView tv_mpb_thumbs;
    ProgressBar pb_mpb;
    ViewStub vs_frame;

    /**
     * Shared static state. onCreate sets it from the intent, the restore path replaces it with the
     * database copy, and onDestroy clears it.
     */
    public static Work work;

    /**
     * Per-page thumbnails read entry i for page i, so this list must hold at least as many entries
     * as workModels. In the new-work path a cover placeholder is inserted at index 0 when a name
     * page exists.
     */
    List<Image> images;
    private double ratio;
    List<Model> workModels;
    /**
     * Glide targets that UIUtil.loadBitmap collects for page backgrounds. They are cleared
     * whenever the page is rebuilt or the activity stops, so stale loads do not land on removed
     * views.
     */
    List<com.bumptech.glide.request.target.SimpleTarget<Bitmap>> targets = new ArrayList<>();

    /**
     * Index of the page to show first: 0 on a fresh create, and the index read from rl_frame's tag
     * in onStop so that onStart can rebuild the same page.
     */
    int index_init = 0;

    /**
     * Counter handed to sendTouchImageEvent; it goes up by one on each preview click.
     */
    int sendcout = 0;

    /**
     * Set by onStop once the page views are torn down. onStart checks it to rebuild the page
     * exactly once.
     */
    boolean isRestore = false;

    String modelPath;

    String basePath;
    String TAG = "MakePhotoBook";

    /**
     * Inflated from vs_frame in initData. Its Integer tag is the index of the page currently
     * shown, and every page switch and save depends on that tag.
     */
    public static RelativeLayout rl_frame;

    RelativeLayout mpb_buttons;
    RenderLayout mpb_buttons_owner;

    /**
     * Reset to true at the start of every resolve call.
     */
    public boolean isFirst = true;

    /**
     * The cover thumbnail goes to the front of this list; real-image thumbnails are appended in
     * page order.
     */
    List<ImageView> mImageViewList = new ArrayList<>();

    float thumbDrawingWidth = 80;
    float thumbDrawingHeight = 98;

    boolean imageClick = false;

    /**
     * Order matters here. initView must run before either branch, and initData must run last,
     * because it needs workModels and images to be final.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_photobook);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        work = (Work) getIntent().getSerializableExtra("work");
        images = ScApplication.getInstance().getChooseImages();
        initView();

        // An empty selection means an existing work is being reopened. The intent's work is used
        // only for its mid, and the stored copy replaces it. Marking the affine as initialized
        // keeps initAffine from running again over the saved matrices.
        if (images == null || images.size() == 0){
            WorkDao wd = new WorkDao(MakePhotoBook.this);
            work = wd.queryOneById(work.getMid());

            if(work == null){
                LogUtils.e("还原作品出错!");
                doFinish();
                return;
            }
            images = work.getThumbs_local();
            workModels = work.getDetail();
            work.setInitAffine(true);
        }else{

            // New-work path. Image paths are filled into the template models, a cover entry is
            // added if needed, and the result is saved before the first render.
            workModels = work.getDetail();

            // When a name model is present, it is parsed from JSON and becomes page 0, which moves
            // every template page up by one index.
            String _nameModel = work.getNamemodel();
            if(!TextUtils.isEmpty(_nameModel)){
                Model nameModel = JSON.parseObject(_nameModel,Model.class);
                workModels.add(0, nameModel);
            }

            // setImageInfo gives out the chosen images one after another through addIndex, in page
            // order. This must run before the cover placeholder is inserted at images index 0;
            // otherwise the first image slot would receive the placeholder's path.
            for (int i = 0; i < workModels.size(); i++){
                Model _model = workModels.get(i);
                setImageInfo(_model);
            }

            // The placeholder keeps images index i lined up with page i now that the name page
            // sits at index 0, so thumbnail 0 shows the cover drawable.
            if(!TextUtils.isEmpty(_nameModel)){
                Image image = new Image();
                image.setCover(true);
                images.add(0,image);
            }
            work.setThumbs_local(images);

            WorkDao wd = new WorkDao(MakePhotoBook.this);
            wd.updateWork(work);

            LogUtils.e("保存作品 = " + JSON.toJSONString(work));
        }
        // Rendering is deferred to initData, which builds the thumbnails and the first page after
        // a short delay.
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start isRestore is false and initData does the first render. After a stop,
        // the page recorded in index_init is rebuilt from work's saved detail.
        if (isRestore) {
            rl_frame.setTag(index_init);
            resolve(work.getDetail().get(index_init), rl_frame, null);
            isRestore = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save must come first. updateWork reads the root RenderLayout, which the loop below
        // cleans and removes.
        updateWork();

        // Clears the application-wide touch flag so no edit stays marked as in progress while the
        // screen is hidden.
        ScApplication.getInstance().isTouch = false;

        if (rl_frame == null) {
            return;
        }
        for (int i = 0; i < rl_frame.getChildCount(); i++) {
            View view = rl_frame.getChildAt(i);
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
        // Every child is cleaned by its own type before removal. Glide targets are then cleared,
        // so no background load can finish into a detached view.
        rl_frame.removeAllViews();
        for (SimpleTarget<Bitmap> target:targets) {
            if(target != null){
                Glide.clear(target);
            }
        }
        targets.clear();
        // Keeps the index of the visible page so that onStart can restore it.
        index_init = (int) rl_frame.getTag();
        isRestore = true;
    }

    /**
     * @Description:初始化数据
     * @return:void
     */
    public void initData() {
        // The Handler belongs to the thread that called onCreate, and its callback runs 100 ms
        // later. By then the layout has been set up, and the ViewStub can be inflated and
        // measured.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // One thumbnail per page. The tag on each thumbnail is the page index that the
                // click listener later reads back.
                for (int i = 0; i < workModels.size(); i++) {
                    final Image image = images.get(i);
                    FrameLayout make_pb_thumbs_item = (FrameLayout) View.inflate(MakePhotoBook.this, R.layout.make_pb_thumbs_item, null);
                    make_pb_thumbs_item.setTag(i);
                    ImageView iv_mpb_img = (ImageView) make_pb_thumbs_item.findViewById(R.id.iv_mpb_img);

                    ImageView view = (ImageView) make_pb_thumbs_item.findViewById(R.id.iv_mpb_mask);

                    // The cover placeholder shows a bundled drawable. Every other entry loads its
                    // local file, decoded down to 100x100 and centre-cropped.
                    if (image.isCover()) {
                        Glide.with(MakePhotoBook.this)
                                .load(R.drawable.zpm)
                                .centerCrop()
                                .crossFade()
                                .override(100, 100)
                                .into(iv_mpb_img);
                        mImageViewList.add(0, iv_mpb_img);
                    } else {
                        Glide.with(MakePhotoBook.this)
                                .load("file://" + image.getPath())
                                .centerCrop()
                                .placeholder(R.drawable.placeholder_small)
                                .crossFade()
                                .override(100, 100)
                                .into(iv_mpb_img);
                        mImageViewList.add(iv_mpb_img);
                    }
                    // Switches pages. The mask moves from the thumbnail at the current tag to the
                    // tapped one, and the current page is saved first. Example: tapping thumbnail
                    // 2 while page 0 is shown sets the tag to 2 and the label to "3/N", where N is
                    // the page count.
                    make_pb_thumbs_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(getApplicationContext(), "changeThumb");
                            int nowIndex = (int) rl_frame.getTag();
                            int index = (int) v.getTag();
                            FrameLayout make_pb_thumbs_item = (FrameLayout) ll_mpb_thumbs_wrapper.getChildAt(nowIndex);
                            ImageView iv_mpb_mask = (ImageView) make_pb_thumbs_item.findViewById(R.id.iv_mpb_mask);
                            iv_mpb_mask.setVisibility(View.INVISIBLE);
                            FrameLayout make_pb_thumbs_item1 = (FrameLayout) ll_mpb_thumbs_wrapper.getChildAt(index);
                            ImageView iv_mpb_mask1 = (ImageView) make_pb_thumbs_item1.findViewById(R.id.iv_mpb_mask);
                            iv_mpb_mask1.setVisibility(View.VISIBLE);

                            // Saves even when the same thumbnail is tapped again, so the edits on
                            // screen are persisted on every tap.
                            updateWork();

                            // The page is rebuilt only when the index really changes.
                            if (index != nowIndex) {
                                tv_mpb_thumbs.setText(index + 1 + "/" + workModels.size());
                                rl_frame.setTag(index);
                                resolve(work.getDetail().get(index), rl_frame, null);
                            }

                        }
                    });
                    ll_mpb_thumbs_wrapper.addView(make_pb_thumbs_item);
                }

                // Runs after all thumbnails exist, so the child at index_init can be found and
                // highlighted.
                ImageView iv_mpb_mask = (ImageView) ll_mpb_thumbs_wrapper.getChildAt(index_init).findViewById(R.id.iv_mpb_mask);
                iv_mpb_mask.setVisibility(View.VISIBLE);
                tv_mpb_thumbs.setText(index_init + 1 + "/" + workModels.size());
                // A ViewStub can be inflated only once. That holds because initData runs only from
                // onCreate. rl_frame exists only from this point, so any earlier call that needs
                // it returns early or must not run.
                vs_frame.inflate();
                rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
                rl_frame.setTag(index_init);
                resolve(work.getDetail().get(index_init), rl_frame, null);
                return false;
            }
        });

        handler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Depth-first search. It returns the first model of type "image" inside a group tree, or null
     * when the tree has none.
     */
    public Model getFirstImage(Model model) {
        if (model.getType().equals("group")) {
            for (Model _model : model.getGroup_children()) {
                Model image_model = getFirstImage(_model);
                if (image_model != null) {
                    return image_model;
                }
            }
        } else if (model.getType().equals("image")) {
            return model;
        }
        return null;
    }

    /**
     * Cursor into images that runs across every setImageInfo call, so numbering continues from one
     * page to the next. Nothing in this class resets it.
     */
    int addIndex = 0;

    /**
     * Fills image slots in depth-first order. Example: if page 0 has two image slots and page 1
     * has one, images 0 and 1 go to page 0 and image 2 goes to page 1.
     */
    public void setImageInfo(Model model){
        try {
            if (model.getType().equals("group")) {
                for (Model _model : model.getGroup_children()) {
                    setImageInfo(_model);
                }
            } else if (model.getType().equals("image")) {
                // When images runs out, this get throws. The catch below logs it, and the slot
                // keeps its template source. Each remaining slot throws and logs on its own,
                // because every recursive call has its own try.
                Image image = images.get(addIndex);
                LogUtils.e("image.getPath() = " + image.getPath());
                model.setImage_src(image.getPath());
                model.setImage_local(image.getPath());
                addIndex++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("加载模型数量错误");
        }
    }

    /**
     * For each image slot, the stored affine is moved so the image centre lands on the slot
     * centre, then scaled about that centre so the image covers the whole slot. The result is
     * written back as a string. Group models are handled recursively with the same attrs.
     */
    public void initAffine(Model _model, BaseItemAttrs attrs){
        if(_model.getType().equals("group")){
            for (Model model_child : _model.getGroup_children()) {
                initAffine(model_child,attrs);
            }
        }else if (_model.getType().equals("image")) {
            _model.setRatioW(attrs.getRatioW());
            _model.setRatioH(attrs.getRatioH());

            // The starting matrix is whatever the model stores: the template's value, or identity
            // when onActivityResult resets it.
            Matrix matrix = new Matrix();
            matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));

            float width_orign = Float.parseFloat(_model.getWidth());
            float height_orign = Float.parseFloat(_model.getHeight());

            float width = (float)(width_orign * attrs.getRatioW());//元素实际宽
            float height = (float)(height_orign * attrs.getRatioH());//元素实际高

            float point_w = width / 2;
            float point_h = height / 2;
            LogUtils.d("tiny initaffine point_w : " + point_w);
            LogUtils.d("tiny initaffine point_w : " + point_h);

            // With inJustDecodeBounds set, only the pixel size is read and no bitmap memory is
            // allocated.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(_model.getImage_src(), options);

            float image_width_orign = options.outWidth;//原图片宽
            float image_height_orign = options.outHeight;//原图片高

            double image_width;
            double image_height;
            LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
            // When UIUtil.isRotate reports the file as rotated, the decoded width and height are
            // swapped, so the fit uses the image as it is displayed.
            if(UIUtil.isRotate(_model.getImage_src())){
                image_width = (float)(image_height_orign * attrs.getRatioH());//原图片实际宽
                image_height = (float)(image_width_orign * attrs.getRatioW());//原图片实际高
            }else{
                image_width = (float)(image_width_orign * attrs.getRatioW());//原图片实际宽
                image_height = (float)(image_height_orign * attrs.getRatioH());//原图片实际高
            }

            float image_point_w = (float) (image_width / 2);
            float image_point_h = (float) (image_height / 2);

            // Moves the scaled image centre onto the slot centre. Example: slot 100x200 (centre
            // 50,100) and image 400x300 (centre 200,150) give a translation of (-150,-50).
            float dis_w = point_w - image_point_w;
            float dis_h = point_h - image_point_h;


            matrix.postTranslate(dis_w,dis_h);
            LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

            // The shorter image side is fitted to the matching slot side first. A square image
            // takes the width branch, because the equality test matches the width.
            double image_min = Math.min(image_width, image_height);
            float image_after_scale_w;//目标图片宽
            float image_after_scale_h;//目标图片高
            double image_ratioWH;
            float sx;
            float sy;
            LogUtils.d("tiny image src w: " + image_width);
            LogUtils.d("tiny image src h " + image_height);
            // Worked example for this branch: slot 200x300, image 300x400. The width is fitted,
            // 300 becomes 200, giving a height of 266.67; sx = sy = 0.667. Because 266.67 < 300, a
            // second scale of 1.125 follows and gives 225x300, which covers the slot.
            if (image_min == image_width) {
                image_after_scale_w = width;
                image_ratioWH = image_width / image_height;
                image_after_scale_h = (float) (image_after_scale_w / image_ratioWH);
                sx = (float) (image_after_scale_w / image_width);
                sy = (float) (image_after_scale_h / image_height);
                matrix.postScale(sx,sy,point_w,point_h);

                if(image_after_scale_h < height){
                    // scale again relative to the current size so the height is filled
                    float currentW = image_after_scale_w;
                    float currentH = image_after_scale_h;
                    image_ratioWH = currentW / currentH;
                    image_after_scale_h = height;
                    sx = (float) (image_after_scale_h * image_ratioWH) / currentW;
                    sy = image_after_scale_h / currentH;

                    matrix.postScale(sx,sy,point_w,point_h);
                }

            }else {
                // Worked example for this branch: slot 100x200, image 400x300. The height is
                // fitted, 300 becomes 200, and the width comes out at 266.67 with scale 0.667.
                // Since 266.67 is at least 100, no second scale is needed.
                image_after_scale_h = height;
                image_ratioWH = image_width / image_height;
                image_after_scale_w = (float) (image_after_scale_h * image_ratioWH);
                sx = (float) (image_after_scale_w / image_width);
                sy = (float) (image_after_scale_h / image_height);
                matrix.postScale(sx,sy,point_w,point_h);

                if(image_after_scale_w < width){
                    // scale again relative to the current size so the width is filled
                    float currentW = image_after_scale_w;
                    float currentH = image_after_scale_h;
                    image_ratioWH = currentW / currentH;
                    image_after_scale_w = width;
                    image_after_scale_h = (float) (image_after_scale_w / image_ratioWH);
                    sx = image_after_scale_w / currentW;
                    sy = image_after_scale_h / currentH;
                    matrix.postScale(sx,sy,point_w,point_h);
                }
            }
            LogUtils.e("matrixx    postScale    " + matrix.toShortString());
            // The matrix string is written back into the model, where resolve later gives it to
            // ImageItemAttrs.setAffine.
            _model.setImage_affine(UIUtil.matrixToString(matrix));
            LogUtils.e("设置matrix = " + matrix);
        }
    }

    /**
     * @Description:解析画布数据生成画布
     */
    public void resolve(final Model model, final ViewGroup parentLayout, GroupItemAttrs parentItemAttrs) {
        // Builds the views for one model. A top-level group, where parentItemAttrs is null, resets
        // the frame and waits for layout. A nested group inherits its parent's ratios and is
        // attached once its background loads. Text, image and picture models become attrs objects
        // handed to RenderLayout.addView. Any exception is printed and swallowed, which can leave
        // a page partly built.
        isFirst = true;
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
                //设置最底层元素，即第一层元素
                if (parentItemAttrs == null) {
                    // Clears the previous page from parentLayout, the same way onStop does, before
                    // the new page is built.
                    for (int i = 0; i < parentLayout.getChildCount(); i++) {
                        View view = parentLayout.getChildAt(i);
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
                    parentLayout.removeAllViews();
                    for (com.bumptech.glide.request.target.SimpleTarget<Bitmap> target:targets) {
                        if(target != null){
                            Glide.clear(target);
                        }
                    }
                    targets.clear();

                    // Removes the previous page's positioning listener, so listeners do not pile
                    // up across page switches.
                    if (ogll != null) {
                        parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
                        ogll = null;
                    }


                    //当初始完成后确定布局的宽高
                    ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on every layout pass until the next top-level resolve removes
                            // it. Each time, setup runs again and the root child's bounds are
                            // forced to the fitted px/py/width/height, whatever RelativeLayout
                            // chose.
                            View view = parentLayout.getChildAt(0);
                            if (view != null) {
                                BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
                                setup(attrs);
                                view.setTag(attrs);
                                view.layout((int) attrs.getPx(), (int) attrs.getPy(), (int) attrs.getPx() + (int) attrs.getWidth(), (int) attrs.getPy() + (int) attrs.getHeight());
                            }
                        }
                    };

                    // The progress bar stays visible until the background callback attaches the
                    // page.
                    pb_mpb.setVisibility(View.VISIBLE);
                    ViewTreeObserver treeObserver = parentLayout.getViewTreeObserver();
                    // A one-shot listener that waits for the first layout, so setup can read real
                    // sizes from rl_frame. It unregisters itself after the catch, so it is removed
                    // even when building fails.
                    treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                long t1 = System.currentTimeMillis();
                                LogUtils.e("onGlobalLayout");
                                final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                                globalItemAttrs.setId(model.getItem_id());//设置id
                                globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));//模型原始宽
                                globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));//模型原始高
                                setup(globalItemAttrs);

                                // Runs once per work. The ratios of the page being rendered are
                                // applied to the image matrices of every page, and restored works
                                // skip this because onCreate set the flag.
                                if(!work.isInitAffine()){
                                    work.setInitAffine(true);
                                    WorkDao wd = new WorkDao(MakePhotoBook.this);
                                    wd.updateWork(work);
                                    for (int i = 0; i < work.getDetail().size(); i++) {
                                        Model _model = work.getDetail().get(i);
                                        initAffine(_model,globalItemAttrs);
                                    }
                                }

                                final RenderLayout renderLayout = new RenderLayout(MakePhotoBook.this);
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                renderLayout.setModel(model);

                                // The background loads asynchronously. The callback moves view
                                // work to the UI thread. The children are built and ogll is
                                // registered before the root is added, so the layout pass that
                                // addView triggers already positions the root.
                                UIUtil.loadBitmap(MakePhotoBook.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                                    @Override
                                    public void onLoad(final Bitmap bitmap) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                for (final Model _mi : model.getGroup_children()) {
                                                    resolve(_mi, renderLayout, globalItemAttrs);
                                                }
                                                ViewTreeObserver observer = parentLayout.getViewTreeObserver();
                                                observer.addOnGlobalLayoutListener(ogll);
                                                parentLayout.addView(renderLayout);

                                                pb_mpb.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                                long t2 = System.currentTimeMillis();
                                LogUtils.e("t = " + (t2 - t1));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                } else {
                    // A nested group takes its ratios from the parent page. convert is called only
                    // after the ratios and the origin size and position are set.
                    ratio = Double.parseDouble(model.getWidth()) / Double.parseDouble(model.getHeight());
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());//设置id
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();

                    final RenderLayout renderLayout = new RenderLayout(this);

                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setModel(model);
                    renderLayout.setLayoutParams(vlp);

                    UIUtil.loadBitmap(MakePhotoBook.this, model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
                        @Override
                        public void onLoad(final Bitmap bitmap) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    }
                                    // A nested group is attached only when its background callback
                                    // runs. A null bitmap leaves it without a background, and its
                                    // children are resolved only after that.
                                    parentLayout.addView(renderLayout);

                                    for (final Model _mi : model.getGroup_children()) {
                                        resolve(_mi, renderLayout, globalItemAttrs);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_TEXT)) {
                // Text attrs take the text, the default text, the size and the maximum character
                // count from the model. The cast is needed because the addView(attrs) overload
                // belongs to RenderLayout.
                TextItemAttrs textItemAttrs = new TextItemAttrs();
                textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
                textItemAttrs.setId(model.getItem_id());//设置id
                textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                textItemAttrs.convert();
                textItemAttrs.setText(model.getText_text());
                textItemAttrs.setDefaultText(model.getText_defaultText());
                textItemAttrs.setSize(model.getText_size());
                textItemAttrs.setMaxCount(model.getText_maxCount());
                textItemAttrs.setModel(model);
                ((RenderLayout) parentLayout).addView(textItemAttrs);
            } else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
                // The image source and affine come from setImageInfo and initAffine, and the mask
                // name from the template.
                ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
                imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
                imageItemAttrs.setId(model.getItem_id());//设置id
                imageItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                imageItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                imageItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                imageItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                imageItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                imageItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                imageItemAttrs.convert();
                imageItemAttrs.setMaskName(model.getImage_mask());
                imageItemAttrs.setImageName(model.getImage_src());
                imageItemAttrs.setAffine(model.getImage_affine());
                imageItemAttrs.setModel(model);
                LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
                ((RenderLayout) parentLayout).addView(imageItemAttrs);
            } else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)) {
                // Picture attrs use the same geometry steps as the other items, plus the picture
                // source.
                PictureItemAttrs pictureItemAttrs = new PictureItemAttrs();
                pictureItemAttrs.setType(BaseItemAttrs.TYPE_PICTURE);
                pictureItemAttrs.setPicture_src(model.getPicture_src());
                pictureItemAttrs.setId(model.getItem_id());//设置id
                pictureItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                pictureItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                pictureItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                pictureItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                pictureItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                pictureItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                pictureItemAttrs.convert();
                pictureItemAttrs.setModel(model);
                ((RenderLayout) parentLayout).addView(pictureItemAttrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Kept so that the next top-level resolve can unregister it.
     */
    ViewTreeObserver.OnGlobalLayoutListener ogll;


    /**
     * Looks up the system navigation bar height by resource name and returns 0 when the platform
     * defines no such dimension.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        Resources res = getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Fits a page of the given origin aspect ratio into rl_frame. It sets the pixel size, offset
     * and the ratios from fitted size to origin size on the attrs, then returns the same object.
     * rl_frame must already be laid out; a width or height of 0 gives a degenerate fit.
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {

        double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
        int screenRealHeight = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            // getRealMetrics is called by reflection. If that fails, screenRealHeight stays 0 and
            // the simpler branch below is used.
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, realDisplayMetrics);
            screenRealHeight = realDisplayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fallback: the page sits 20dp from the top and is not centred vertically.
        if (screenRealHeight <= 0) {

            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int paddingSize = UIUtil.getInstance(this).convertDIP2PX(20);

            double py = paddingSize;
            int height = frameHeight - (2 * paddingSize);
            int width = (int) (height * ratio);

            // The height shrinks by 20 px until the width fits inside the frame. Example: frame
            // width 1000, usable height 1380 and ratio 1.5 start at width 2070; 36 steps give
            // height 660 and width 990.
            while (width >= frameWidth) {
                height = height - 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            // Integer division happens before the widening, so an odd leftover loses half a pixel.
            // Example: (1000-990)/2 gives px 5.
            double px = (frameWidth - width) / 2;
            double ratioW = (double) width / baseItemAttrs.getWidth_origin();
            double ratioH = (double) height / baseItemAttrs.getHeight_origin();

            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(height);
            baseItemAttrs.setRatioW(ratioW);
            baseItemAttrs.setRatioH(ratioH);
            baseItemAttrs.setPx(px);
            baseItemAttrs.setPy(py);
            return baseItemAttrs;
        } else {
            // 获取屏幕可见区域高度
            Rect rect = new Rect();
            // The bottom of the visible frame equals the real screen height when the navigation
            // bar does not take screen space. In that case its height is taken off the frame
            // before fitting.
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int visibleHeight = rect.bottom;

            int frameWidth = rl_frame.getWidth();
            int frameHeight = rl_frame.getHeight();
            int paddingSize = UIUtil.getInstance(this).convertDIP2PX(20);
            if (visibleHeight == screenRealHeight) {
                int navHeight = getNavigationBarHeight();
                frameHeight -= navHeight;
            }
            int height = frameHeight - (2 * paddingSize);
            int width = (int) (height * ratio);

            while (width >= frameWidth) {
                height = height - 20;
                width = (int) (height * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + height);
            }
            double px = (frameWidth - width) / 2;
            // Centred in the full rl_frame height, even when the fit used a reduced height.
            // Example: frame 1500, height 1380 gives py 60.
            double py = (rl_frame.getHeight() - height) / 2;
            // Both ratios come out nearly equal. They differ only by the int truncation of width.
            // Example: origin 800x1200 fitted to 920x1380 gives 1.15 for both.
            double ratioW = (double) width / baseItemAttrs.getWidth_origin();
            double ratioH = (double) height / baseItemAttrs.getHeight_origin();

            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(height);
            baseItemAttrs.setRatioW(ratioW);
            baseItemAttrs.setRatioH(ratioH);
            baseItemAttrs.setPx(px);
            baseItemAttrs.setPy(py);
            return baseItemAttrs;
        }
    }

    /**
     * @Description:更新和保存本次作品
     */
    public void updateWork() {
        // Does nothing before the first render, or while a page is being rebuilt and the root
        // RenderLayout is not attached.
        if (rl_frame == null || !(rl_frame.getChildAt(0) instanceof RenderLayout)) {
            return;
        }
        RenderLayout rootlayout = (RenderLayout) rl_frame.getChildAt(0);
        // The saved model replaces the page at the index in rl_frame's tag. The whole work, images
        // included, is then written back through WorkDao.
        Model model = rootlayout.save();
        int nowIndex = (int) rl_frame.getTag();
        List<Model> models = work.getDetail();
        models.remove(nowIndex);
        models.add(nowIndex, model);
        work.setThumbs_local(images);
        WorkDao wd = new WorkDao(MakePhotoBook.this);
        wd.updateWork(work);
    }

    /**
     * The image item that the change, turn and mirror buttons act on. onActivityResult also uses
     * it after the photo picker returns.
     */
    ImageItem imageItem_change;

    /**
     * Shows the edit bar under an image item. Any previous bar is removed first. When isBlink is
     * true, the bar starts transparent, gets no click listeners and is animated by blinkButtons.
     */
    public void showButtons(ImageItem imageItem, RenderLayout mpb_buttons_owner, boolean isBlink) {
        hideButtons();
        imageItem_change = imageItem;
        this.mpb_buttons_owner = mpb_buttons_owner;
        mpb_buttons = (RelativeLayout) View.inflate(this, R.layout.mpb_buttons, null);

        int px = 0;
        int py = 0;

        // Adds up the offsets of each enclosing RenderLayout until the first ancestor of another
        // type, which is expected to be rl_frame. px and py then become frame coordinates,
        // truncated to int.
        ViewParent viewParent = imageItem.getParent();
        while (viewParent instanceof RenderLayout) {
            View view = (View) viewParent;
            px += view.getX();
            py += view.getY();
            viewParent = view.getParent();
        }
        px += imageItem.getX();
        py += imageItem.getY();
        // Adding the item height puts the bar's top edge at the item's bottom edge.
        py += imageItem.getHeight();

        int height = UIUtil.getInstance(this).convertDIP2PX(50);

        // When less than 50dp is left below the item, the bar moves up by its own height and
        // overlaps the item's lower edge. Example: frame 1500, bottom 1450, bar 150 px gives py
        // 1300.
        if (((View) viewParent).getHeight() - py < height) {
            py -= height;
        }

        LogUtils.e("px = " + px + ",py = " + py);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(UIUtil.getInstance(this).convertDIP2PX(147), height);
        rlp.setMargins(px, py, 0, 0);
        mpb_buttons.setLayoutParams(rlp);

        if (isBlink) {
            mpb_buttons.setAlpha(0);
        } else {
            RelativeLayout rl_mpb_change = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_change);
            rl_mpb_change.setOnClickListener(this);

            RelativeLayout rl_mpb_turn = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_turn);
            rl_mpb_turn.setOnClickListener(this);

            RelativeLayout rl_mpb_mirror = (RelativeLayout) mpb_buttons.findViewById(R.id.rl_mpb_mirror);
            rl_mpb_mirror.setOnClickListener(this);
        }
        // Added directly to rl_frame, so hideButtons can remove it from there.
        rl_frame.addView(mpb_buttons);
        if (isBlink) {
            blinkButtons();
        }
    }

    /**
     * Fades mpb_buttons in over 500ms. At each end the animator reverses, so it keeps fading in
     * and out until this bar is no longer the current, attached one. Values 1..100 map to alpha
     * 0.01..1.
     */
    public void blinkButtons() {
        // The bar is captured at call time. A later showButtons that replaces mpb_buttons then
        // stops this animation.
        final RelativeLayout blinkingBar = mpb_buttons;
        ValueAnimator boerderAnimator = ValueAnimator.ofInt(1, 100);
        boerderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private FloatEvaluator mEvaluator = new FloatEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentValue = (Integer) animator.getAnimatedValue();
                float fraction = currentValue / 100f;
                Float alpha = mEvaluator.evaluate(fraction, 0, 1);
                // Listeners are removed before cancel. cancel also ends the animator, and
                // otherwise the end listener would call reverse and start it again.
                if (mpb_buttons == null || mpb_buttons != blinkingBar || blinkingBar.getParent() == null) {
                    animator.removeAllListeners();
                    animator.cancel();
                } else {
                    mpb_buttons.setAlpha(alpha);
                }
            }
        });

        // Each end starts the animation in the other direction, so alpha keeps going back and
        // forth between 0.01 and 1.
        boerderAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator va = (ValueAnimator) animation;
                va.reverse();
            }
        });
        boerderAnimator.setDuration(500).start();
    }

    /**
     * rl_frame must be non-null whenever mpb_buttons is set, which holds because the bar is only
     * ever added to rl_frame.
     */
    public void hideButtons() {
        if (mpb_buttons != null) {
            rl_frame.removeView(mpb_buttons);
            mpb_buttons_owner = null;
            mpb_buttons = null;
        }
    }

    /**
     * rl_frame is not looked up here. It exists only after initData inflates vs_frame.
     */
    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);
        ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
        ll_titlebar_right.setOnClickListener(this);
        rl_frame_wrapper = (RelativeLayout) findViewById(R.id.rl_frame_wrapper);
        ll_mpb_thumbs_wrapper = (LinearLayout) findViewById(R.id.ll_mpb_thumbs_wrapper);
        tv_mpb_thumbs = (TextView) findViewById(R.id.tv_mpb_thumbs);
        pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
        vs_frame = (ViewStub) findViewById(R.id.vs_frame);
    }

    @Override
    public void onClick(View view) {
        // The three edit-button cases use mpb_buttons_owner and imageItem_change. Both are set
        // only by showButtons, and those buttons get listeners only when the bar is not blinking.
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                doFinish();
                break;
            // Saves first, so the work stored by id is up to date before the preview opens.
            case R.id.ll_titlebar_right:
                updateWork();
                ScApplication.getInstance().sendTouchImageEvent(sendcout);
                sendcout++;
                String work_string = JSON.toJSONString(work);
                LogUtils.e("work_string = " + work_string);
                Intent intent = new Intent(MakePhotoBook.this, PhotoBookPreview.class);
                intent.putExtra("workId", work.getMid());
                startActivity(intent);
                break;
            // imageItem_change is kept so onActivityResult can apply the picked photo to it.
            case R.id.rl_mpb_change:
                //隐藏edit的东西
                mpb_buttons_owner.hideBorder();
                hideButtons();
                Intent intent1 = new Intent(MakePhotoBook.this, ChoosePhotoAlbum.class);
                intent1.putExtra("isChange", true);
                startActivityForResult(intent1, 0);
                break;
            // The turn and mirror actions are applied at once, and the item reference is dropped.
            case R.id.rl_mpb_turn:
                mpb_buttons_owner.hideBorder();
                hideButtons();
                imageItem_change.turn(90);
                imageItem_change = null;
                break;
            case R.id.rl_mpb_mirror:
                mpb_buttons_owner.hideBorder();
                hideButtons();
                imageItem_change.mirror();
                imageItem_change = null;
                break;
        }
    }

    /**
     * Back is always consumed and shows the discard dialog instead of finishing straight away.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOnKeyDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isOnKeyDown = true;
            doFinish();
        } else {
            isOnKeyDown = super.onKeyDown(keyCode, event);
        }
        return isOnKeyDown;
    }

    /**
     * Asks for confirmation before discarding. Only the confirming callback deletes the work and
     * leaves; the other one just closes the dialog.
     */
    public void doFinish() {
        ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
            @Override
            public void onTrigger() {
                ScApplication.getInstance().dismissDialog();
                WorkDao wd = new WorkDao(MakePhotoBook.this);
                // Deletes the stored work. The null check covers the restore failure in onCreate,
                // where work is null.
                if (work != null) {
                    wd.deleteWorkByID(work.getMid());
                }

                // CLEAR_TOP with SINGLE_TOP returns to an existing Main and removes the activities
                // above it.
                Intent intent = new Intent(MakePhotoBook.this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }, new ScDialog.OnTriggerlistener() {
            @Override
            public void onTrigger() {
                ScApplication.getInstance().dismissDialog();
            }
        });
        dialog.setCancelText("是");
        dialog.setConfirmText("取消");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        work = null;
        // Because rl_frame is static, it may already belong to a newer instance of this screen. It
        // is cleared only when it was created with this activity's context.
        if (rl_frame != null && rl_frame.getContext() == this) {
            rl_frame = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked; any result carrying an "image" extra is
        // applied to imageItem_change.
        if (data != null && data.getSerializableExtra("image") != null) {
            Image image = (Image) data.getSerializableExtra("image");
            Model model = imageItem_change.getModel();
            model.setImage_src(image.getPath());
            model.setImage_local(image.getPath());
            // The affine is reset to identity, and initAffine then fits the new photo to the slot
            // using the item's own attrs, as it does for a template image.
            model.setImage_affine("[[1.0, 0.0, 0.0][0.0, 1.0, 0.0][0.0, 0.0, 1.0]]");
            initAffine(model,imageItem_change.getAttrs());
        }
        imageItem_change = null;
    }
}
