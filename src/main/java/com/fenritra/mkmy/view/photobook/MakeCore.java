/*
 * Renders one page of a Work as nested views inside a Fragment: onCreateView picks the page model
 * by its index argument and hands it to resolve, which walks the model tree recursively. The root
 * group waits for the first layout pass so the frame has a size, then setup fits the page's
 * original width and height into that frame and yields scale ratios. Nested groups and images copy
 * those ratios from their parent and convert their own original sizes and positions. Group
 * backgrounds come from loadBitmap, whose callback can arrive off the UI thread, so the group
 * branches post their view changes back with runOnUiThread. Children of a group are resolved only
 * after its background callback arrives.
 */
package com.fenritra.mkmy.view.photobook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MakeCore extends Fragment {
    public static MakeCore instance;
    Activity activity;
    Work work;
    RelativeLayout rl_frame;
    /**
     * Every bitmap decoded by loadBitmap for this fragment is appended here; decoder threads add
     * to it concurrently, so each add is synchronized on the list itself.
     */
    List<Bitmap> bitmaps = new ArrayList<>();
    public MakeCore() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.e("onAttach");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.e("onDestroyView");
        // The check keeps a newer page's registration: if another MakeCore created its view after
        // this one, instance already points there and is left alone.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.e("onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.e("onDetach");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.e("onCreateView");
        // Holds whichever fragment last created its view, until that view is destroyed. With several pages alive, only the most
        // recent one is reachable through this field.
        instance = this;
        // The context is cast to Activity because runOnUiThread, the window manager and the decor
        // view used later all need the hosting activity.
        activity = (Activity) getContext();
        Bundle arg=getArguments();
        // The arguments must carry a serializable "work" and an int "index"; index selects which
        // entry of work.getDetail() this page renders.
        work = (Work) arg.getSerializable("work");
        int index = arg.getInt("index");
        rl_frame = (RelativeLayout) View.inflate(getContext(), R.layout.make_pb_stub, null);
        rl_frame.setTag(index);
        // rl_frame has no measured size yet at this point; the root-group branch of resolve defers
        // all sizing to a layout listener.
        resolve(work.getDetail().get(index), rl_frame, null);
        return rl_frame;
    }

    @SuppressLint("NewApi")
    public void resolve(final Model model, final ViewGroup parentLayout, final GroupItemAttrs parentItemAttrs) {
        try {
            if (model.getType().equals(BaseItemAttrs.TYPE_GROUP)) {
                if (parentItemAttrs == null) {
                    //根分组
                    parentLayout.removeAllViews();
                    // Sizing needs the frame's measured width and height, which exist only after
                    // layout, so the work runs in a global layout listener; old content is cleared
                    // first so the rendered page becomes child 0.
                    ViewTreeObserver treeObserver = parentLayout.getViewTreeObserver();
                    treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                long t1 = System.currentTimeMillis();
                                LogUtils.e("onGlobalLayout");
                                // Removed at once so the page is built a single time, even though
                                // global layout fires again on later passes.
                                parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                                globalItemAttrs.setId(model.getItem_id());
                                globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                                globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                                // setup fills width, height, ratioW, ratioH, px and py from the
                                // origin size and the current frame size; these ratios are what
                                // every descendant copies.
                                setup(globalItemAttrs);
                                final RenderLayout renderLayout = new RenderLayout(getContext());
                                ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                                renderLayout.setTag(globalItemAttrs);
                                renderLayout.setLayoutParams(vlp);
                                loadBitmap(model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), new OnLoadlistener() {
                                    @Override
                                    public void onLoad(final Bitmap bitmap) {
                                        // The listener may be called on a decoder thread, so all
                                        // view work is posted to the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                                // Children are resolved into renderLayout before it
                                                // is attached, each receiving globalItemAttrs as its
                                                // parent so they share the page's ratios.
                                                for (Model childModel : model.getGroup_children()) {
                                                    resolve(childModel, renderLayout, globalItemAttrs);
                                                }
                                                ViewTreeObserver treeObserver = parentLayout.getViewTreeObserver();
                                                // This listener stays registered; on each later
                                                // layout pass it re-runs setup on child 0 and lays
                                                // it out at px, py with the fitted size, so the page
                                                // is re-fitted from the frame's current size.
                                                treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        View view = parentLayout.getChildAt(0);
                                                        if (view != null) {
                                                            BaseItemAttrs attrs = (BaseItemAttrs) parentLayout.getChildAt(0).getTag();
                                                            setup(attrs);
                                                            view.setTag(attrs);
                                                            view.layout((int) attrs.getPx(), (int)attrs.getPy(), (int)attrs.getPx()+(int)attrs.getWidth(), (int)attrs.getPy()+(int)attrs.getHeight());
                                                        }
                                                    }
                                                });
                                                // Added after the listener is registered, so the
                                                // layout pass triggered by attaching it already runs
                                                // that listener with renderLayout as child 0.
                                                parentLayout.addView(renderLayout);
                                            }
                                        });
                                    }
                                });
                                long t2 = System.currentTimeMillis();
                                LogUtils.e("t = " + (t2 - t1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // A nested group copies the parent's ratios and sets its own origin size and
                    // position; convert() runs only after all of these are set, and getWidth and
                    // getHeight are read after it.
                    final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
                    globalItemAttrs.setId(model.getItem_id());
                    globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                    globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                    globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                    globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                    globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                    globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                    globalItemAttrs.convert();
                    final RenderLayout renderLayout = new RenderLayout(getContext());
                    ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight());
                    renderLayout.setTag(globalItemAttrs);
                    renderLayout.setLayoutParams(vlp);
                    loadBitmap(model.getGroup_bg(), (int) globalItemAttrs.getWidth(), (int) globalItemAttrs.getHeight(), new OnLoadlistener() {
                        @Override
                        public void onLoad(final Bitmap bitmap) {
                            activity.runOnUiThread(new Runnable() {
                                @SuppressLint("NewApi")
                                @Override
                                public void run() {
                                    // Unlike the root branch, a missing background leaves the
                                    // group with no background drawable.
                                    if (bitmap != null)
                                        renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                                    // Here the group is attached before its children are resolved.
                                    parentLayout.addView(renderLayout);
                                    for (Model childModel : model.getGroup_children()) {
                                        resolve(childModel, renderLayout, globalItemAttrs);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)) {
                //子图片
                ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
                // Image nodes read parentItemAttrs, so they are only valid inside a group; at the
                // root it is null and the resulting exception is caught below.
                imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
                imageItemAttrs.setId(model.getItem_id());
                imageItemAttrs.setRatioW(parentItemAttrs.getRatioW());
                imageItemAttrs.setRatioH(parentItemAttrs.getRatioH());
                imageItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
                imageItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
                imageItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
                imageItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
                imageItemAttrs.convert();
                // Mask and image names are stored as given; the cast below needs parentLayout to
                // be a RenderLayout, which both group branches supply.
                imageItemAttrs.setMaskName(model.getImage_mask());
                imageItemAttrs.setImageName(model.getImage_src());
                LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
                ((RenderLayout) parentLayout).addView(imageItemAttrs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers a bitmap for path to listener. An empty or null path calls onLoad(null) at once on
     * the calling thread; otherwise RequestUtil.getFile looks the path up with the work's
     * fatherzip and hands back a File, which is decoded on a new thread. Glide's get() blocks
     * until decoding ends, which is why it runs off the UI thread, and onLoad is then called from
     * that worker thread.
     */
    public void loadBitmap(final String path, final int width, final int height, final OnLoadlistener listener) {
        LogUtils.e("loadBitmap = " + path);
        if (TextUtils.isEmpty(path)) {
            listener.onLoad(null);
        } else {
            RequestUtil ru = new RequestUtil();
            ru.getFile(false, path, "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
                @Override
                public void onDone(final File file) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The bitmap is requested at width by height, the fitted size
                                // computed by setup or convert, not the image's source size.
                                Bitmap myBitmap = Glide.with(MakeCore.this).load(file.getAbsolutePath()).asBitmap().into(width, height).get();
                                synchronized (bitmaps) {
                                    bitmaps.add(myBitmap);
                                }
                                listener.onLoad(myBitmap);
                            } catch (Exception e) {
                                // If decoding fails, the listener gets null, so that group is
                                // still built, without a background.
                                e.printStackTrace();
                                listener.onLoad(null);
                            }
                        }
                    }).start();
                }
            }, null);
        }
    }

    /**
     * 重新适配计算父布局和子布局的宽高、坐标,初始化或者分组时用到
     */
    public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs) {
        int width;
        int height;
        // ratio is origin width over height, e.g. 800 by 600 gives 1.333; the fitted width is
        // always derived from the fitted height through it.
        double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
        //获取屏幕真实高度
        int screenRealHeight = 0;
        // The real display height is read from Display.getRealMetrics through reflection; any
        // failure leaves screenRealHeight at 0, which selects the fallback branch below that makes
        // no navigation bar adjustment.
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Class c;
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            screenRealHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback: start from the frame height minus 20dp top and bottom, then lower the height
        // by 20px until the width it implies is narrower than the frame. With a 1080x1600 frame,
        // 60px padding and ratio 1.0, h starts at 1480 with width 1480; after 21 steps h is 1060,
        // width 1060, and px is (1080 - 1060) / 2 = 10.
        if (screenRealHeight <= 0) {
            int horizontalBorderWith = rl_frame.getWidth();
            int vertiacalBorderWith = rl_frame.getHeight();
            int paddingTop = 20;
            paddingTop = UIUtil.getInstance(getContext()).convertDIP2PX(paddingTop);
            int h = vertiacalBorderWith - 2 * paddingTop;
            width = (int) (h * ratio);
            while (width >= horizontalBorderWith) {
                h = h - 20;
                width = (int) (h * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + h);
            }
            // The subtraction and division are int arithmetic, so an odd margin is already
            // truncated before Math.floor sees it.
            double px = Math.floor((horizontalBorderWith - width) / 2);
            // ratioW and ratioH scale origin units to pixels; they can differ slightly because
            // width was truncated to an int.
            double ratioW = width / baseItemAttrs.getWidth_origin();
            double ratioH = h / baseItemAttrs.getHeight_origin();
            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(h);
            baseItemAttrs.setRatioW(ratioW);
            baseItemAttrs.setRatioH(ratioH);
            baseItemAttrs.setPx(px);
            // In this branch py is just the top padding, so the page sits at the top instead of
            // being centred vertically.
            baseItemAttrs.setPy(paddingTop);
        } else {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // rect.bottom is the bottom edge of the window's visible area in screen coordinates.
            int visibleHeight = rect.bottom;
            //计算边距
            int horizontalBorderWith = rl_frame.getWidth();
            int vertiacalBorderWith = rl_frame.getHeight();
            int paddingTop = 20;
            paddingTop = UIUtil.getInstance(getContext()).convertDIP2PX(paddingTop);
            // When the visible area reaches the real screen bottom, the navigation bar's height is
            // taken off the usable height before fitting.
            if (visibleHeight == screenRealHeight) {
                //如果存在虚拟键
                int navigationBarHeight = ScApplication.getInstance().getNavigationBarHeight();
                vertiacalBorderWith -= navigationBarHeight;
            }
            int h = vertiacalBorderWith - 2 * paddingTop;
            width = (int) (h * ratio);
            while (width >= horizontalBorderWith) {
                h = h - 20;
                width = (int) (h * ratio);
                LogUtils.e("setup width = " + width);
                LogUtils.e("setup height = " + h);
            }
            double px = Math.floor((horizontalBorderWith - width) / 2);
            // The vertical offset centres the page within the full frame height, not the height
            // reduced by the navigation bar; int division truncates again.
            double py = (rl_frame.getHeight() - h) / 2;
            double ratioW = width / baseItemAttrs.getWidth_origin();
            double ratioH = h / baseItemAttrs.getHeight_origin();
            baseItemAttrs.setWidth(width);
            baseItemAttrs.setHeight(h);
            baseItemAttrs.setRatioW(ratioW);
            baseItemAttrs.setRatioH(ratioH);
            baseItemAttrs.setPx(px);
            baseItemAttrs.setPy(py);
        }
        // The same object is returned after being filled in, so callers may ignore the return
        // value, as resolve does.
        return baseItemAttrs;
    }

    /**
     * 动态计算图片加载完后，到主线程执行命令
     */
    public interface OnLoadlistener {
        /**
         * Receives the decoded bitmap, or null for an empty path or a failed decode; it may run on
         * the calling thread or on a worker thread.
         */
        void onLoad(Bitmap bitmap);
    }
}
