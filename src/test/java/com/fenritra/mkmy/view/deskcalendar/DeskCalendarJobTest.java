/*
 * Drives the desk calendar product end to end under Robolectric and also checks which template
 * pages a chosen start month selects and what discarding a draft does. The full run goes from
 * Main's tile through the list, the Info screen and its month picker, photo choice, the guide
 * dialog, the Make editor and the Preview, then to upload, cart and reopening. Each step waits
 * through Harness until the app's asynchronous work shows up, then clicks on. The static helpers
 * (openInfo, toCart, reopen, cartLine, settle, assertPages) are shared with other product tests.
 * MakeDeskCalendar's static work and rl_frame fields are read directly, so the assertions follow
 * the latest started Make screen.
 */
package com.fenritra.mkmy.view.deskcalendar;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.MakeGuide;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.center.MineWorks;
import com.fenritra.mkmy.view.center.Shop;
import com.fenritra.mkmy.view.center.Order;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.database.dao.WorkDao;
import org.robolectric.RuntimeEnvironment;
import android.support.v7.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import com.fenritra.mkmy.items.ImageItem;
import android.app.Instrumentation;
import androidx.test.platform.app.InstrumentationRegistry;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeskCalendarJobTest {
    /**
     * Called once for the class, ahead of every test, since each test opens screens that go
     * through it.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /** A fresh process has no photo sizes recorded by the editors of earlier tests. */
    @Before
    public void freshEditor() {
        ImageItem.cleanRecodingMap();
    }

    /**
     * Each Harness.next picks up the activity the current screen just started, so the order of
     * clicks here has to follow the order of screens.
     */
    @Test
    public void deskCalendarFromMainToCart() throws Exception {
        Harness.clearPhotos();
        // Three photos that alternate in shape: i=0 gives 800x600, i=1 gives 600x800 and i=2 gives
        // 800x600 again, each with its own colour.
        for (int i = 0; i < 3; i++) {
            Harness.photo("Camera", "dc" + i, 800 - 200 * (i % 2), 600 + 200 * (i % 2), 0x336699 + 0x402000 * i);
        }
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        // Main loads its price table asynchronously, and the entry keyed "5" must be present
        // before the tile is tapped.
        Harness.waitFor("the price table", () -> ScApplication.foldListBeans.get("5") != null);
        Harness.click(main.findViewById(R.id.tv_main_deskCalendar));
        DeskCalendarList list = Harness.next(main, DeskCalendarList.class);
        // Uses the desk calendar's own row container and its dv_dcl_item cover view, since
        // openInfo takes both as arguments.
        DeskCalendarInfo info = openInfo(list, (ViewGroup) list.findViewById(R.id.ll_dc_main), R.id.dv_dcl_item, DeskCalendarInfo.class);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the +1 turns, for example, MONTH 0 into month 1 for the
        // label.
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        assertEquals(year + "年" + month + "月", text(info, R.id.tv_start_date));
        Harness.screenshot(info, "dc-1-info");

        Harness.click(info.findViewById(R.id.ll_start_date));
        SelectorDate picker = Harness.next(info, SelectorDate.class);
        // Lets the picker lay out first, so the wheel's height is not zero when the drag distance
        // is taken from it.
        Harness.elapse(100);
        View years = picker.findViewById(R.id.wvv_add_province);
        // A negative dy drags the finger upward by a third of the wheel's height, and the
        // assertion below expects January of year + 1 afterwards.
        drag(years, -years.getHeight() / 3);
        assertEquals((year + 1) + "年1月", text(picker, R.id.tv_start));
        Harness.screenshot(picker, "dc-2-picker");
        Harness.click(picker.findViewById(R.id.tv_confirm));
        // The picker's result must reach Info and update its start date label before the next
        // assertion can pass.
        Harness.returnResult(picker, info);
        assertEquals((year + 1) + "年1月", text(info, R.id.tv_start_date));
        Harness.click(info.findViewById(R.id.tv_pbl_start));
        ChoosePhotoImage choose = Harness.pickPhotos(info, 3, false);
        MakeGuide guide = Harness.next(choose, MakeGuide.class);
        Harness.screenshot(guide, "dc-3-guide");
        // The guide appears as a dialog, and tapping its rl_make_guide view is what leads on to
        // MakeDeskCalendar.
        Harness.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.rl_make_guide));
        MakeDeskCalendar make = Harness.next(guide, MakeDeskCalendar.class);
        Harness.elapse(200);
        // rl_frame is static and gains children only once the first page is built, so the wait
        // polls it rather than the activity's own views.
        Harness.waitFor("the first page", () -> MakeDeskCalendar.rl_frame != null && MakeDeskCalendar.rl_frame.getChildCount() > 0);
        Harness.screenshot(make, "dc-4-make");
        // With January of next year chosen, the first page is template page p13 and the third is
        // p15, as startMonthPicksThePages also expects.
        assertEquals("p13", MakeDeskCalendar.work.getDetail().get(0).getItem_id());
        assertEquals("p15", MakeDeskCalendar.work.getDetail().get(2).getItem_id());
        ViewGroup thumbs = (ViewGroup) make.findViewById(R.id.ll_mdc_thumbs_wrapper);
        Harness.click(thumbs.getChildAt(1));
        Harness.elapse(200);
        // The wait needs both the ImageItem and its bitmap, because the view can exist before its
        // image has loaded.
        Harness.waitFor("the second page", () -> Harness.find(MakeDeskCalendar.rl_frame, ImageItem.class, 0) != null && Harness.find(MakeDeskCalendar.rl_frame, ImageItem.class, 0).getImageBitmap() != null);
        assertEquals("2/3", text(make, R.id.tv_mdc_thumbs));
        Harness.screenshot(make, "dc-5-page2");
        ImageItem item = Harness.find(MakeDeskCalendar.rl_frame, ImageItem.class, 0);
        // The affine string is saved before editing, so the effect of the turn and then the mirror
        // can be checked; each button is preceded by a tap on the photo and is looked up inside
        // rl_frame.
        String before = item.save().getImage_affine();
        Harness.tap(item);
        Harness.click(MakeDeskCalendar.rl_frame.findViewById(R.id.rl_mpb_turn));
        Harness.tap(item);
        Harness.click(MakeDeskCalendar.rl_frame.findViewById(R.id.rl_mpb_mirror));
        assertNotEquals(before, item.save().getImage_affine());
        Harness.tap(item);
        Harness.click(MakeDeskCalendar.rl_frame.findViewById(R.id.rl_mpb_change));
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Changing the photo covers the Make screen, so it is paused and stopped before the picker
        // and restarted, started and resumed after it, and the new photo has to be on the page
        // once it resumes.
        host.callActivityOnPause(make);
        host.callActivityOnStop(make);
        Harness.pickPhotos(make, 1, true);
        host.callActivityOnRestart(make);
        host.callActivityOnStart(make);
        host.callActivityOnResume(make);
        Harness.elapse(200);
        Harness.waitFor("the changed page", () -> Harness.find(MakeDeskCalendar.rl_frame, ImageItem.class, 0) != null && Harness.find(MakeDeskCalendar.rl_frame, ImageItem.class, 0).getImageBitmap() != null);
        Harness.screenshot(make, "dc-5-changed");
        Model changed = MakeDeskCalendar.work.getDetail().get(1).getGroup_children().get(0);
        // The replacement is the album's first photo, dc0, which is now the first child of page
        // 2's group.
        assertTrue(changed.getImage_src().endsWith("dc0.jpg"));
        Harness.click(make.findViewById(R.id.ll_titlebar_right));
        final DeskCalendarPreview preview = Harness.next(make, DeskCalendarPreview.class);
        // The Preview's right button turning clickable is taken as the sign that every page has
        // been rendered.
        Harness.waitFor("the rendered pages", () -> preview.findViewById(R.id.ll_titlebar_right).isClickable());
        settle();
        Harness.screenshot(preview, "dc-6-preview");
        // The second right-button tap starts the upload; the upload counts as done once the
        // Preview starts its next activity.
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        Harness.login(preview, "13900000801");
        Harness.waitFor("the upload", () -> shadowOf(preview).peekNextStartedActivity() != null);
        Cart cart = toCart(preview, "deskcalendar", "dc-7");
        // Three photos make three details, and the Preview is expected to list three items for
        // them.
        reopen(cart, "deskcalendar", "台历", DeskCalendarPreview.class, 3, 3, "dc-8");
    }

    /**
     * MakeDeskCalendar lays one page per photo from the template's 24 months (this year, then
     * next year), starting at the chosen month: January of this year at the first page, a later
     * month at its own page, next year's January at page 13.
     */
    @Test
    public void startMonthPicksThePages() throws Exception {
        Harness.clearPhotos();
        Image a = new Image(), b = new Image();
        a.setPath(Harness.photo("Camera", "m0", 600, 400, 0x336699).getAbsolutePath());
        b.setPath(Harness.photo("Camera", "m1", 600, 400, 0x993366).getAbsolutePath());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Each case is {year, month, expected first page}. January this year gives p1, July gives
        // p7 and next year's January gives p13, that is 12 times the year offset plus the month.
        int[][] cases = {{year, 1, 1}, {year, 7, 7}, {year + 1, 1, 13}};
        for (int[] c : cases) {
            // A new work is made for each case so that pages from the previous case are not
            // carried over; the chosen list is cleared so that only a and b are laid out.
            Work work = new WorkDao(RuntimeEnvironment.getApplication()).addWork(Harness.template("deskcalendar"));
            ScApplication.getInstance().getChooseImages().clear();
            ScApplication.getInstance().getChooseImages().add(a);
            ScApplication.getInstance().getChooseImages().add(b);
            Intent intent = new Intent().putExtra("work", work).putExtra("year", c[0]).putExtra("month", c[1]);
            Harness.start(MakeDeskCalendar.class, intent);
            List<Model> pages = MakeDeskCalendar.work.getDetail();
            // Two photos give two consecutive pages. For July that is p7 and p8, with the second
            // photo, b, on the second page.
            assertEquals(2, pages.size());
            assertEquals("p" + c[2], pages.get(0).getItem_id());
            assertEquals("p" + (c[2] + 1), pages.get(1).getItem_id());
            assertEquals(b.getPath(), pages.get(1).getGroup_children().get(0).getImage_src());
        }
    }

    /** Discarding a half-uploaded calendar on its Preview deletes the draft and leads to the list. */
    @Test
    public void discardLeadsToTheList() throws Exception {
        WorkDao wd = new WorkDao(RuntimeEnvironment.getApplication());
        Work work = wd.addWork(Harness.template("deskcalendar"));
        // Sets up the stored draft that the Preview opens by its id: state 2 with an empty
        // thumbnail list.
        work.setState(2);
        work.setThumbs(new ArrayList<String>());
        wd.updateWork(work);
        DeskCalendarPreview preview = Harness.start(DeskCalendarPreview.class, new Intent().putExtra("workId", work.getMid()));
        Harness.click(preview.findViewById(R.id.ll_titlebar_left));
        // In the dialog that the back button raises, tv_dialog_cancel is the choice that discards
        // the draft.
        Harness.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel));
        Harness.next(preview, DeskCalendarList.class);
        // The draft's row must be gone from the database afterwards, so the lookup returns null.
        assertEquals(null, wd.queryOneById(work.getMid()));
    }

    /** Waits for a product list's rows, downloads the first template when needed, and opens its Info screen. */
    public static <T extends Activity> T openInfo(final Activity list, final ViewGroup rows, int cover, Class<T> infoClass) {
        Harness.waitFor("the list", () -> rows.getChildCount() > 0);
        final View loading = rows.getChildAt(0).findViewById(R.id.rl_loading);
        // The overlay shows only while the template is not yet downloaded; clicking it starts the
        // download, and the wait ends when the overlay is gone.
        if (loading.getVisibility() == View.VISIBLE) {
            Harness.click(loading);
            Harness.waitFor("the template", () -> loading.getVisibility() == View.GONE);
        }
        Harness.click(rows.getChildAt(0).findViewById(cover));
        // Harness.next needs an activity that has already been started, so the wait covers the
        // asynchronous hop to Info.
        Harness.waitFor("the info screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        return Harness.next(list, infoClass);
    }

    /** PreBuy, from the Preview that asked for it: the buy button uploads the originals and opens the cart. */
    public static Cart toCart(Activity preview, final String type, String screen) throws Exception {
        final PreBuy buy = Harness.next(preview, PreBuy.class);
        Harness.screenshot(buy, screen + "-prebuy");
        // The buy button uploads the originals before the cart opens, so the test waits first for
        // the cart to start and then for its line's Work tag, which is set after the line appears.
        Harness.click(buy.findViewById(R.id.rcpb_buy));
        Harness.waitFor("the cart", () -> shadowOf(buy).peekNextStartedActivity() != null);
        final Cart cart = Harness.next(buy, Cart.class);
        Harness.waitFor("the cart's line", () -> cartLine(cart, type) != null && cartLine(cart, type).getTag() != null);
        Harness.elapse(100);
        Harness.screenshot(cart, screen + "-cart");
        return cart;
    }

    /**
     * Opens the work of the cart's first line of a type again from the cart, then, once ordered
     * (address and order made through the app's RequestUtil), from the orders and from my works;
     * each time its Preview must show all its pages.
     */
    public static void reopen(Cart cart, String type, String title, Class<? extends Activity> previewClass, int pages, int details, String screen) throws Exception {
        // Cleared so that no photos chosen during the earlier run are in the list when the Preview
        // is opened again.
        ScApplication.getInstance().getChooseImages().clear();
        Harness.click(cartLine(cart, type));
        Activity fromCart = Harness.next(cart, previewClass);
        assertPages(fromCart, pages, details, screen + "-cart");
        // The cart line's tag is its Work, which Shop.order is then given with a null first
        // argument so that the work shows up under Order.
        final Work work = (Work) cartLine(cart, type).getTag();
        Shop.order(null, work);

        final Order orders = Harness.start(Order.class, new Intent());
        Harness.waitFor("the order's work", () -> orders.findViewById(R.id.dv_order_cover) != null);
        // The click goes to the cover's parent, the row around the cover.
        Harness.click((View) orders.findViewById(R.id.dv_order_cover).getParent());
        assertPages(Harness.next(orders, previewClass), pages, details, screen + "-order");

        final MineWorks mine = Harness.start(MineWorks.class, new Intent());
        Harness.waitFor("my works", () -> mine.findViewById(R.id.tv_mw_choose) != null);
        ViewGroup sections = (ViewGroup) mine.findViewById(R.id.ll_mw_main);
        // Only the section whose heading equals title is used, and its first work is tapped; if no
        // section matches, nothing is clicked and the wait below never sees a started activity.
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            if (title.equals(((TextView) section.findViewById(R.id.tv_mw_choose)).getText().toString())) {
                RecyclerView rv = (RecyclerView) section.findViewById(R.id.rv_mw_phototbook);
                Harness.click(rv.getChildAt(0));
            }
        }
        Harness.waitFor("the work", () -> shadowOf(mine).peekNextStartedActivity() != null);
        assertPages(Harness.next(mine, previewClass), pages, details, screen + "-mine");
    }

    static void assertPages(Activity preview, int pages, int details, String screen) throws Exception {
        final RecyclerView grid = (RecyclerView) preview.findViewById(R.id.rv_preview_grid);
        // pages counts grid items and can differ from details, the work's own pages: lomo cards
        // pass 3 and 2, because a header sits in front of the two cards.
        Harness.waitFor("the pages", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == pages);
        assertEquals(details, ((Work) preview.getIntent().getSerializableExtra("work")).getDetail().size());
        settle();
        Harness.screenshot(preview, screen);
    }

    /** The first line of the cart's section for a product type, or null. */
    public static View cartLine(Cart cart, String type) {
        // Each product type's cart section is a fragment tagged with the type. The method returns
        // null until the fragment, its view and a line all exist, so callers can poll it.
        android.support.v4.app.Fragment part = cart.getSupportFragmentManager().findFragmentByTag(type);
        ViewGroup lines = part == null || part.getView() == null ? null : (ViewGroup) part.getView().findViewById(R.id.ll_cart_info_item);
        return lines == null || lines.getChildCount() == 0 ? null : lines.getChildAt(0);
    }

    /** A finger drag on a wheel by dy pixels, held still before it is let go (no fling). */
    static void drag(View wheel, int dy) {
        // The finger starts at the wheel's centre, using the same event time for the down event
        // and each move.
        long t = android.os.SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, 100 ms apart, each add 1.2*dy/4; for dy=-300 the finger reaches -90, -180,
        // -270 and then -360.
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * 1.2f * i / 4, 0));
        }
        // The last move, at +1500 ms, keeps the final position, so the finger is still for a long
        // time before ACTION_UP at +1600 ms.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x, y + dy * 1.2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, x, y + dy * 1.2f, 0));
        // Runs the work the touch events queued before the caller reads the picker.
        Harness.idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Idles for a second of real time, while Glide's threads deliver images to the screen. */
    public static void settle() {
        // The deadline comes from System.currentTimeMillis, so it passes only as wall-clock time
        // does.
        final long end = System.currentTimeMillis() + 1000;
        Harness.waitFor("images", () -> System.currentTimeMillis() > end);
    }

}
