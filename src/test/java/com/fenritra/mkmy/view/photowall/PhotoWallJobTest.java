package com.fenritra.mkmy.view.photowall;

import android.app.Activity;
import android.content.Intent;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.view.lightalbum.Albums;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photo wall: Main hides its tile, so the chain starts at PhotoWallList and goes as far as its
 * code does: the layout, an editor's Make screen and back; the preview has no upload.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallJobTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @After
    public void photosGone() {
        Harness.clearPhotos();
    }

    @Test
    public void photoWallFromItsListToTheEditedLayout() throws Exception {
        Albums.photos();
        Harness.photo("Camera", "blue", 800, 600, 0x3366ff);
        Activity info = Albums.listToInfo(Harness.start(PhotoWallList.class, new Intent()), PhotoWallInfo.class, "pw");
        PhotoWallPreview preview = Albums.infoToPreview(info, R.id.tv_rahmen_start, 3, PhotoWallPreview.class, "pw");
        Albums.changePhoto(preview, 2, MakePhotoWall.class, "pw");
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        assertNull(shadowOf(preview).peekNextStartedActivity());
    }
}
