/*
 * Walks the launcher path: Guide's three pages, a click on the foot image of the last page, then
 * Main, whose banner count must equal the length of the server's getTetui list and whose product
 * tiles must all show except the photo wall. A screenshot is taken at each step. pager and
 * currentFoot dig into the carousel views for their ViewPager and for the page that is now on
 * screen.
 */
package com.fenritra.mkmy.view;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start, as Android does it: the manifest's Application, then the launcher Guide; a tap
 * through Guide's pages leads to Main, which shows the server's banners and the product tiles.
 * Screens are written as PNG files to target/screens (or -Dscreens.dir).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void guideLeadsToMainWithTheServersBannersAndTiles() throws Exception {
        // ACTION_MAIN is the action that the launcher sends.
        Guide guide = Harness.start(Guide.class, new Intent(Intent.ACTION_MAIN));
        Harness.screenshot(guide, "1-guide");
        ViewPager pages = pager(guide.findViewById(R.id.cb_guide));
        assertEquals(3, pages.getAdapter().getCount());
        // Jumps without animation so that the third page is laid out at once; idle then runs the
        // pending layout.
        pages.setCurrentItem(2, false);
        Harness.idle();
        Harness.screenshot(guide, "2-guide-last");
        Harness.click(currentFoot(pages));

        final Main main = Harness.next(guide, Main.class);
        // Guide has called finish by the time Main is started.
        assertTrue(guide.isFinishing());
        final ViewPager banners = pager(main.findViewById(R.id.cb_main_banner));
        Harness.waitFor("the server's banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() > 0);
        // The banner count is compared with a direct GET of the same call, so the test follows the
        // server's data.
        assertEquals(JSON.parseArray(Harness.get("getTetui")).size(), banners.getAdapter().getCount());
        for (int id : new int[]{R.id.rl_main_book, R.id.rl_main_magazine, R.id.rl_main_mug, R.id.rl_main_rahmen,
                R.id.rl_main_deskCalendar, R.id.rl_main_lomo_card, R.id.rl_main_light_album,
                R.id.rl_main_magnet_rahmen, R.id.rl_main_photoprint}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, main.findViewById(R.id.rl_main_photo_wall).getVisibility());
        Harness.screenshot(main, "3-main");
    }


    /**
     * Depth-first search that returns the first ViewPager found, or null when the tree has none.
     */
    static ViewPager pager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = pager(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    static View currentFoot(ViewPager pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one in view, e.g.
            // with 480-wide pages at scrollX 960 it is the third page; when none lines up the
            // method returns null and click fails its assertNotNull.
            if (page.getLeft() - pages.getScrollX() == 0) {
                return page.findViewById(R.id.iv_foot);
            }
        }
        return null;
    }
}
