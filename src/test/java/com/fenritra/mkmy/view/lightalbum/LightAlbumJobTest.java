package com.fenritra.mkmy.view.lightalbum;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.center.Cart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Light album: from Main's tile through the layout and one editor to the cart on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LightAlbumJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void lightAlbumFromMainToCart() throws Exception {
        Albums.photos();
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_light_album));
        Activity info = Albums.listToInfo(Harness.next(main, LightAlbumList.class), LightAlbumInfo.class, "la");
        LightAlbumPreview preview = Albums.infoToPreview(info, R.id.tv_rahmen_start, 2, LightAlbumPreview.class, "la");
        Albums.changePhoto(preview, 1, MakeLightAlbum.class, "la");
        Cart cart = Albums.uploadToCart(preview, "13900000901", "la");
        assertEquals("轻相本", ((TextView) cart.findViewById(R.id.tv_cart_name)).getText().toString());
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
        File thumb = new File(preview.thumbs.get(1));
        byte[] bytes = Files.readAllBytes(thumb.toPath());
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000902");
        Harness.waitFor("the cover", () -> LightAlbumPreview.work.getState() == 1);
        assertTrue(thumb.delete());
        Harness.waitFor("the failure", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !preview.isProcessing);
        Harness.screenshot(preview, "lr-failed");
        Files.write(thumb.toPath(), bytes);
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Albums.waitNext(preview, PreBuy.class, null);
        assertEquals(3, preview.uploadTotal);
        assertEquals(preview.uploadTotal, preview.uploadedNum);

        Harness.click(preview.findViewById(R.id.ll_titlebar_left));
        assertTrue(preview.isFinishing());
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(LightAlbumInfo.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }
}
