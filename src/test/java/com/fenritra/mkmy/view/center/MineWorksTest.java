/*
 * Checks the my-works screen against works made through Shop. Three works are stored before the
 * screen opens: two mugs, made one after the other, and a photo print. The test then reads the
 * product sections, opens a mug's preview and enters edit mode with a long press. In edit mode it
 * deletes the print and confirms on the server that only that work is gone.
 */
package com.fenritra.mkmy.view.center;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.MineWorksItem;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.mug.MugPreview;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My works (made as the app makes them: see Shop): Main's menu → MineWorks lists them by product,
 * newest first; a work opens its preview; a long press enters edit mode, where a work goes after
 * the question.
 */
@RunWith(RobolectricTestRunner.class)
public class MineWorksTest {
    /**
     * The test server is started once for the class.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void worksListOpenAndDeleteInEditMode() throws Exception {
        Main main = Shop.main("13900001220");
        // The older mug is made before the newer one; Shop.work stamps each with the current time.
        Work older = Shop.work("mug", 0x2255aa), newer = Shop.work("mug", 0xaa5522), print = Shop.work("photoprint", 0x55aa22);

        Harness.click(main.findViewById(R.id.ll_my_production));
        final MineWorks works = Harness.next(main, MineWorks.class);
        // The screen has loaded once its loading fragment in fl_load is removed.
        Harness.waitFor("the works", () -> works.getSupportFragmentManager().findFragmentById(R.id.fl_load) == null);
        final LinearLayout sections = (LinearLayout) works.findViewById(R.id.ll_mw_main);
        // One section per product: mugs first, then photo prints.
        assertEquals(2, sections.getChildCount());
        assertEquals("马克杯", OrderTest.text(sections.getChildAt(0), R.id.tv_mw_choose));
        assertEquals("照片冲洗", OrderTest.text(sections.getChildAt(1), R.id.tv_mw_choose));
        RecyclerView mugs = (RecyclerView) sections.getChildAt(0).findViewById(R.id.rv_mw_phototbook);
        // Each work's cid equals the json id that Shop.work stored, so list order can be matched:
        // the newer mug comes at position 0.
        assertEquals(newer.getJson(), cid(mugs, 0));
        assertEquals(older.getJson(), cid(mugs, 1));
        Harness.screenshot(works, "mineworks-list");

        // Position 1 is the older mug; the tap starts the preview asynchronously, hence the wait
        // for a started activity.
        Harness.click(mugs.findViewHolderForAdapterPosition(1).itemView);
        Harness.waitFor("the work's preview", () -> shadowOf(works).peekNextStartedActivity() != null);
        MugPreview preview = Harness.next(works, MugPreview.class);
        Work opened = (Work) preview.getIntent().getSerializableExtra("work");
        assertEquals(older.getJson(), opened.getJson());
        // The work handed to the preview carries state 5.
        assertEquals(5, opened.getState());

        // A long press on any work switches the whole screen into edit mode; idle lets the UI
        // settle before its state is read.
        mugs.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Harness.idle();
        assertEquals(View.VISIBLE, works.findViewById(R.id.ll_titlebar_right).getVisibility());
        RecyclerView prints = (RecyclerView) sections.getChildAt(1).findViewById(R.id.rv_mw_phototbook);
        // The delete icon shows in every section in edit mode, including the print section that
        // was not pressed.
        View del = prints.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_cp_del);
        assertEquals(View.VISIBLE, del.getVisibility());
        Harness.screenshot(works, "mineworks-edit");
        Harness.click(del);
        Shop.answer(works, R.id.tv_dialog_cancel); // "是"
        // Removing the print's only work also removes its section, leaving one.
        Harness.waitFor("the work's removal", () -> sections.getChildCount() == 1);
        // The server's own list must still hold the older mug but no longer the print.
        String left = Shop.call((ok, e) -> new RequestUtil().getMineWorks("t", null, ok, e)).getString("list");
        assertFalse(left.contains(print.getJson()));
        assertTrue(left.contains(older.getJson()));

        // The title-bar button leaves edit mode and hides itself, without closing the screen.
        Harness.click(works.findViewById(R.id.ll_titlebar_right));
        assertEquals(View.GONE, works.findViewById(R.id.ll_titlebar_right).getVisibility());
        assertFalse(works.isFinishing());
    }

    /**
     * Each row's item view is tagged with its MineWorksItem, which holds the cid.
     */
    private static String cid(RecyclerView list, int position) {
        return ((MineWorksItem) list.findViewHolderForAdapterPosition(position).itemView.getTag()).getCid();
    }
}
