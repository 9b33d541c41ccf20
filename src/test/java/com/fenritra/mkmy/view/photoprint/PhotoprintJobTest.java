/*
 * Drives a photo-print order end to end under Robolectric against the harness's test server, from
 * Main's photo-print tile to the cart and back. Three album photos of known sizes and colours are
 * picked on the info screen. The test reads each print's stored affine and checks where the photo
 * lands on a print of the screen's width. It then buys after a login, checks the cart price and
 * reopens the work from the cart. Several steps come from DeskCalendarJobTest's static helpers.
 */
package com.fenritra.mkmy.view.photoprint;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.center.Cart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.cartLine;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.openInfo;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.reopen;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.settle;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.toCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoprintJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /**
     * Three prints: a 4:3 landscape photo (turned, within the 5-inch crop range: cropped to fill),
     * a 2:1 landscape photo (turned, outside the range: fitted whole) and a 2:3 portrait photo
     * (cropped); one print each, the price per print.
     */
    @Test
    public void photoPrintsFromMainToCart() throws Exception {
        Harness.clearPhotos();
        // Each photo's name and pixel size are used again below to tell the prints apart and to
        // size them.
        Harness.photo("Camera", "pp0", 800, 600, 0x2255aa);
        Harness.photo("Camera", "pp1", 1000, 500, 0xaa5522);
        Harness.photo("Camera", "pp2", 600, 900, 0x22aa55);
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        // The preview prices prints from the server's price table, so the flow waits until entry
        // "31" has loaded.
        Harness.waitFor("the price table", () -> ScApplication.foldListBeans.get("31") != null);
        Harness.click(main.findViewById(R.id.tv_main_photoprint));
        PhotoprintList list = Harness.next(main, PhotoprintList.class);
        PhotoprintInfo info = openInfo(list, (ViewGroup) list.findViewById(R.id.ll_rah_main), R.id.dv_rahl_item, PhotoprintInfo.class);
        Harness.click(info.findViewById(R.id.tv_rahmen_start));
        Harness.waitFor("the album", () -> shadowOf(info).peekNextStartedActivity() != null);
        final PhotoprintPreview preview = Harness.next(Harness.pickPhotos(info, 3, false), PhotoprintPreview.class);
        // The title bar's right button becomes clickable only once all prints are rendered, so it
        // marks the end of layout.
        Harness.waitFor("the rendered prints", () -> preview.findViewById(R.id.ll_titlebar_right).isClickable());
        settle();
        Harness.screenshot(preview, "pp-1-preview");
        assertEquals("根据五寸照片的冲洗规格\n我们将对照片进行裁剪或补白", ((TextView) preview.findViewById(R.id.tv_preview_hint)).getText().toString());
        assertEquals(3, preview.work.getDetail().size());
        // The print area is taken as 1000 by 1400, the screen's width wide. A 480-pixel-wide
        // screen gives h = 480 * 1400 / 1000 = 672.
        float w = UIUtil.getScreenSize(preview)[0], h = w * 1400 / 1000;
        RectF[] shown = new RectF[3];
        for (int i = 0; i < 3; i++) {
            // Each page holds its one image as its first group child, and that image carries the
            // source path and the affine.
            Model image = preview.work.getDetail().get(i).getGroup_children().get(0);
            Matrix m = new Matrix();
            m.setValues(UIUtil.stringToFloat(image.getImage_affine()));
            String name = image.getImage_src();
            // The file name picks the photo's size, because the page order is not assumed to match
            // pp0, pp1, pp2.
            int[] size = name.endsWith("pp1.jpg") ? new int[]{1000, 500} : name.endsWith("pp0.jpg") ? new int[]{800, 600} : new int[]{600, 900};
            // The test maps a rectangle of half the photo's pixel size through the affine. The
            // result is the photo's box on the print.
            shown[i] = new RectF(0, 0, size[0] / 2f, size[1] / 2f);
            m.mapRect(shown[i]);
            // The two landscape photos are turned, so every box must come out taller than it is
            // wide.
            assertTrue("portrait on the print", shown[i].height() > shown[i].width());
        }
        String at = w + "x" + h + " " + java.util.Arrays.toString(shown);
        // With w = 480 and h = 672, the turned 4:3 photo is 600 by 800, a width-to-height ratio of
        // 0.75, wider than 1000:1400 (about 0.714). Filling the height gives a width of 504, above
        // w, so the sides are cropped.
        assertTrue("4:3 cropped " + at, shown[0].width() > w + 1 && Math.abs(shown[0].height() - h) < 1);
        // The turned 2:1 photo is 500 by 1000, a ratio of 0.5. It is fitted whole, so its height
        // is h (672) and its width is 336, leaving blank space at the sides.
        assertTrue("2:1 fitted " + at, Math.abs(shown[1].height() - h) < 1 && shown[1].width() < w - 1);
        // The 2:3 photo fills the width, so 480 wide gives 720 high, above h = 672, and the top
        // and bottom are cropped.
        assertTrue("2:3 cropped " + at, Math.abs(shown[2].width() - w) < 1 && shown[2].height() > h + 1);

        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        // Buying needs an account, so the login step runs between the buy click and the upload.
        Harness.login(preview, "13900000821");
        Harness.waitFor("the upload", () -> shadowOf(preview).peekNextStartedActivity() != null);
        Cart cart = toCart(preview, "photoprint", "pp-2");
        // Three prints at one each give the line total.
        assertEquals("¥3.00", ((TextView) cartLine(cart, "photoprint").findViewById(R.id.tv_cart_price)).getText().toString());
        reopen(cart, "photoprint", "照片冲洗", PhotoprintPreview.class, 4, 3, "pp-3");

        // The title bar's left button leaves the preview for the photo-print list.
        Harness.click(preview.findViewById(R.id.ll_titlebar_left));
        Harness.next(preview, PhotoprintList.class);
    }
}
