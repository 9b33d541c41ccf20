/*
 * Tests the lomo card product in two ways: a Preview opened for a draft that has no record closes
 * at once, and a full run goes from Main through two photos to the cart. In the full run the
 * second card's photo is turned, and the card is uploaded, put in the cart and reopened. It reuses
 * DeskCalendarJobTest's openInfo, settle, toCart and reopen helpers and reads MakeLomoCard's
 * static rl_frame and LomoCardPreview's static work.
 */
package com.fenritra.mkmy.view.lomocard;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.MakeGuide;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.openInfo;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.reopen;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.settle;
import static org.junit.Assert.assertTrue;
import static com.fenritra.mkmy.view.deskcalendar.DeskCalendarJobTest.toCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LomoCardJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /** A fresh process has no photo sizes recorded by the editors of earlier tests. */
    @Before
    public void freshEditor() {
        ImageItem.cleanRecodingMap();
    }

    /** A draft whose record is gone (no photos chosen, no stored work) closes the Preview. */
    @Test
    public void lostDraftClosesThePreview() throws Exception {
        Work work = Harness.template("lomocard");
        // Mid 999 gives the Preview a work id to look up; after create() alone, the Preview must
        // already be finishing.
        work.setMid("999");
        LomoCardPreview preview = Robolectric.buildActivity(LomoCardPreview.class, new Intent().putExtra("work", work)).create().get();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void lomoCardsFromMainToCart() throws Exception {
        Harness.clearPhotos();
        Harness.photo("Camera", "lomo0", 800, 600, 0x2255aa);
        Harness.photo("Camera", "lomo1", 600, 800, 0xaa5522);
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        // The price table's entry keyed "6" must be loaded before the tile is tapped.
        Harness.waitFor("the price table", () -> ScApplication.foldListBeans.get("6") != null);
        Harness.click(main.findViewById(R.id.tv_main_lomo_card));
        LomoCardList list = Harness.next(main, LomoCardList.class);
        LomoCardInfo info = openInfo(list, (ViewGroup) list.findViewById(R.id.ll_rah_main), R.id.dv_rahl_item, LomoCardInfo.class);
        Harness.screenshot(info, "lomo-1-info");
        Harness.click(info.findViewById(R.id.tv_rahmen_start));
        ChoosePhotoImage choose = Harness.pickPhotos(info, 2, false);
        MakeGuide guide = Harness.next(choose, MakeGuide.class);
        Harness.click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_make_guide));
        final LomoCardPreview preview = Harness.next(guide, LomoCardPreview.class);
        Harness.waitFor("the rendered cards", () -> preview.findViewById(R.id.ll_titlebar_right).isClickable());
        final RecyclerView grid = (RecyclerView) preview.findViewById(R.id.rv_preview_grid);
        assertEquals("the header and both cards", 3, grid.getAdapter().getItemCount());
        settle();
        Harness.screenshot(preview, "lomo-2-preview");

        // Position 2 is the second card after the header; scrolling there first makes sure its
        // view holder is bound, since findViewHolderForAdapterPosition returns null for positions
        // not laid out.
        grid.scrollToPosition(2);
        Harness.idle();
        Harness.click(grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rl_pre_item));
        final MakeLomoCard make = Harness.next(preview, MakeLomoCard.class);
        Harness.waitFor("the card's photo", () -> Harness.find(MakeLomoCard.rl_frame, ImageItem.class, 0) != null && Harness.find(MakeLomoCard.rl_frame, ImageItem.class, 0).getImageBitmap() != null);
        Harness.screenshot(make, "lomo-3-make");
        View shown = MakeLomoCard.rl_frame.getChildAt(0);
        // The card's first child must lie between the frame's top and bottom edges.
        assertTrue("the card fits the frame", shown.getTop() >= 0 && shown.getBottom() <= MakeLomoCard.rl_frame.getHeight());
        // The affine value from before the turn is compared with what the preview's work holds for
        // detail 1, the second card, once the edit has been handed back.
        String affine = Harness.find(MakeLomoCard.rl_frame, ImageItem.class, 0).save().getImage_affine();
        Harness.tap(Harness.find(MakeLomoCard.rl_frame, ImageItem.class, 0));
        Harness.click(MakeLomoCard.rl_frame.findViewById(R.id.rl_mpb_turn));
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        Harness.returnResult(make, preview);
        settle();
        Model card = LomoCardPreview.work.getDetail().get(1);
        assertNotEquals(affine, card.getGroup_children().get(0).getImage_affine());
        Harness.screenshot(preview, "lomo-4-edited");

        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000811");
        Harness.waitFor("the upload", () -> shadowOf(preview).peekNextStartedActivity() != null);
        Cart cart = toCart(preview, "lomocard", "lomo-5");
        // Reopen expects 3 grid items but only 2 work details, because the grid puts a header in
        // front of the two cards.
        reopen(cart, "lomocard", "LOMO卡", LomoCardPreview.class, 3, 2, "lomo-6");
    }
}
