package com.fenritra.mkmy.view.lightalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.MakeGuide;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The light, magnet album and photo wall screens as a user drives them: the list, its info, the
 * photos, the guide, the preview of the whole layout, an editor's Make screen, the upload and the
 * cart. Shared by the job tests of the three products.
 */
public final class Albums {
    private Albums() {
    }

    /** Two photos (red, then green) in the device's Camera folder, the only ones listed. */
    public static void photos() throws Exception {
        Harness.clearPhotos();
        Harness.photo("Camera", "red", 800, 600, 0xff3366);
        Harness.photo("Camera", "green", 600, 800, 0x33ff66);
    }

    /** The list (downloading the template) → its cover → Info. */
    public static Activity listToInfo(final Activity l, Class<? extends Activity> info, String name) throws Exception {
        final ViewGroup rows = (ViewGroup) l.findViewById(R.id.ll_rah_main);
        Harness.waitFor("the list", () -> rows.getChildCount() > 0);
        final View loading = rows.getChildAt(0).findViewById(R.id.rl_loading);
        if (loading.getVisibility() == View.VISIBLE) {
            Harness.click(loading);
            Harness.waitFor("the template", () -> loading.getVisibility() == View.GONE);
        }
        Harness.screenshot(l, name + "-1-list");
        Harness.click(rows.getChildAt(0).findViewById(R.id.dv_rahl_item));
        return waitNext(l, info, name + "-2-info");
    }

    /** Info's start → the first {@code n} photos → the guide (first time) → the preview with every editor filled. */
    public static <P extends Activity> P infoToPreview(Activity info, int start, int n, Class<P> preview, String name)
            throws Exception {
        Harness.click(info.findViewById(start));
        Harness.waitFor("the photo album", () -> shadowOf(info).peekNextStartedActivity() != null);
        ChoosePhotoImage image = Harness.pickPhotos(info, n, false);
        MakeGuide guide = Harness.next(image, MakeGuide.class);
        Harness.screenshot(guide, name + "-3-guide");
        Harness.click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_make_guide));
        P p = Harness.next(guide, preview);
        final ViewGroup frame = (ViewGroup) p.findViewById(R.id.rl_frame);
        final int editors = n;
        Harness.waitFor("the layout with every editor filled",
                () -> editorColors(frame).size() == editors && !editorColors(frame).contains(0xffffffff));
        Harness.screenshot(p, name + "-4-preview");
        return p;
    }

    /**
     * Taps editor {@code index} of the preview, changes its photo on the Make screen to the first
     * photo of the album (red), and hands the edit back; returns when the preview shows it.
     */
    public static void changePhoto(final Activity preview, int index, Class<? extends Activity> makeCls, String name)
            throws Exception {
        final ViewGroup frame = (ViewGroup) preview.findViewById(R.id.rl_frame);
        Harness.tap(Harness.find(frame, EditorItem.class, index));
        Activity make = Harness.next(preview, makeCls);
        final ViewGroup page = (ViewGroup) make.findViewById(R.id.rl_frame);
        Harness.waitFor("the editor's page", () -> Harness.find(page, ImageItem.class, 0) != null
                && Harness.find(page, ImageItem.class, 0).getImageBitmap() != null);
        Harness.screenshot(make, name + "-5-make");
        Harness.tap(Harness.find(page, ImageItem.class, 0));
        Harness.click(make.findViewById(R.id.rl_mpb_change));
        away(make);
        Harness.pickPhotos(make, 1, true);
        back(make);
        Harness.waitFor("the changed page", () -> Harness.find(page, ImageItem.class, 0) != null
                && Harness.find(page, ImageItem.class, 0).getImageBitmap() != null);
        Harness.screenshot(make, name + "-6-make-changed");
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        Harness.returnResult(make, preview);
        final int at = index;
        Harness.waitFor("the edit in the preview", () -> editorColors(frame).size() > at && red(editorColors(frame).get(at)));
        Harness.screenshot(preview, name + "-7-preview-edited");
    }

    /** The right title button, login when asked, the upload, PreBuy's buy button → the cart with its line. */
    public static Cart uploadToCart(final Activity preview, String phone, String name) throws Exception {
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, phone);
        final PreBuy buy = (PreBuy) waitNext(preview, PreBuy.class, name + "-8-prebuy");
        Harness.click(buy.findViewById(R.id.rcpb_buy));
        final Cart cart = (Cart) waitNext(buy, Cart.class, null);
        Harness.waitFor("the cart's line", () -> cart.findViewById(R.id.tv_cart_name) != null
                && ((android.widget.TextView) cart.findViewById(R.id.tv_cart_name)).length() > 0);
        Harness.screenshot(cart, name + "-9-cart");
        return cart;
    }

    /** Waits until {@code from} starts {@code cls}, then starts it (and writes its screen when named). */
    public static Activity waitNext(final Activity from, Class<? extends Activity> cls, String screen) throws Exception {
        Harness.waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Activity a = Harness.next(from, cls);
        if (screen != null) {
            Harness.screenshot(a, screen);
        }
        return a;
    }

    /** A view of the app's dialog (ScDialog) showing over the activity, or null. */
    public static View dialogView(Activity a, int id) {
        android.support.v4.app.Fragment d = ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("ScDialog");
        return d == null || d.getView() == null ? null : d.getView().findViewById(id);
    }

    public static boolean red(int color) {
        return android.graphics.Color.red(color) > 0xc0 && android.graphics.Color.green(color) < 0x60
                && android.graphics.Color.blue(color) > 0x30;
    }

    /** The colour at the centre of each editor, in layout order, as the user sees it. */
    public static List<Integer> editorColors(ViewGroup frame) {
        List<Integer> colors = new ArrayList<Integer>();
        if (frame.getWidth() > 0) {
            Bitmap b = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            frame.draw(new Canvas(b));
            int[] f = new int[2];
            frame.getLocationInWindow(f);
            for (int i = 0; Harness.find(frame, EditorItem.class, i) != null; i++) {
                View v = Harness.find(frame, EditorItem.class, i);
                int[] at = new int[2];
                v.getLocationInWindow(at);
                colors.add(b.getPixel(at[0] - f[0] + v.getWidth() / 2, at[1] - f[1] + v.getHeight() / 2));
            }
        }
        return colors;
    }

    /** The host stops an activity that another one covers... */
    public static void away(Activity a) {
        Harness.controller(a).pause().stop();
    }

    /** ...and, once the result is delivered, restarts it when it is on top again. */
    public static void back(Activity a) {
        Harness.controller(a).restart().resume();
        Harness.idle();
    }
}
