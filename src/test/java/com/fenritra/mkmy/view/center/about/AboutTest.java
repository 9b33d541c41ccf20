/*
 * Opens About from Main's menu without logging in, checks the version line, then opens each listed
 * entry's page in turn and closes it with the title bar's back button.
 */
package com.fenritra.mkmy.view.center.about;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** About: Main's menu (no login) → About shows the app's version; each entry opens its page. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The test server is started once for the class.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void aboutShowsTheVersionAndOpensEachPage() throws Exception {
        Main main = Harness.start(Main.class, new Intent());
        Harness.click(main.findViewById(R.id.ll_about_us));
        About about = Harness.next(main, About.class);
        // The version shown is the installed 1.0.
        assertEquals("美刻美印 1.0", ((TextView) about.findViewById(R.id.tv_about_info)).getText().toString());
        Harness.screenshot(about, "about");
        // Entries and pages are matched by index, so both arrays must keep the same order and
        // length.
        int[] entries = {R.id.tv_info1, R.id.tv_info2, R.id.tv_info3, R.id.tv_info4, R.id.tv_info5, R.id.tv_info8};
        Class<?>[] pages = {About_hd.class, About_cp.class, About_ps.class, About_cjwt.class, About_lxwm.class, About_td.class};
        for (int i = 0; i < entries.length; i++) {
            Harness.click(about.findViewById(entries[i]));
            // The cast is unchecked because the array holds Class<?>; each entry is an Activity
            // subclass.
            @SuppressWarnings("unchecked")
            Activity page = Harness.next(about, (Class<Activity>) pages[i]);
            Harness.screenshot(page, "about-" + pages[i].getSimpleName());
            Harness.click(page.findViewById(R.id.ll_titlebar_left));
            // Back on each page finishes it, leaving About in front for the next entry.
            assertTrue(page.isFinishing());
        }
    }
}
