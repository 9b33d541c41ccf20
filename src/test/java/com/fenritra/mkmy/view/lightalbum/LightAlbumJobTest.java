/*
 * Runs the light album through Albums' shared steps and checks three things. The first is a full
 * run from Main to the cart, and the second is reopening an uploaded album from the cart, from an
 * order and from my works. The third is an upload that fails when a thumbnail file is missing and
 * then goes on. Each test starts from Main with the two photos from Albums.photos, and the photos
 * are removed after every test. Reopened previews are checked against the work's JSON, captured
 * right after upload from LightAlbumPreview's static work field.
 */
package com.fenritra.mkmy.view.lightalbum;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.MineWorksItem;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.center.MineWorks;
import com.fenritra.mkmy.view.center.Order;
import com.fenritra.mkmy.view.center.Shop;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Light album: from Main's tile through the layout and one editor to the cart on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LightAlbumJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /**
     * Removing the photos after each test keeps the next test's album down to the photos that test
     * adds itself.
     */
    @After
    public void photosGone() {
        Harness.clearPhotos();
    }

    @Test
    public void lightAlbumFromMainToCart() throws Exception {
        Albums.photos();
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_light_album));
        Activity info = Albums.listToInfo(Harness.next(main, LightAlbumList.class), LightAlbumInfo.class, "la");
        LightAlbumPreview preview = Albums.infoToPreview(info, R.id.tv_rahmen_start, 2, LightAlbumPreview.class, "la");
        // Editor 1 is the second of the two editors; its photo is replaced by the red one, and the
        // test waits until the preview shows red there.
        Albums.changePhoto(preview, 1, MakeLightAlbum.class, "la");
        Cart cart = Albums.uploadToCart(preview, "13900000901", "la");
        assertEquals("轻相本", ((TextView) cart.findViewById(R.id.tv_cart_name)).getText().toString());
    }

    /**
     * An uploaded light album opens again, read-only from its stored cover, from the cart, from an
     * order (placed here through the app's network layer) and from my works.
     */
    @Test
    public void uploadedAlbumOpensAgainFromCartOrdersAndMyWorks() throws Exception {
        Albums.photos();
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_light_album));
        Activity info = Albums.listToInfo(Harness.next(main, LightAlbumList.class), LightAlbumInfo.class, "lo");
        LightAlbumPreview made = Albums.infoToPreview(info, R.id.tv_rahmen_start, 2, LightAlbumPreview.class, "lo");
        Cart cart = Albums.uploadToCart(made, "13900000903", "lo");
        // Captured once after the upload; every reopening must show exactly this stored layout.
        String json = LightAlbumPreview.work.getJson();

        // The first cart row is found by its Work tag rather than by a view id.
        Harness.click(tagged(cart.getWindow().getDecorView(), Work.class));
        LightAlbumPreview fromCart = reopened(cart, json, "lo-cart");
        // The reopened album is read-only: the right title text is hidden, and back only finishes
        // the screen without starting another.
        assertEquals(View.INVISIBLE, fromCart.findViewById(R.id.tv_titlebar_right_text).getVisibility());
        Harness.click(fromCart.findViewById(R.id.ll_titlebar_left));
        assertTrue(fromCart.isFinishing());
        assertNull(shadowOf(fromCart).getNextStartedActivity());

        // Places the order for the uploaded work so that the orders screen has a row to open.
        Shop.order(null, LightAlbumPreview.work);
        Harness.click(main.findViewById(R.id.ll_historical_orders));
        final Activity orders = Harness.next(main, Order.class);
        Harness.waitFor("the order's work", () -> tagged(orders.getWindow().getDecorView(), Work.class) != null);
        Harness.click(tagged(orders.getWindow().getDecorView(), Work.class));
        reopened(orders, json, "lo-order");

        Harness.click(main.findViewById(R.id.ll_my_production));
        final Activity works = Harness.next(main, MineWorks.class);
        Harness.waitFor("my works", () -> tagged(works.getWindow().getDecorView(), MineWorksItem.class) != null);
        Harness.screenshot(works, "lo-mineworks");
        Harness.click(tagged(works.getWindow().getDecorView(), MineWorksItem.class));
        reopened(works, json, "lo-mineworks-open");
    }

    private static LightAlbumPreview reopened(Activity from, String json, String screen) throws Exception {
        LightAlbumPreview p = (LightAlbumPreview) Albums.waitNext(from, LightAlbumPreview.class, screen);
        // A reopened album must keep the same JSON and a state of 5 or more, and its frame must
        // hold a single ImageView instead of editors.
        assertEquals(json, LightAlbumPreview.work.getJson());
        assertTrue(LightAlbumPreview.work.getState() >= 5);
        assertEquals(1, ((ViewGroup) p.findViewById(R.id.rl_frame)).getChildCount());
        assertTrue(((ViewGroup) p.findViewById(R.id.rl_frame)).getChildAt(0) instanceof ImageView);
        return p;
    }

    /** The first view whose tag is of the class (the rows of the cart, orders and my works carry their item). */
    private static View tagged(View v, Class<?> cls) {
        // The search is depth first and checks a parent before its children, so the first match in
        // child order is returned; it returns null when no view in the tree has such a tag.
        if (cls.isInstance(v.getTag())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tagged(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * A thumbnail that can't be sent fails the upload; once it is back, a new tap on the right
     * title button goes on from the stored state, finds the cover already on the server and counts each file once; back from a
     * submitted work returns to the product's Info screen.
     */
    @Test
    public void uploadRetriedAfterAFailureGoesOnAndCountsEachFileOnce() throws Exception {
        Albums.photos();
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_light_album));
        Activity info = Albums.listToInfo(Harness.next(main, LightAlbumList.class), LightAlbumInfo.class, "lr");
        final LightAlbumPreview preview = Albums.infoToPreview(info, R.id.tv_rahmen_start, 2, LightAlbumPreview.class, "lr");
        // The second thumbnail's bytes are kept so that the file can be written back after it has
        // been deleted.
        File thumb = new File(preview.thumbs.get(1));
        byte[] bytes = Files.readAllBytes(thumb.toPath());
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000902");
        // The thumbnail is deleted only once the state reaches 1, after the cover, so the failure
        // happens on a later file.
        Harness.waitFor("the cover", () -> LightAlbumPreview.work.getState() == 1);
        assertTrue(thumb.delete());
        // Waits for the failure toast and for isProcessing to be false before the file is restored
        // and the upload is retried.
        Harness.waitFor("the failure", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !preview.isProcessing);
        Harness.screenshot(preview, "lr-failed");
        Files.write(thumb.toPath(), bytes);
        Harness.click(Albums.dialogView(preview, R.id.tv_dialog_confirm)); // "重新上传"
        Albums.waitNext(preview, PreBuy.class, null);
        // For this two-photo album the upload counts three files in total, and uploadedNum equal
        // to that shows that no file was counted twice across the failed and the retried attempt.
        assertEquals(3, preview.uploadTotal);
        assertEquals(preview.uploadTotal, preview.uploadedNum);

        Harness.click(preview.findViewById(R.id.ll_titlebar_left));
        assertTrue(preview.isFinishing());
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(LightAlbumInfo.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP brings back an existing Info screen instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }
}
