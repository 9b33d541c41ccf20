/*
 * Tests the mug flow under Robolectric against the harness server. open walks from Main through
 * the list, template download, info screen, photo pick and guide dialog, and returns the editor's
 * intent without starting it. Each test therefore builds MakeMug itself and keeps its
 * ActivityController to pause, stop, restart and resume the editor around the album and the login.
 * The first test swaps, turns and mirrors the photo and checks the uploaded JSON; the second
 * blanks the image mask and checks the rendered cover page.
 */
package com.fenritra.mkmy.view.mug;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.UIUtil;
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
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mug, as a user makes it: Main's tile, the server's list, the info screen, one photo, the
 * guide, the editor (the photo changed for another, turned and mirrored), "购买" with a login, the
 * upload and PreBuy, into the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class MugJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void mugFromMainToTheCartWithItsPhotoChangedTurnedAndMirrored() throws Exception {
        Harness.clearPhotos();
        Harness.photo("Camera", "mug-blue", 800, 600, 0x3366cc);
        Intent toMake = open();
        ActivityController<MakeMug> c = Robolectric.buildActivity(MakeMug.class, toMake).setup();
        final MakeMug make = c.get();
        Harness.elapse(200);
        // slot is null until the page is built, so it is checked before its middle colour is read.
        Harness.waitFor("the photo on the mug", () -> slot(make) != null && blue(Harness.colorAtMiddle(slot(make))));
        Harness.screenshot(make, "mug-2-make");

        // change: the editor is stopped under the album, as on a device, and gets the photo back
        Harness.tap(slot(make));
        Harness.click(make.findViewById(R.id.rl_mpb_change));
        // Clearing the photos before adding the red one leaves it as the only photo, so picking
        // one photo in the album can only pick it.
        Harness.clearPhotos();
        File red = Harness.photo("Camera", "mug-red", 800, 600, 0xcc3333);
        // The editor is stopped while the album is in front and restarted after the pick, so the
        // new photo has to survive a stop and restart of the editor.
        c.pause().stop();
        Harness.pickPhotos(make, 1, true);
        c.restart().resume();
        Harness.waitFor("the new photo on the mug", () -> slot(make) != null && red(Harness.colorAtMiddle(slot(make))));
        Harness.tap(slot(make));
        Harness.click(make.findViewById(R.id.rl_mpb_turn));
        Harness.tap(slot(make));
        Harness.click(make.findViewById(R.id.rl_mpb_mirror));
        Harness.screenshot(make, "mug-3-changed");

        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        // The login screen covers the editor, so the editor is paused, stopped and restarted
        // around the login, and only resumed afterwards.
        c.pause().stop().restart();
        Harness.login(make, "13900000700");
        c.resume();
        // peekNextStartedActivity leaves the started intent in place, so the PreBuy start is still
        // there for Harness.next to use.
        Harness.waitFor("the upload", () -> shadowOf(make).peekNextStartedActivity() != null);
        final PreBuy pre = Harness.next(make, PreBuy.class);
        Harness.click(pre.findViewById(R.id.rcpb_buy));
        Harness.waitFor("the cart", () -> shadowOf(pre).peekNextStartedActivity() != null);
        final Cart cart = Harness.next(pre, Cart.class);
        Harness.screenshot(cart, "mug-4-cart");
        // The empty-state view must be GONE, meaning the cart shows the new line.
        assertEquals(View.GONE, cart.findViewById(R.id.ll_no_data).getVisibility());

        // the server holds the work: the mug's page with the new photo, turned and mirrored
        Work work = (Work) pre.getIntent().getSerializableExtra("work");
        JSONObject page = JSON.parseObject(Harness.get("loadJson?id=" + work.getJson())).getJSONArray("detail").getJSONObject(0);
        JSONObject image = page.getJSONArray("group_children").getJSONObject(0);
        assertEquals("group", page.getString("type"));
        assertEquals(id(red), image.getString("image_src"));
        assertEquals("{\"status\":\"200\"}", Harness.get("file/check?id=" + id(red)));
        // image_affine holds space-separated numbers with rows split by "; "; the two replaces
        // wrap it as "[[a,b,c],[d,e,f]]" for stringToFloat. With three values per row, m[0] and
        // m[1] are the first row and m[3] and m[4] the second, as the asserts read them.
        float[] m = UIUtil.stringToFloat("[[" + image.getString("image_affine").replace("; ", "][").replace(' ', ',') + "]]");
        // A quarter turn leaves a cosine of 0 in the first entry.
        assertEquals(0, m[0], 1e-3);
        // A mirror reverses orientation, so the 2x2 determinant m[0]*m[4] - m[1]*m[3] must be
        // negative; a turn alone keeps it positive.
        assertTrue("mirrored", m[0] * m[4] - m[1] * m[3] < 0);
        Shop.reopen(work, MugPreview.class, "mug-5-again");
    }

    @Test
    public void unmaskedPhotoReachesTheRenderedPage() throws Exception {
        Harness.clearPhotos();
        Harness.photo("Camera", "mug-plain", 800, 600, 0x3366cc);
        Intent toMake = open();
        Work w = (Work) toMake.getSerializableExtra("work");
        // The empty mask on the first group child is the case under test; the changed work is put
        // back into the intent before the editor is built from it.
        w.getDetail().get(0).getGroup_children().get(0).setImage_mask("");
        ActivityController<MakeMug> c = Robolectric.buildActivity(MakeMug.class, toMake.putExtra("work", w)).setup();
        final MakeMug make = c.get();
        Harness.elapse(200);
        Harness.waitFor("the photo on the mug", () -> slot(make) != null && blue(Harness.colorAtMiddle(slot(make))));
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        c.pause().stop().restart();
        Harness.login(make, "13900000751");
        c.resume();
        Harness.waitFor("the upload", () -> shadowOf(make).peekNextStartedActivity() != null);
        Work sent = (Work) Harness.next(make, PreBuy.class).getIntent().getSerializableExtra("work");
        Bitmap page = BitmapFactory.decodeFile(new RequestUtil().getFileLoadPath(sent.getCoverurl()).replaceFirst("^file://", "")); // the page as rendered, 800x340 at 0.5
        // At half scale the 800x340 page is a 400x170 bitmap, so (200, 85) is its exact centre.
        assertTrue("the photo on the page", blue(page.getPixel(200, 85)));
    }

    /** Main's mug tile, the list's first mug, its info screen, the photos on the device and the guide: the editor's intent. */
    static Intent open() throws Exception {
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_mug));
        final MugListDetail list = Harness.next(main, MugListDetail.class);
        final ViewGroup left = (ViewGroup) list.findViewById(R.id.ll_mug_left);
        // The left column is filled asynchronously, so the test waits for its first card.
        Harness.waitFor("the mug list", () -> left.getChildCount() > 0);
        final View loading = left.getChildAt(0).findViewById(R.id.rl_loading);
        Harness.click(loading);
        // Tapping the loading overlay starts the template download; the overlay turning GONE marks
        // the download as finished.
        Harness.waitFor("the template", () -> loading.getVisibility() == View.GONE);
        Harness.click(left.getChildAt(0).findViewById(R.id.dv_pbl_item));
        final MugInfo info = Harness.next(list, MugInfo.class);
        Harness.screenshot(info, "mug-1-info");
        Harness.click(info.findViewById(R.id.tv_pbl_start));
        Harness.waitFor("the photo album", () -> shadowOf(info).peekNextStartedActivity() != null);
        // The third pickPhotos argument is false when photos are first chosen and true when the
        // editor changes one; MakeGuide follows the picker.
        MakeGuide guide = Harness.next(Harness.pickPhotos(info, 1, false), MakeGuide.class);
        Harness.click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_make_guide));

        // getNextStartedActivity takes the editor's intent instead of starting it, so the caller
        // can build MakeMug with its own controller.
        Intent toMake = shadowOf(guide).getNextStartedActivity();
        assertEquals(MakeMug.class.getName(), toMake.getComponent().getClassName());
        return toMake;
    }

    static View slot(MakeMug make) {
        // The frame's first child is the page; the first ImageItem in it is the photo slot. The
        // method returns null while the page is missing or has no ImageItem.
        ViewGroup page = (ViewGroup) ((ViewGroup) make.findViewById(R.id.rl_frame)).getChildAt(0);
        for (int i = 0; page != null && i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof ImageItem) {
                return page.getChildAt(i);
            }
        }
        return null;
    }

    public static boolean blue(int c) {
        // A pixel counts as blue when its blue channel beats red by more than 60; the seeded
        // 0x3366cc gives 204 against 51, a margin of 153.
        return Color.blue(c) > Color.red(c) + 60;
    }

    public static boolean red(int c) {
        // The same test with the channels swapped: 0xcc3333 gives 204 red against 51 blue.
        return Color.red(c) > Color.blue(c) + 60;
    }

    /**
     * Builds the id the server is expected to report for an uploaded file: the byte length, a
     * dash, then the lowercase hex SHA-256 of the contents. For example, a 1024-byte file gives
     * "1024-" followed by 64 hex digits.
     */
    public static String id(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        StringBuilder sb = new StringBuilder(b.length + "-");
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

}
