/*
 * Drives the magazine flow under Robolectric against the harness server, reusing the photo book
 * test's shared steps through its static import. The test reaches the editor and checks that each
 * thumbnail in the strip draws the centre colour of the template's matching PNG. It then edits a
 * text, switches to page two, previews, logs in, uploads and follows PreBuy to the cart. Finally
 * it reads the uploaded work's JSON back from the server and checks its type, the edited text and
 * that both page images are stored.
 */
package com.fenritra.mkmy.view.magazine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.center.Cart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fenritra.mkmy.view.photobook.PhotoBookJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The magazine job from Main: the same chain as the photo book, with the template's own thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class MagazineJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void magazineFromMainToTheCart() throws Exception {
        // toEditor returns the live editor at the end of the chain; the tile and start-button ids
        // select the magazine screens, and "mz" prefixes every screenshot name.
        final MakeMagazine make = toEditor(R.id.tv_main_magazine, MagazineListImage.class, MagazineListImageDetail.class,
                MagazineInfo.class, R.id.tv_rahmen_start, MakeMagazine.class, "mz");
        final LinearLayout strip = (LinearLayout) make.findViewById(R.id.ll_mpb_thumbs_wrapper);
        // The strip holds one thumbnail per template page, two here, matching the "2/2" counter
        // checked later.
        assertEquals(2, strip.getChildCount());
        for (int i = 0; i < 2; i++) {
            final View thumb = strip.getChildAt(i).findViewById(R.id.iv_mpb_img);
            // Thumbnails load asynchronously, so each check first settles the looper, then waits
            // for a laid-out view whose centre pixel is not 0 (fully transparent).
            Harness.waitFor("the strip", () -> {
                settle();
                return thumb.getWidth() > 0 && middle(thumb) != 0;
            });
            Bitmap png = BitmapFactory.decodeFile("stubs/server/data/templates/magazine/thumb" + (i + 1) + ".png");
            // Index 0 is compared with thumb1.png and index 1 with thumb2.png, each sampled at its
            // own centre.
            assertEquals(png.getPixel(png.getWidth() / 2, png.getHeight() / 2), middle(thumb));
        }
        assertEquals(BLUE, photoColor(make));
        editText(make, "封面故事");
        Harness.click(strip.getChildAt(1));
        shown(make);
        assertEquals("2/2", text(make, R.id.tv_mpb_thumbs));
        assertEquals(RED, photoColor(make));
        Harness.screenshot(make, "mz-5-make-page2");

        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        MagazinePreview preview = Harness.next(make, MagazinePreview.class);
        rendered(preview, preview.findViewById(R.id.ll_titlebar_right));
        Harness.screenshot(preview, "mz-6-preview");
        assertEquals("[g1, g2]", pageIds(preview.items));
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000611");
        PreBuy buy = upload(preview, PreBuy.class);
        JSONObject doc = JSON.parseObject(Harness.get("loadJson?id=" + preview.work.getJson()));
        assertEquals("magazine", doc.getString("type"));
        assertEquals("封面故事", find(doc, "t1").getString("text_text"));
        Cart cart = toCart(buy, "mz");
        assertEquals("¥30.00", text(cart, R.id.tv_cart_price));
        for (String page : new String[]{"i1", "i2"}) {
            String id = find(doc, page).getString("image_src");
            assertTrue(id, Harness.get("file/check?id=" + id).contains("\"200\""));
        }
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its own size and returns the centre pixel;
     * createBitmap rejects a zero width or height, which is why the wait above checks getWidth
     * before calling this.
     */
    static int middle(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }
}
