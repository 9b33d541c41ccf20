/*
 * Drives the photo book flows under Robolectric against the harness server, and provides the
 * shared steps the magazine test imports. toEditor seeds three coloured photos and walks from
 * Main's tile to a live editor, keeping the info activity in a static field for later use. The
 * wait helpers build on each other: settle idles the main looper, and every wait predicate calls
 * it so posted work runs between checks. The tests cover the full cart flow, draft resume, share,
 * rotation, a failed render, the photo count limits and an interrupted upload.
 */
package com.fenritra.mkmy.view.photobook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.items.TextItem;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.MakeGuide;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.Share;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo book jobs from Main: make one and put it in the cart, resume a draft, share from the
 * preview; and the shared steps (the chain to an editor, editing, login and upload) that the
 * magazine test uses too.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBookJobTest {
    /**
     * Colours of the three seeded photos; photoColor reduces any page pixel to one of them, so
     * tests compare against these constants rather than exact pixels.
     */
    public static final int BLUE = 0xff3060c0, RED = 0xffc03030, GREEN = 0xff30c060;
    /**
     * Set by toEditor to the info screen it passed through, so a test can reach that activity
     * after toEditor returns.
     */
    static Activity info;

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void photoBookFromMainToTheCart() throws Exception {
        MakePhotoBook make = toEditor(R.id.tv_main_book, PhotoBookListImage.class, PhotoBookListImageDetail.class,
                PhotoBookInfo.class, R.id.tv_pbl_start, MakePhotoBook.class, "pb");
        LinearLayout strip = (LinearLayout) make.findViewById(R.id.ll_mpb_thumbs_wrapper);
        assertEquals(2, strip.getChildCount());
        // Page one shows first, and its photo is the blue one; page two has the red one, in the
        // order the photos were seeded.
        assertEquals("1/2", text(make, R.id.tv_mpb_thumbs));
        assertEquals(BLUE, photoColor(make));
        editText(make, "我的书");

        Harness.click(strip.getChildAt(1));
        shown(make);
        assertEquals("2/2", text(make, R.id.tv_mpb_thumbs));
        assertEquals(RED, photoColor(make));
        // changePhoto picks the album's first photo, so page two's red photo becomes blue.
        changePhoto(make);
        assertEquals(BLUE, photoColor(make));
        // The photo is selected with a tap before each tool, first turn and then mirror.
        Harness.tap(Harness.find(frame(make), ImageItem.class, 0));
        Harness.click(make.findViewById(R.id.rl_mpb_turn));
        Harness.tap(Harness.find(frame(make), ImageItem.class, 0));
        Harness.click(make.findViewById(R.id.rl_mpb_mirror));
        settle();
        Harness.screenshot(make, "pb-5-make-page2");

        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        final PhotoBookPreview preview = Harness.next(make, PhotoBookPreview.class);
        rendered(preview, preview.findViewById(R.id.ll_titlebar_right));
        Harness.screenshot(preview, "pb-6-preview");
        // pageIds also asserts that each page's thumbnail file exists and decodes.
        assertEquals("[g1, g2]", pageIds(preview.items));
        RecyclerView grid = (RecyclerView) preview.findViewById(R.id.rv_preview_grid);
        // Clicking adapter positions 2 and then 3 swaps the two pages, giving g2 before g1.
        Harness.click(grid.findViewHolderForAdapterPosition(2).itemView);
        Harness.click(grid.findViewHolderForAdapterPosition(3).itemView);
        assertEquals("[g2, g1]", pageIds(preview.items));

        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000601");
        PreBuy buy = upload(preview, PreBuy.class);
        JSONObject doc = JSON.parseObject(Harness.get("loadJson?id=" + preview.work.getJson()));
        JSONArray pages = doc.getJSONArray("detail");
        // After the swap, the server's first page is p2; its image i2 carries the turn and mirror.
        assertEquals("p2", pages.getJSONObject(0).getString("item_id"));
        assertEquals("我的书", find(pages.getJSONObject(1), "t1").getString("text_text"));
        // Splitting on spaces and semicolons flattens the matrix; with three values per row,
        // affine[1] is the first row's second entry and affine[3] the second row's first.
        String[] affine = find(pages.getJSONObject(0), "i2").getString("image_affine").split("[ ;]+");
        assertEquals(0, Float.parseFloat(affine[0]), 0.01);   // turned a quarter and mirrored
        // With both diagonal entries at 0, the determinant is -affine[1]*affine[3], so a mirror
        // needs the two off-diagonal entries to share a sign; a plain quarter turn would give them
        // opposite signs.
        assertTrue(Float.parseFloat(affine[1]) > 0 && Float.parseFloat(affine[3]) > 0);

        Cart cart = toCart(buy, "pb");
        assertEquals("¥40.00", text(cart, R.id.tv_cart_price));
        assertEquals("照片书", text(cart, R.id.tv_cart_name));
        // Each page image must be stored on the server: file/check must answer with a "200" status
        // for its id.
        for (String page : new String[]{"i1", "i2"}) {
            String id = find(doc, page).getString("image_src");
            assertTrue(id, Harness.get("file/check?id=" + id).contains("\"200\""));
        }
    }

    @Test
    public void aDraftResumesWithItsPhotosAndEdits() throws Exception {
        MakePhotoBook make = toEditor(R.id.tv_main_book, PhotoBookListImage.class, PhotoBookListImageDetail.class,
                PhotoBookInfo.class, R.id.tv_pbl_start, MakePhotoBook.class, "pb-draft");
        editText(make, "草稿");
        Harness.click(((LinearLayout) make.findViewById(R.id.ll_mpb_thumbs_wrapper)).getChildAt(1));
        shown(make);
        changePhoto(make);
        Harness.click(((LinearLayout) make.findViewById(R.id.ll_mpb_thumbs_wrapper)).getChildAt(0));
        shown(make);
        // The first page's transform is saved before leaving, so the resumed editor can be
        // compared with it exactly.
        String affine = Harness.find(frame(make), ImageItem.class, 0).save().getImage_affine();
        // the user leaves; the process ends; Android brings the editor back from its intent
        Intent intent = make.getIntent();
        // The editor is destroyed and the application's chosen images are cleared, so nothing
        // chosen in memory is left for the new editor.
        Harness.controller(make).pause().stop().destroy();
        ScApplication.getInstance().getChooseImages().clear();
        MakePhotoBook back = Harness.start(MakePhotoBook.class, intent);
        shown(back);
        Harness.screenshot(back, "pb-draft-resumed");
        assertEquals(2, ((LinearLayout) back.findViewById(R.id.ll_mpb_thumbs_wrapper)).getChildCount());
        assertEquals("草稿", Harness.find(frame(back), TextItem.class, 0).getText());
        // Page one is still blue; page two must be blue too, because changePhoto replaced its red
        // photo before the editor was destroyed.
        assertEquals(BLUE, photoColor(back));
        assertEquals(affine, Harness.find(frame(back), ImageItem.class, 0).save().getImage_affine());
        Harness.click(((LinearLayout) back.findViewById(R.id.ll_mpb_thumbs_wrapper)).getChildAt(1));
        shown(back);
        assertEquals(BLUE, photoColor(back));
    }

    @Test
    public void shareFromThePreviewUploadsTheWork() throws Exception {
        MakePhotoBook make = toEditor(R.id.tv_main_book, PhotoBookListImage.class, PhotoBookListImageDetail.class,
                PhotoBookInfo.class, R.id.tv_pbl_start, MakePhotoBook.class, "pb-share");
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        final PhotoBookPreview preview = Harness.next(make, PhotoBookPreview.class);
        rendered(preview, preview.findViewById(R.id.ll_titlebar_right));
        Harness.click(preview.findViewById(R.id.iv_preview_share));
        Harness.login(preview, "13900000602");
        Share share = upload(preview, Share.class);
        Harness.screenshot(share, "pb-share");
        // The share screen gets the uploaded work's json id and the product type.
        assertEquals(preview.work.getJson(), share.getIntent().getStringExtra("shareId"));
        assertEquals("photobook", share.getIntent().getStringExtra("shareType"));
        assertTrue(Harness.get("loadJson?id=" + preview.work.getJson()).contains("\"photobook\""));
        // once uploaded, Back leaves the preview for the product's info screen, which is still there
        preview.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(preview.isFinishing());
        Intent toInfo = shadowOf(preview).getNextStartedActivity();
        assertEquals(PhotoBookInfo.class.getName(), toInfo.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP targets the existing info screen, so the intent is
        // delivered to it as a new intent below.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, toInfo.getFlags());
        Harness.controller(info).newIntent(toInfo);
        // The redelivered intent must still carry the info extra.
        assertNotNull(info.getIntent().getSerializableExtra("info"));
    }

    @Test
    public void aRotationClosesTheOpenDialogsAndARemovedLoaderStops() throws Exception {
        MakePhotoBook make = toEditor(R.id.tv_main_book, PhotoBookListImage.class, PhotoBookListImageDetail.class,
                PhotoBookInfo.class, R.id.tv_pbl_start, MakePhotoBook.class, "pb-rotate");
        Harness.tap(Harness.find(frame(make), TextItem.class, 0));   // the text dialog is open
        // recreate rebuilds the editor the way a rotation does; the text dialog tagged EditDialog
        // must not come back afterwards.
        ActivityController<MakePhotoBook> turned = Harness.controller(make).recreate();
        shown(turned.get());
        assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("EditDialog"));
        Harness.click(turned.get().findViewById(R.id.ll_titlebar_left));   // "是否放弃本次编辑？"
        // A second recreate, this time with the discard prompt open, checks that the ScDialog
        // fragment is gone too.
        turned.recreate();
        shown(turned.get());
        assertNull(turned.get().getSupportFragmentManager().findFragmentByTag("ScDialog"));
        // A list activity recreated right after setup: once its cards arrive, the Load dots'
        // handler must hold no pending message with what 0.
        ActivityController<PhotoBookListImage> list = Robolectric.buildActivity(PhotoBookListImage.class).setup().recreate();
        final Load dots = list.get().load;
        final LinearLayout cards = (LinearLayout) list.get().findViewById(R.id.ll_pbl_main);
        Harness.waitFor("the list", () -> cards.getChildCount() > 0);
        assertFalse(((android.os.Handler) ReflectionHelpers.getField(dots, "handler")).hasMessages(0));
    }

    @Test
    public void aPageThatCannotBeStoredStopsTheRenderWithANotice() throws Exception {
        MakePhotoBook make = toEditor(R.id.tv_main_book, PhotoBookListImage.class, PhotoBookListImageDetail.class,
                PhotoBookInfo.class, R.id.tv_pbl_start, MakePhotoBook.class, "pb-full");
        File user = new File(android.os.Environment.getExternalStorageDirectory(), "mkmy/user");
        // Whatever is at mkmy/user is removed first, so createNewFile below succeeds and leaves a
        // plain file at that path.
        new RequestUtil().deleteFileSafely(user);
        user.getParentFile().mkdirs();
        assertTrue(user.createNewFile());   // storage that takes no page
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        PhotoBookPreview preview = Harness.next(make, PhotoBookPreview.class);
        // The failed render shows a toast; afterwards the loading fragment must be gone and the
        // right button must stay unclickable.
        Harness.waitFor("the notice", () -> "生成预览失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(preview.getSupportFragmentManager().findFragmentById(R.id.fl_load));
        assertFalse(preview.findViewById(R.id.ll_titlebar_right).isClickable());
        // Removes the blocking file so later tests can store pages again.
        user.delete();
    }

    @Test
    public void photoCountIsHeldBetweenTheTemplatesMinAndMax() throws Exception {
        Harness.photo("Camera", "a", 800, 600, BLUE);
        Harness.photo("Camera", "b", 600, 800, RED);
        Harness.photo("Camera", "c", 800, 600, GREEN);
        Intent intent = new Intent().putExtra("work", Harness.template("photobook"));
        ChoosePhotoAlbum album = Harness.start(ChoosePhotoAlbum.class, intent);
        ListView folders = (ListView) album.findViewById(R.id.lv_cp_album);
        // Opening the first folder leads to the photo grid.
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        ChoosePhotoImage choose = Harness.next(album, ChoosePhotoImage.class);
        RecyclerView grid = (RecyclerView) choose.findViewById(R.id.rv_cp_grid);
        List<?> chosen = ScApplication.getInstance().getChooseImages();
        // Each of the three cells is clicked on its mask view. Start is tried once after the first
        // click and refused; the third click is rejected, so the chosen list ends at two.
        for (int i = 0; i < 3; i++) {
            Harness.click(grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_cp_mask));
            if (i == 0) {   // fewer than minSize: Start is refused
                Harness.click(choose.findViewById(R.id.tv_cp_start));
                assertEquals("需至少选择2张", ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(choose).getNextStartedActivity());
            }
        }
        assertEquals("照片已选满", ShadowToast.getTextOfLatestToast());   // the third is over maxSize
        assertEquals(2, chosen.size());
        // With two photos chosen, Start opens MakeGuide.
        Harness.click(choose.findViewById(R.id.tv_cp_start));
        assertEquals(MakeGuide.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInterruptedUploadResumesFromItsSavedStateAndThenPagesStay() throws Exception {
        MakePhotoBook make = toEditor(R.id.tv_main_book, PhotoBookListImage.class, PhotoBookListImageDetail.class,
                PhotoBookInfo.class, R.id.tv_pbl_start, MakePhotoBook.class, "pb-states");
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        PhotoBookPreview preview = Harness.next(make, PhotoBookPreview.class);
        rendered(preview, preview.findViewById(R.id.ll_titlebar_right));
        String mid = preview.work.getMid();
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000603");
        Harness.controller(preview).pause();   // the user leaves while it uploads
        // Paused mid-upload, the saved work's state must lie in [STATE_MAKED, STATE_SUBMITED): the
        // work is made but not yet submitted, and no next screen has started.
        int saved = new WorkDao(preview).queryOneById(mid).getState();
        assertTrue("state " + saved, saved >= Work.STATE_MAKED && saved < Work.STATE_SUBMITED);
        assertNull(shadowOf(preview).peekNextStartedActivity());
        // Resuming lets the upload finish and start PreBuy, after which the stored state is
        // STATE_SUBMITED.
        Harness.controller(preview).resume();
        upload(preview, PreBuy.class);
        assertEquals(Work.STATE_SUBMITED, new WorkDao(preview).queryOneById(mid).getState());
        Harness.controller(preview).pause().stop().restart().resume();   // PreBuy on top, then Back
        settle();
        RecyclerView grid = (RecyclerView) preview.findViewById(R.id.rv_preview_grid);
        // The same swap clicks as in the cart test now leave the order at g1, g2, so pages no
        // longer move after submission.
        Harness.click(grid.findViewHolderForAdapterPosition(2).itemView);
        Harness.click(grid.findViewHolderForAdapterPosition(3).itemView);
        assertEquals("[g1, g2]", pageIds(preview.items));
        // The stored work's first page still starts with i1, so the database order did not change
        // either.
        assertEquals("i1", new WorkDao(preview).queryOneById(mid).getDetail().get(0).getGroup_children().get(0).getGroup_children().get(0).getItem_id());
    }

    // ---- the shared steps ----

    /** Main's tile → list → detail (downloads the template) → info → album and grid (2 photos) → MakeGuide → editor. */
    public static <T extends Activity> T toEditor(int tile, Class<? extends Activity> listCls, Class<? extends Activity> detailCls,
            Class<? extends Activity> infoCls, int start, Class<T> editorCls, String shots) throws Exception {
        // The three coloured photos are seeded on every call; two of them are picked further down.
        Harness.photo("Camera", "a", 800, 600, BLUE);
        Harness.photo("Camera", "b", 600, 800, RED);
        Harness.photo("Camera", "c", 800, 600, GREEN);
        Main main = Harness.start(Main.class, new Intent());
        // Main must have filled foldListBeans before a tile is tapped.
        Harness.waitFor("the price table", () -> ScApplication.foldListBeans.size() > 0);
        Harness.click(main.findViewById(tile));
        Activity list = Harness.next(main, listCls);
        final LinearLayout cards = (LinearLayout) list.findViewById(R.id.ll_pbl_main);
        Harness.waitFor("the list", () -> cards.getChildCount() > 0);
        Harness.screenshot(list, shots + "-1-list");
        Harness.click(cards.getChildAt(0).findViewById(R.id.dv_pbl_item));
        Activity detail = Harness.next(list, detailCls);
        View row = ((ViewGroup) detail.findViewById(R.id.ll_pbl_main)).getChildAt(0);
        final View loading = row.findViewById(R.id.rl_loading);
        final com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar bar =
                (com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar) row.findViewById(R.id.rcpb_dialog);
        // Tapping the overlay starts the template download; the progress bar must show at once and
        // read 100 once the overlay is GONE.
        Harness.click(loading);
        assertEquals(View.VISIBLE, bar.getVisibility());
        Harness.waitFor("the template", () -> loading.getVisibility() == View.GONE);
        assertEquals(100, bar.getProgress(), 0.01);
        Harness.screenshot(detail, shots + "-2-detail");
        Harness.click(row.findViewById(R.id.dv_pbl_item));
        // Stored in the static field so a test can return to this screen later.
        info = Harness.next(detail, infoCls);
        Harness.screenshot(info, shots + "-3-info");
        Harness.click(info.findViewById(start));
        // The lambda reads a local copy, so the activity it polls is fixed even if the static
        // field is reassigned.
        final Activity i = info;
        Harness.waitFor("the album", () -> shadowOf(i).peekNextStartedActivity() != null);
        ChoosePhotoImage choose = Harness.pickPhotos(info, 2, false);
        MakeGuide guide = Harness.next(choose, MakeGuide.class);
        // The guide shows a dialog, and clicking its button starts the editor.
        Harness.click(ShadowDialog.getLatestDialog().findViewById(R.id.rl_make_guide));
        T make = Harness.next(guide, editorCls);
        shown(make);
        Harness.screenshot(make, shots + "-4-make");
        return make;
    }

    /** Edits the first text of the page on screen. */
    public static void editText(Activity make, String text) {
        // Tapping the first TextItem makes its edit dialog the latest dialog; the text is set and
        // confirmed there, then read back from the item.
        Harness.tap(Harness.find(frame(make), TextItem.class, 0));
        Dialog ed = ShadowDialog.getLatestDialog();
        ((EditText) ed.findViewById(R.id.et_ed_text)).setText(text);
        Harness.click(ed.findViewById(R.id.iv_ed_confirm));
        assertEquals(text, Harness.find(frame(make), TextItem.class, 0).getText());
    }

    /** Changes the page's photo for the album's first (blue), the editor stopped while the album shows. */
    public static void changePhoto(Activity make) {
        Harness.tap(Harness.find(frame(make), ImageItem.class, 0));
        Harness.click(make.findViewById(R.id.rl_mpb_change));
        // The new photo must reach the editor through restart and resume; shown then waits until
        // it is loaded.
        Harness.controller(make).pause().stop();
        Harness.pickPhotos(make, 1, true);
        Harness.controller(make).restart().resume();
        shown(make);
    }

    /** Waits until the preview has rendered every page (its right button is enabled). */
    public static void rendered(final Activity preview, final View right) {
        Harness.waitFor("the pages", () -> {
            settle();
            return right.isClickable();
        });
    }

    /** Waits for the upload that processWork runs, and starts what follows it. */
    public static <T extends Activity> T upload(final Activity preview, Class<T> next) {
        // peekNextStartedActivity leaves the started intent in place for Harness.next.
        Harness.waitFor("the upload", () -> shadowOf(preview).peekNextStartedActivity() != null);
        return Harness.next(preview, next);
    }

    public static Cart toCart(final PreBuy buy, String shots) throws Exception {
        Harness.screenshot(buy, shots + "-7-prebuy");
        Harness.click(buy.findViewById(R.id.rcpb_buy));
        Harness.waitFor("the cart", () -> shadowOf(buy).peekNextStartedActivity() != null);
        // Buying both starts the cart and finishes PreBuy.
        assertTrue(buy.isFinishing());
        final Cart cart = Harness.next(buy, Cart.class);
        // The cart line arrives asynchronously, so its price view can be missing or empty at
        // first.
        Harness.waitFor("the cart line's price", () -> cart.findViewById(R.id.tv_cart_price) != null
                && text(cart, R.id.tv_cart_price).length() > 0);
        settle();
        Harness.screenshot(cart, shots + "-8-cart");
        return cart;
    }

    /** The page's item ids in the preview's order. */
    public static String pageIds(List<PreviewImageItem> items) {
        StringBuilder s = new StringBuilder();
        for (PreviewImageItem it : items) {
            // Null entries are skipped and take no place in the ids.
            if (it != null) {
                s.append(s.length() == 0 ? "" : ", ").append(it.getModel().getItem_id());
                // Each thumbnail must decode from its local path and be a non-empty file;
                // otherwise the assertion fails with the thumbnail's address as its message.
                String local = new RequestUtil().getFileLoadPath(it.getThumb()).replaceFirst("^file://", "");
                Bitmap b = BitmapFactory.decodeFile(local);
                assertTrue(it.getThumb(), b.getWidth() > 0 && new File(local).length() > 0);
            }
        }
        // For two pages with ids g1 and g2 the result is "[g1, g2]".
        return "[" + s + "]";
    }


    /** Which of the photos (by its main colour) the editor's page shows. */
    public static int photoColor(Activity make) {
        Bitmap b = Harness.find(frame(make), ImageItem.class, 0).getImageBitmap();
        // Samples the centre pixel and splits it into 8-bit channels: bits 16-23 are red, 8-15
        // green and 0-7 blue.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2), r = c >> 16 & 0xff, g = c >> 8 & 0xff, bl = c & 0xff;
        // Blue wins only when it beats both other channels; otherwise red against green picks RED
        // or GREEN. For example, BLUE 0xff3060c0 has r=48, g=96, b=192 and maps back to BLUE,
        // while RED 0xffc03030 fails the blue test and has r > g.
        return bl > r && bl > g ? BLUE : r > g ? RED : GREEN;
    }

    /**
     * Depth-first search of a fastjson tree for the first object whose item_id equals id. An
     * object is tested itself and then its values are searched; any collection is searched element
     * by element. Anything else, or a tree with no match, yields null.
     */
    public static JSONObject find(Object node, String id) {
        if (node instanceof JSONObject) {
            if (id.equals(((JSONObject) node).getString("item_id"))) return (JSONObject) node;
            // Replacing node with the object's values sends its children through the collection
            // branch below.
            node = ((JSONObject) node).values();
        }
        if (node instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) node) {
                JSONObject f = find(o, id);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static View frame(Activity a) {
        return a.findViewById(R.id.rl_frame);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the editor shows its page with the photo loaded. */
    public static void shown(final Activity make) {
        Harness.waitFor("the page", () -> {
            settle();
            // The frame can be missing before the layout is inflated, so it is checked before the
            // ImageItem is searched for.
            ImageItem item = frame(make) == null ? null : Harness.find(frame(make), ImageItem.class, 0);
            return item != null && item.getImageBitmap() != null;
        });
    }

    /** Lets the editor's delayed work and layout passes run. */
    public static void settle() {
        // Twenty idle steps of 100 ms move the main looper's clock 2 seconds in all, running any
        // posted or delayed work that falls due in that time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
