/*
 * Starts Main twice against the test server's version endpoint: first at the installed version,
 * then with the server raised to version 2.0. A listener on the app's Volley queue shows when the
 * version request has finished, so the first start can be checked for having no dialog. The second
 * start must show the offer and download the apk, then start the installer on a file byte-equal to
 * the server's. A finally block puts the server back on version 1.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.Main;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check at start (logging off): with the installed version on the server Main shows
 * nothing; with a newer one it offers it, downloads the apk with its progress and hands it to the
 * installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The test server is started once for the class.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void mainOffersANewerVersionAndInstallsIt() throws Exception {
        // The test relies on error logging being off.
        assertFalse(LogUtils.allowE);
        final boolean[] asked = new boolean[1];
        ScApplication.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> r) {
                // The flag is OR-ed in, so it stays true once a /getVersion request has finished,
                // whatever else finishes later.
                asked[0] |= r.getUrl().endsWith("/getVersion");
            }
        });
        Main same = Harness.start(Main.class, new Intent());
        Harness.waitFor("the version check", () -> asked[0]);
        // Once the version request is done with the installed version, no ScDialog has been added.
        assertNull(same.getSupportFragmentManager().findFragmentByTag("ScDialog"));
        same.finish();

        // Version 2 is newer than the installed 1.0, so the next Main must offer it.
        Harness.server().setVersion(2, "2.0");
        try {
            final Main main = Harness.start(Main.class, new Intent());
            Harness.waitFor("the offer", () -> main.getSupportFragmentManager().findFragmentByTag("ScDialog") != null);
            // Idle lets the dialog's views be created before they are read.
            Harness.idle();
            DialogFragment offer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ScDialog");
            assertEquals("(2.0)", ((TextView) offer.getDialog().findViewById(R.id.tv_dialog_version)).getText().toString());
            Harness.screenshot(main, "update-offer");
            final TextView button = (TextView) offer.getDialog().findViewById(R.id.tv_dialog_confirm);
            Harness.click(button);
            // The download has finished when Main starts its next activity, the installer.
            Harness.waitFor("the apk", () -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals("下载完成", button.getText().toString());
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(install.getData().getPath());
            // The saved apk's name is made of the app name, the new version name and the channel.
            assertEquals("mkmy_2.0_channel1.apk", apk.getName());
            assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/data/update.apk").toPath()), Files.readAllBytes(apk.toPath())));
        } finally {
            // The server is put back on version 1 even on failure, so later tests see no update
            // offer.
            Harness.server().setVersion(1, "1.0");
        }
    }
}
