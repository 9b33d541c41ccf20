package com.fenritra.mkmy.view.lightalbum;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.center.Cart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
        Activity info = Albums.listToInfo(main, LightAlbumList.class, LightAlbumInfo.class, "la");
        LightAlbumPreview preview = Albums.infoToPreview(info, R.id.tv_rahmen_start, 2, LightAlbumPreview.class, "la");
        Albums.changePhoto(preview, 1, MakeLightAlbum.class, "la");
        Cart cart = Albums.uploadToCart(preview, "13900000901", "la");
        assertEquals("轻相本", ((TextView) cart.findViewById(R.id.tv_cart_name)).getText().toString());
    }
}
