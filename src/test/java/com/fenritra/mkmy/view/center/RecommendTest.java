/*
 * Checks that the recommend entry needs a login, that Recommend opens Share with the user's phone
 * as the share id, and that Share sends a text ending in the invitation link through the system
 * chooser.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.Share;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recommend: Main's menu (after login) → Recommend → Share sends the user's invitation link. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * The test server is started once for the class.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void recommendSharesTheUsersInvitation() throws Exception {
        Main main = Shop.main(null);
        Harness.click(main.findViewById(R.id.ll_recommend));
        // The menu entry leads to Login first; Recommend only opens after Harness.login.
        Harness.login(main, "13900001230");
        Recommend recommend = Harness.next(main, Recommend.class);
        Harness.screenshot(recommend, "recommend");
        Harness.click(recommend.findViewById(R.id.tv_rec_submit));
        Share share = Harness.next(recommend, Share.class);
        // The share id is the logged-in user's phone number.
        assertEquals("13900001230", share.getIntent().getStringExtra("shareId"));
        assertEquals("recommend", share.getIntent().getStringExtra("shareType"));
        Harness.screenshot(share, "recommend-share");

        Harness.click(share.findViewById(R.id.tv_share_submit));
        // Share starts a chooser, not the send itself, so the real ACTION_SEND intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text must end with the share link, carrying the type and the user's phone as its id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://127.0.0.1:18080/share?type=recommend&id=13900001230"));
    }
}
