/*
 * Runs the magnet album flow end to end under Robolectric. It seeds device photos through
 * Albums.photos, opens Main and taps the magnet tile. Each activity is then handed to the Albums
 * helpers in turn: list to info, info to a two-photo preview, one photo changed in its editor,
 * then upload and cart. The test checks the cart line's name, and the @After hook clears the
 * seeded photos so the next test starts without them.
 */
package com.fenritra.mkmy.view.magnetalbum;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.lightalbum.Albums;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Magnet album (magnet photo frame): from Main's tile through the layout and one editor to the cart. */
@RunWith(RobolectricTestRunner.class)
public class MagnetAlbumJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @After
    public void photosGone() {
        Harness.clearPhotos();
    }

    @Test
    public void magnetAlbumFromMainToCart() throws Exception {
        Albums.photos();
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.tv_main_magnet_rahmen));
        Activity info = Albums.listToInfo(Harness.next(main, MagnetAlbumList.class), MagnetAlbumInfo.class, "ma");
        MagnetAlbumPreview preview = Albums.infoToPreview(info, R.id.tv_rahmen_start, 2, MagnetAlbumPreview.class, "ma");
        Albums.changePhoto(preview, 1, MakeMagnetAlbum.class, "ma");
        Cart cart = Albums.uploadToCart(preview, "13900000911", "ma");
        assertEquals("磁力相框", ((TextView) cart.findViewById(R.id.tv_cart_name)).getText().toString());
    }
}
