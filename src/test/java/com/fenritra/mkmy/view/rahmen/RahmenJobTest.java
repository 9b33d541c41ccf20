/*
 * Drives the single photo frame and the multi-photo frame through the app under Robolectric
 * against the harness's test server. The shared helper open walks Main, the frame list, the info
 * screen, the album and the guide, and returns the editor's intent. Each test then starts the
 * editor from that intent, edits a photo, logs in and buys through buy. The work is then fetched
 * with doc and its stored pages are checked. The helper views finds image views by class across
 * the window, so the tests can check colours and tap photos.
 */
package com.fenritra.mkmy.view.rahmen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.MakeGuide;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.center.Shop;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.fenritra.mkmy.view.mug.MugJobTest.blue;
import static com.fenritra.mkmy.view.mug.MugJobTest.id;
import static com.fenritra.mkmy.view.mug.MugJobTest.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo frame and the multi-photo frame, as a user makes them: Main's tile, the server's
 * frame list, the info screen, photos, the guide, the frame's editor, "购买" with a login, the
 * upload and PreBuy, into the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class RahmenJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void photoFrameFromMainToTheCart() throws Exception {
        Harness.clearPhotos();
        File blue = Harness.photo("Camera", "frame-blue", 800, 600, 0x3366cc);
        // The editor is built from a controller rather than started through Harness, so the test
        // can drive its pause, stop, restart and resume around the login.
        ActivityController<PhotoFramePreview> c = Robolectric.buildActivity(PhotoFramePreview.class,
                open(0, 1, PhotoFramePreview.class)).setup();
        final PhotoFramePreview frame = c.get();
        Harness.elapse(200);
        // The frame shows one ImageItem, and its middle pixel must be the blue photo's colour
        // before editing.
        Harness.waitFor("the photo in the frame", () -> views(frame, ImageItem.class).size() == 1
                && blue(Harness.colorAtMiddle(views(frame, ImageItem.class).get(0))));
        // Tapping selects the photo, and the turn button then acts on it.
        Harness.tap(views(frame, ImageItem.class).get(0));
        Harness.click(frame.findViewById(R.id.rl_mpb_turn));
        Harness.screenshot(frame, "frame-1-edit");
        Harness.click(frame.findViewById(R.id.ll_titlebar_right));
        // The buy click leads to the login screen. Pausing and stopping the editor, logging in and
        // then resuming it matches the lifecycle of leaving and coming back.
        c.pause().stop().restart();
        Harness.login(frame, "13900000710");
        c.resume();
        Work work = buy(frame, "frame-2-cart");
        JSONObject doc = doc(work);
        Bitmap b = BitmapFactory.decodeFile(new RequestUtil().getFileLoadPath(doc.getString("coverurl")).replaceFirst("^file://", "")); // the local copy of the cover's file id
        assertTrue("the photo on the cover", blue(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
        JSONObject page = doc.getJSONArray("detail").getJSONObject(0);
        JSONObject image = page.getJSONArray("group_children").getJSONObject(0);
        assertEquals(id(blue), image.getString("image_src"));
        // A quarter turn makes the affine's first coefficient the scale times cos 90°, which is 0
        // whatever the scale.
        assertEquals(0, Float.parseFloat(image.getString("image_affine").split(" ")[0]), 1e-3);
        // Reopening the bought work from the shop must open RahmenPreview again.
        Shop.reopen(work, RahmenPreview.class, "frame-3-again");
    }

    @Test
    public void multiPhotoFrameFromMainToTheCart() throws Exception {
        Harness.clearPhotos();
        File blue = Harness.photo("Camera", "more-blue", 800, 600, 0x3366cc);
        File red = Harness.photo("Camera", "more-red", 800, 600, 0xcc3333);
        // This opens the second frame in the list with two photos, so the first slot gets blue and
        // the second gets red.
        final PhotoFrameMorePreview frame = Harness.start(PhotoFrameMorePreview.class, open(1, 2, PhotoFrameMorePreview.class));
        Harness.waitFor("both photos in the frame", () -> views(frame, EditorItem.class).size() == 2
                && blue(Harness.colorAtMiddle(views(frame, EditorItem.class).get(0)))
                && red(Harness.colorAtMiddle(views(frame, EditorItem.class).get(1))));
        Harness.screenshot(frame, "more-1-frame");

        // Tapping the second slot opens that slot's own editor, MakePhotoFrameMore.
        Harness.tap(views(frame, EditorItem.class).get(1));
        final MakePhotoFrameMore make = Harness.next(frame, MakePhotoFrameMore.class);
        Harness.elapse(200);
        Harness.waitFor("the photo in the editor", () -> views(make, ImageItem.class).size() == 1
                && red(Harness.colorAtMiddle(views(make, ImageItem.class).get(0))));
        Harness.tap(views(make, ImageItem.class).get(0));
        Harness.click(make.findViewById(R.id.rl_mpb_mirror));
        Harness.screenshot(make, "more-2-editor");
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        // The editor's result is handed back to the frame, which is then expected to redraw the
        // red slot.
        Harness.returnResult(make, frame);
        Harness.waitFor("the frame again", () -> views(frame, EditorItem.class).size() == 2
                && red(Harness.colorAtMiddle(views(frame, EditorItem.class).get(1))));

        // Here the first buy click leads to the login. After logging in, buy is clicked again to
        // start the upload.
        Harness.click(frame.findViewById(R.id.ll_titlebar_right));
        Harness.login(frame, "13900000711");
        Harness.click(frame.findViewById(R.id.ll_titlebar_right));
        // the work's pages are the editors' pages, once each, from every group of the frame
        JSONArray detail = doc(buy(frame, "more-3-cart")).getJSONArray("detail");
        // Two photo slots give exactly two pages, one per editor, in slot order.
        assertEquals(2, detail.size());
        assertEquals("e1d", detail.getJSONObject(0).getString("item_id"));
        assertEquals("e2d", detail.getJSONObject(1).getString("item_id"));
        // A page holds a group, and that group holds the image, so the image sits two levels of
        // group_children down.
        JSONObject second = detail.getJSONObject(1).getJSONArray("group_children").getJSONObject(0)
                .getJSONArray("group_children").getJSONObject(0);
        assertEquals(id(red), second.getString("image_src"));
        // A mirror flips the x axis, which makes the first affine coefficient negative.
        assertTrue("mirrored", Float.parseFloat(second.getString("image_affine").split(" ")[0]) < 0);
    }

    /** Main's frame tile, the list's item, its info screen, n photos and the guide: the editor's intent. */
    static Intent open(int item, int n, Class<? extends Activity> editor) throws Exception {
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_rahmen));
        final RahmenList list = Harness.next(main, RahmenList.class);
        final ViewGroup items = (ViewGroup) list.findViewById(R.id.ll_rah_main);
        // The list fills from the server, so the flow waits until the wanted index exists. For
        // item 1, at least two rows are needed.
        Harness.waitFor("the frame list", () -> items.getChildCount() > item);
        final View loading = items.getChildAt(item).findViewById(R.id.rl_loading);
        // A row's loading view must be clicked to fetch its template. Its hiding marks the
        // download's end, and only then can the item itself be opened.
        Harness.click(loading);
        Harness.waitFor("the template", () -> loading.getVisibility() == View.GONE);
        Harness.click(items.getChildAt(item).findViewById(R.id.dv_rahl_item));
        Harness.waitFor("the info screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        final RahmenInfo info = Harness.next(list, RahmenInfo.class);
        Harness.click(info.findViewById(R.id.tv_rahmen_start));
        Harness.waitFor("the photo album", () -> shadowOf(info).peekNextStartedActivity() != null);
        MakeGuide guide = Harness.next(Harness.pickPhotos(info, n, false), MakeGuide.class);
        // The guide shows a dialog, and clicking its body starts the editor.
        Harness.click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_make_guide));
        // The next intent is taken off the queue and returned instead of being started, so each
        // test can start the editor its own way.
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(editor.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the upload, buys on PreBuy, checks the cart and returns the work bought. */
    static Work buy(final Activity editor, String screen) throws Exception {
        Harness.waitFor("the upload", () -> shadowOf(editor).peekNextStartedActivity() != null);
        final PreBuy pre = Harness.next(editor, PreBuy.class);
        Harness.click(pre.findViewById(R.id.rcpb_buy));
        Harness.waitFor("the cart", () -> shadowOf(pre).peekNextStartedActivity() != null);
        Cart cart = Harness.next(pre, Cart.class);
        Harness.screenshot(cart, screen);
        assertEquals(View.GONE, cart.findViewById(R.id.ll_no_data).getVisibility());
        // The work is read from the extra PreBuy was started with, not from the cart.
        return (Work) pre.getIntent().getSerializableExtra("work");
    }

    /** The work as the server holds it. */
    static JSONObject doc(Work work) throws Exception {
        // The work's json id is looked up on the test server, which returns the saved document.
        return JSON.parseObject(Harness.get("loadJson?id=" + work.getJson()));
    }

    /**
     * The search covers the whole decor view, not just the content view, and returns matches in
     * tree order.
     */
    static <T extends View> List<T> views(Activity a, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(a.getWindow().getDecorView(), type, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add((T) v);
        }
        // The instanceof check inside the loop condition stops the loop at once for views that are
        // not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }




}
