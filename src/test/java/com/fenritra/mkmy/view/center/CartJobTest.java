/*
 * Drives the cart, coupon, address and payment screens under Robolectric, starting from a
 * logged-in Main, and checks both what each screen shows and what the server then records. Each
 * test seeds the server through one RequestUtil (coupons redeemed, an address, works put in the
 * cart), opens the cart and clicks through it. The test then reads the server's cart, orders and
 * coupons back to compare. Server calls answer through Volley listeners, so await blocks on
 * Harness.waitFor until a reply or an error arrives. Screen steps use Harness.next to pick up each
 * activity the previous one started, so they must run in the order the app opens them.
 */
package com.fenritra.mkmy.view.center;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.ShareCore;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.BiConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart, a coupon in it, checkout with an address and the order's payment, from Main (the
 * start, Guide to Main, is StartTest's) against the stand-in server. Works reach the cart as a
 * product chain leaves them: the work JSON and its photo uploaded to the server's file store, then
 * addWork and cartChange, all through the app's RequestUtil (putWork).
 */
@RunWith(RobolectricTestRunner.class)
public class CartJobTest {
    /**
     * Shared by every server helper below; the first argument "t" is passed as it stands to each
     * call.
     */
    private final RequestUtil ru = new RequestUtil();

    /**
     * Runs before each test, so every test talks to the server Harness starts; each test also logs
     * in with its own phone number.
     */
    @Before
    public void server() {
        Harness.server();
    }

    @Test
    public void cartCountsSelectionShippingAndDelete() throws Exception {
        // Two photobook copies at 40 each and one mug at 39 give the section totals asserted
        // below: 2 × 40 = 80 for the photobook section and 39 for the mug section.
        Main main = loggedIn("13900001101");
        String book = putWork("photobook", 2);
        putWork("mug", 1);
        Cart cart = openCart(main);
        View books = section(cart, "photobook"), mugs = section(cart, "mug");
        assertEquals("照片书订单", text(books, R.id.tv_cart_typename));
        assertEquals("马克杯订单", text(mugs, R.id.tv_cart_typename));
        View row = row(books, 0);
        assertEquals("照片书", text(row, R.id.tv_cart_name));
        assertEquals("¥40.00", text(row, R.id.tv_cart_price));
        assertEquals("2", text(row, R.id.iv_cart_num));
        assertEquals("¥80.00", text(books, R.id.tv_cart_price_value));
        assertEquals("结 算(2)", text(books, R.id.tv_cart_buy));
        assertEquals("¥39.00", text(mugs, R.id.tv_cart_price_value));
        Harness.screenshot(cart, "cart-1-loaded");

        Harness.click(row.findViewById(R.id.iv_cart_add));
        // The count changes only after the server answers, so this waits instead of asserting at
        // once; 3 × 40 = 120 follows.
        Harness.waitFor("the count of 3", () -> "3".equals(text(row, R.id.iv_cart_num)));
        assertEquals("3", cartLine(book).getString("num"));
        assertEquals("¥120.00", text(books, R.id.tv_cart_price_value));
        Harness.click(row.findViewById(R.id.iv_cart_del));
        Harness.waitFor("the count of 2", () -> "2".equals(text(row, R.id.iv_cart_num)));
        assertEquals("2", cartLine(book).getString("num"));

        // Turning on shipping adds 15 to the checked lines: 80 + 15 = 95.
        toggleShipping(books);
        assertEquals("¥95.00", text(books, R.id.tv_cart_price_value));
        // Unchecking the only row also clears the select-all box and leaves just the shipping, 15,
        // with a checkout count of 0.
        Harness.click(row.findViewById(R.id.cb_cart));
        assertFalse(((CheckBox) books.findViewById(R.id.cb_cart_all)).isChecked());
        assertEquals("¥15.00", text(books, R.id.tv_cart_price_value));
        assertEquals("结 算(0)", text(books, R.id.tv_cart_buy));
        Harness.click(books.findViewById(R.id.ll_cart_all));
        assertTrue(((CheckBox) row.findViewById(R.id.cb_cart)).isChecked());
        assertEquals("¥95.00", text(books, R.id.tv_cart_price_value));
        Harness.screenshot(cart, "cart-2-express");

        Harness.click(row.findViewById(R.id.iv_cart_del));
        Harness.waitFor("the count of 1", () -> "1".equals(text(row, R.id.iv_cart_num)));
        // At a count of 1 the minus button asks for confirmation instead of going to 0.
        Harness.click(row.findViewById(R.id.iv_cart_del));
        assertEquals("确认要删除吗？", dialogText(cart));
        dialogButton(cart, R.id.tv_dialog_cancel); // "是"
        Harness.waitFor("the line's removal", () -> rows(books) == 0);
        assertEquals(null, cartLine(book));
        // Once its last line goes, the photobook fragment is hidden, which section reports as
        // null; only the mug line is left on the server.
        assertTrue(section(cart, "photobook") == null);
        assertEquals(1, serverCart().size());

        // the last line gone, the cart says it is empty
        Harness.click(row(mugs, 0).findViewById(R.id.iv_cart_del));
        dialogButton(cart, R.id.tv_dialog_cancel); // "是"
        Harness.waitFor("the empty cart", () -> cart.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void couponInTheCartLowersTheTotalAndClearsWhenChosenAgain() throws Exception {
        Main main = loggedIn("13900001102");
        redeem("WELCOME10", "BOOK20", "MUG5");
        putWork("photobook", 1);
        Cart cart = openCart(main);
        View books = section(cart, "photobook");
        ViewGroup list = coupons(books);
        assertEquals(3, list.getChildCount()); // the title, WELCOME10 (all), BOOK20 (photobook); not MUG5
        assertEquals("10元", text(list.getChildAt(1), R.id.tv_cart_dis_price));
        assertEquals("20元", text(list.getChildAt(2), R.id.tv_cart_dis_price));
        assertFalse(list.getChildAt(1).isClickable()); // 40 < 50
        assertFalse(list.getChildAt(2).isClickable()); // 40 < 80
        Harness.screenshot(cart, "coupon-1-greyed");
        Harness.click(books.findViewById(R.id.ll_cart_discount_wrapper)); // closes the list

        View row = row(books, 0);
        Harness.click(row.findViewById(R.id.iv_cart_add));
        Harness.waitFor("the count of 2", () -> "2".equals(text(row, R.id.iv_cart_num)));
        list = coupons(books);
        // At 2 × 40 = 80 both thresholds, 50 and 80, are met, so WELCOME10 becomes clickable too.
        assertTrue(list.getChildAt(1).isClickable());
        // Choosing BOOK20 takes 20 off: 80 − 20 = 60.
        Harness.click(list.getChildAt(2));
        assertEquals("抵值20元", text(books, R.id.tv_cart_discount_num));
        assertEquals("¥60.00", text(books, R.id.tv_cart_price_value));
        Harness.screenshot(cart, "coupon-2-chosen");
        // Choosing the chosen coupon a second time clears it, and the total returns to 80.
        Harness.click(coupons(books).getChildAt(2));
        assertEquals("选择优惠券", text(books, R.id.tv_cart_discount_num));
        assertEquals("¥80.00", text(books, R.id.tv_cart_price_value));
    }

    @Test
    public void checkoutAddsEditsAndDeletesAddressesThenCreatesTheOrder() throws Exception {
        Main main = loggedIn("13900001103");
        String book = putWork("photobook", 2);
        Cart cart = openCart(main);
        Harness.click(section(cart, "photobook").findViewById(R.id.tv_cart_buy));
        // With no saved address the buy button opens AddressInfo; Address opens only once an
        // address exists (compare the later order test).
        Harness.waitFor("the address check", () -> shadowOf(cart).peekNextStartedActivity() != null);
        AddressInfo info = Harness.next(cart, AddressInfo.class);
        fillAddress(info, "张三", "13900001103", "中山路1号", 1, 1, 1);
        // Wheel indexes 1, 1, 1 select this region, and AddressInfo fills in its postcode by
        // itself.
        assertEquals("江苏省苏州市吴中区", text(info.getWindow().getDecorView(), R.id.tv_add_city));
        assertEquals("215128", ((EditText) info.findViewById(R.id.et_add_post)).getText().toString());
        Harness.screenshot(info, "checkout-1-addressinfo");
        Harness.click(info.findViewById(R.id.tv_address_save));
        // Saving a first address finishes AddressInfo and starts the Address list.
        Harness.waitFor("the new address", info::isFinishing);
        final Address address = Harness.next(info, Address.class);
        Harness.waitFor("the address list", () -> addresses(address).getChildCount() == 1);

        Harness.click(address.findViewById(R.id.ll_address_add));
        AddressInfo second = Harness.next(address, AddressInfo.class);
        fillAddress(second, "李四", "13900001199", "西湖路2号", 2, 0, 0);
        Harness.click(second.findViewById(R.id.tv_address_save));
        reload(second, address, 2);
        AddressInfo edit = editAddress(address, 0);
        assertEquals("张三", ((EditText) edit.findViewById(R.id.et_add_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_add_name)).setText("张三丰");
        // When editing an address, saving is the title bar's right button rather than
        // tv_address_save.
        Harness.click(edit.findViewById(R.id.ll_titlebar_right));
        reload(edit, address, 2);
        assertEquals("张三丰", text(addresses(address).getChildAt(0), R.id.tv_address_name));
        AddressInfo delete = editAddress(address, 1);
        Harness.click(delete.findViewById(R.id.ll_address_del));
        assertEquals("确认删除？", dialogText(delete));
        dialogButton(delete, R.id.tv_dialog_confirm);
        reload(delete, address, 1);
        // The address that survives is the edited first one, shown as region followed by detail.
        assertEquals("江苏省苏州市吴中区中山路1号", text(addresses(address).getChildAt(0), R.id.tv_address_info));
        Harness.screenshot(address, "checkout-2-address");

        Harness.click(address.findViewById(R.id.tv_address_goon));
        Harness.waitFor("the order", () -> shadowOf(address).peekNextStartedActivity() != null);
        Pay pay = Harness.next(address, Pay.class);
        // This user has exactly one order, so index 0 is the one just created.
        JSONObject order = orders().getJSONObject(0);
        assertEquals("订单编号: " + order.getString("pid"), text(pay.getWindow().getDecorView(), R.id.tv_pay_id));
        // Prices are in fen: 2 × 40 yuan = 8000, and no shipping was chosen, so trans is 0.
        assertEquals("8000", order.getString("price"));
        assertEquals("0", order.getString("trans"));
        assertEquals(book, order.getJSONArray("detail").getJSONObject(0).getString("pid"));
        // Lines that went into the order are removed from the server's cart.
        assertEquals(null, cartLine(book));
    }

    @Test
    public void payStaysUnpaidWithTheStandIn() throws Exception {
        Main main = loggedIn("13900001104");
        putWork("mug", 1);
        Pay pay = checkout(openCart(main), "mug");
        View screen = pay.getWindow().getDecorView();
        assertEquals("￥39.00", text(screen, R.id.tv_pay_price));
        assertEquals("待支付", text(screen, R.id.tv_pay_state));
        Harness.click(pay.findViewById(R.id.tv_pay_submit));
        assertEquals("支付未完成", text(screen, R.id.tv_pay_state));
        assertFalse(pay.isFinishing());
        // The unpaid submit leaves the order open, and the server holds state 4 for it.
        assertEquals("4", orders().getJSONObject(0).getString("state"));
        Harness.screenshot(pay, "pay-1-unpaid");
    }

    /** Test code alone answers a payment paid: WXAPIFactory's stand-in always answers unpaid. */
    @Implements(WXAPIFactory.class)
    public static class PaidWXAPIFactory {
        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId) {
            return new IWXAPI() {
                @Override
                public boolean registerApp(String id) {
                    return false;
                }

                @Override
                public boolean pay(String orderId) {
                    return true;
                }
            };
        }
    }

    @Test
    @Config(shadows = PaidWXAPIFactory.class, instrumentedPackages = "com.tencent.mm.sdk.openapi")
    public void paidPaymentLeadsToPaySuccessThenOrdersAndMain() throws Exception {
        Main main = loggedIn("13900001108");
        putWork("mug", 1);
        Pay pay = checkout(openCart(main), "mug");
        Harness.click(pay.findViewById(R.id.tv_pay_submit));
        // The intent is peeked before Harness.next consumes it, so PaySuccess can be started again
        // from it to try the other title button.
        Intent paid = shadowOf(pay).peekNextStartedActivity();
        PaySuccess success = Harness.next(pay, PaySuccess.class);
        assertTrue(pay.isFinishing());
        String pid = orders().getJSONObject(0).getString("pid");
        assertEquals("订单编号: " + pid, text(success.getWindow().getDecorView(), R.id.tv_order_id));
        assertTrue(success.getSupportFragmentManager().findFragmentById(R.id.ll_share_wrapper) instanceof ShareCore);
        Harness.screenshot(success, "pay-2-success");
        Harness.click(success.findViewById(R.id.ll_titlebar_left));
        Harness.next(success, Order.class);
        PaySuccess again = Harness.start(PaySuccess.class, paid);
        Harness.click(again.findViewById(R.id.ll_titlebar_right));
        Harness.next(again, Main.class);
    }

    @Test
    public void couponEligibilityCountsShippingHidesOtherSectionsChoiceAndClearsOnChange() throws Exception {
        Main main = loggedIn("13900001105");
        redeem("WELCOME10", "MUG5");
        putWork("photobook", 1);
        putWork("mug", 1);
        Cart cart = openCart(main);
        View books = section(cart, "photobook"), mugs = section(cart, "mug");
        // Both sections start unchecked for shipping, and 40 is below WELCOME10's threshold of 50.
        assertFalse(coupons(books).getChildAt(1).isClickable()); // 40 < 50
        Harness.click(books.findViewById(R.id.ll_cart_discount_wrapper));
        toggleShipping(books);
        Harness.click(coupons(books).getChildAt(1)); // 40 + 15 reaches 50
        // 40 + 15 − 10 = 45.
        assertEquals("¥45.00", text(books, R.id.tv_cart_price_value));

        ViewGroup mugList = coupons(mugs); // WELCOME10 is taken by the photobook section
        // The title plus MUG5 only.
        assertEquals(2, mugList.getChildCount());
        assertEquals("5元", text(mugList.getChildAt(1), R.id.tv_cart_dis_price));
        Harness.click(mugs.findViewById(R.id.ll_cart_discount_wrapper));

        toggleShipping(books); // any change drops the coupon
        assertEquals("选择优惠券", text(books, R.id.tv_cart_discount_num));
        assertEquals("¥40.00", text(books, R.id.tv_cart_price_value));
    }

    @Test
    public void orderCarriesCheckedLinesShippingAndCouponAtThePricePayShows() throws Exception {
        Main main = loggedIn("13900001106");
        redeem("BOOK20");
        addAddress("王五", "13900001106");
        String first = putWork("photobook", 2), second = putWork("photobook", 1);
        Cart cart = openCart(main);
        View books = section(cart, "photobook");
        // The second line is unchecked, so only the first line's 2 × 40 = 80 counts.
        Harness.click(row(books, 1).findViewById(R.id.cb_cart)); // the second line stays in the cart
        toggleShipping(books);
        Harness.click(coupons(books).getChildAt(1));
        assertEquals("¥75.00", text(books, R.id.tv_cart_price_value)); // 80 + 15 - 20
        Harness.click(books.findViewById(R.id.tv_cart_buy));
        Harness.waitFor("the address check", () -> shadowOf(cart).peekNextStartedActivity() != null);
        final Address address = Harness.next(cart, Address.class); // an address exists
        Harness.waitFor("the address list", () -> addresses(address).getChildCount() == 1);
        Harness.click(address.findViewById(R.id.tv_address_goon));
        Harness.waitFor("the order", () -> shadowOf(address).peekNextStartedActivity() != null);
        Pay pay = Harness.next(address, Pay.class);

        JSONObject order = orders().getJSONObject(0);
        JSONArray lines = order.getJSONArray("detail");
        assertEquals(1, lines.size());
        assertEquals(first, lines.getJSONObject(0).getString("pid"));
        // Shipping 15 yuan is 1500 fen and is kept apart from price; Pay shows price plus trans:
        // 6000 + 1500 fen = ￥75.00.
        assertEquals("1500", order.getString("trans"));
        assertEquals("6000", order.getString("price")); // 2 x 40 less the coupon's 20, in fen
        // The order names the redeemed coupon, and that coupon's state on the server becomes 12.
        assertEquals(redeemed().getJSONObject(0).getString("pid"), order.getString("discountid"));
        assertEquals("12", redeemed().getJSONObject(0).getString("state"));
        assertEquals("￥75.00", text(pay.getWindow().getDecorView(), R.id.tv_pay_price));
        assertEquals(null, cartLine(first));
        // An unchecked line stays in the cart with its count unchanged.
        assertEquals("1", cartLine(second).getString("num"));
    }

    @Test
    public void cartFinishesLoadingWithLinesOfTypesWithoutASection() throws Exception {
        Main main = loggedIn("13900001107");
        redeem("MUG5");
        // A photowall line has no cart section; the cart must still finish loading and show the
        // photobook section.
        putWork("photowall", 1);
        putWork("photobook", 1);
        Cart cart = openCart(main);
        View books = section(cart, "photobook");
        assertEquals("照片书订单", text(books, R.id.tv_cart_typename));
        assertTrue(((CheckBox) row(books, 0).findViewById(R.id.cb_cart)).isChecked());
        assertEquals("¥40.00", text(books, R.id.tv_cart_price_value));
        // Only MUG5 is redeemed, and it applies to neither photobook nor all products, so a dialog
        // replaces the list.
        Harness.click(books.findViewById(R.id.ll_cart_discount_wrapper)); // no photobook or "all" coupon
        assertEquals("您没有优惠券可以使用哦~", dialogText(cart));
    }

    // ---- the app's screens ----

    /** Main, logged in through its user name and the Login screen. */
    private Main loggedIn(String phone) {
        // The title bar's left button opens the side view holding the user name, and tapping the
        // name leads to Login.
        Main main = Harness.start(Main.class, new Intent(Intent.ACTION_MAIN));
        Harness.click(main.findViewById(R.id.ll_titlebar_left));
        Harness.click(main.findViewById(R.id.tv_username));
        Harness.login(main, phone);
        assertNotNull(ScApplication.getInstance().getUser_2());
        return main;
    }

    private Cart openCart(Main main) {
        Harness.click(main.findViewById(R.id.ll_shopping_trolley));
        final Cart cart = Harness.next(main, Cart.class);
        // Loading shows a fragment in fl_load; the lines are in place once that fragment is
        // removed.
        Harness.waitFor("the cart's lines", () -> cart.getSupportFragmentManager().findFragmentById(R.id.fl_load) == null);
        return cart;
    }

    /** The shown section of a product type, or null when it is hidden. */
    private static View section(Cart cart, String type) {
        Fragment f = cart.getSupportFragmentManager().findFragmentByTag(type);
        // Looks the fragment up by the product type used as its tag; a section whose last line was
        // deleted stays in the fragment manager but is hidden.
        return f.isHidden() ? null : f.getView();
    }

    private static View row(View section, int i) {
        return ((ViewGroup) section.findViewById(R.id.ll_cart_info_item)).getChildAt(i);
    }

    private static int rows(View section) {
        return ((ViewGroup) section.findViewById(R.id.ll_cart_info_item)).getChildCount();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the section's coupon list and returns its rows' parent (first child: the title). */
    private static ViewGroup coupons(View section) {
        // The wrapper toggles the popup, so callers click it once more to close a list they only
        // inspected.
        Harness.click(section.findViewById(R.id.ll_cart_discount_wrapper));
        PopupWindow popup = shadowOf(ScApplication.getInstance()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView().findViewById(R.id.ll_popup_cart_main);
    }

    private static ViewGroup addresses(Address address) {
        return (ViewGroup) address.findViewById(R.id.ll_address_list);
    }

    /** Fills AddressInfo; the region comes from SelectorAddress's wheels, dragged by the indexes. */
    private static void fillAddress(AddressInfo info, String name, String phone, String detail, int... region) {
        ((EditText) info.findViewById(R.id.et_add_name)).setText(name);
        ((EditText) info.findViewById(R.id.et_add_phone)).setText(phone);
        ((EditText) info.findViewById(R.id.et_add_detail)).setText(detail);
        Harness.click(info.findViewById(R.id.tv_add_city));
        SelectorAddress selector = Harness.next(info, SelectorAddress.class);
        // One drag per wheel: province, then city, then district, each by its own index in region.
        int[] wheels = {R.id.wvv_add_province, R.id.wvv_add_city, R.id.wvv_add_district};
        for (int i = 0; i < wheels.length; i++) {
            drag(selector.findViewById(wheels[i]), region[i]);
        }
        long t = SystemClock.uptimeMillis();
        // A down event at (1, 1) goes to the selector before its result is handed back to
        // AddressInfo.
        selector.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Harness.returnResult(selector, info);
    }

    /** Drags a wheel up by whole items, slowly (no fling). */
    private static void drag(View wheel, int items) {
        // Takes one item as a fifth of the wheel's height and starts from its middle; for a 500 px
        // wheel and 2 items: h = 100, y = 250, ending at 250 − 200 − 25 = 25.
        float h = wheel.getHeight() / 5f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The extra quarter item is past the target, and the 1 s and 3 s timestamps keep the speed
        // low enough that no fling follows.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, y - items * h - h / 4, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 10, y - items * h - h / 4, 0));
    }

    private static AddressInfo editAddress(Address address, int i) {
        Harness.click(addresses(address).getChildAt(i).findViewById(R.id.ll_address_arrow));
        return Harness.next(address, AddressInfo.class);
    }

    /** Hands the finished AddressInfo back to Address and waits for its reloaded list. */
    private static void reload(AddressInfo info, Address address, int n) {
        // The result is handed back only after AddressInfo finishes; Address then reloads its list
        // from the server.
        Harness.waitFor("the saved address", info::isFinishing);
        Harness.returnResult(info, address);
        Harness.waitFor(n + " addresses", () -> addresses(address).getChildCount() == n);
    }

    /** Checks out the section's lines, adding a first address on the way, up to Pay. */
    private static Pay checkout(Cart cart, String type) {
        // Expects the user to have no address yet, so the buy button leads to AddressInfo first.
        Harness.click(section(cart, type).findViewById(R.id.tv_cart_buy));
        Harness.waitFor("the address check", () -> shadowOf(cart).peekNextStartedActivity() != null);
        AddressInfo info = Harness.next(cart, AddressInfo.class);
        fillAddress(info, "赵六", "13900001100", "人民路3号", 0, 0, 0);
        Harness.click(info.findViewById(R.id.tv_address_save));
        Harness.waitFor("the new address", info::isFinishing);
        final Address address = Harness.next(info, Address.class);
        Harness.waitFor("the address list", () -> addresses(address).getChildCount() == 1);
        Harness.click(address.findViewById(R.id.tv_address_goon));
        Harness.waitFor("the order", () -> shadowOf(address).peekNextStartedActivity() != null);
        return Harness.next(address, Pay.class);
    }

    private static void toggleShipping(View section) {
        Harness.click(section.findViewById(R.id.sb_cart_buy).findViewById(R.id.ll_text));
        // Advances the main looper by 300 ms so work the switch posts with a delay runs before
        // totals are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        Harness.idle();
    }

    private static ScDialog dialog(FragmentActivity a) {
        // The app's dialogs are found as fragments tagged "ScDialog".
        return (ScDialog) a.getSupportFragmentManager().findFragmentByTag("ScDialog");
    }

    private static String dialogText(FragmentActivity a) {
        return text(dialog(a).getView(), R.id.tv_dialog_text);
    }

    private static void dialogButton(FragmentActivity a, int id) {
        Harness.click(dialog(a).getView().findViewById(id));
    }

    // ---- the server, through the app's RequestUtil ----

    private String await(BiConsumer<Response.Listener<String>, Response.ErrorListener> call) {
        // A one-slot array, because the listener lambdas cannot assign a local; an error reply
        // becomes a status of "error", so waitFor ends and the caller's "200" check fails instead
        // of timing out.
        final String[] r = new String[1];
        call.accept(s -> r[0] = s, e -> r[0] = "{\"status\":\"error\"}");
        Harness.waitFor("the server's answer", () -> r[0] != null);
        return r[0];
    }

    private void redeem(String... codes) {
        for (String code : codes) {
            assertEquals("200", JSON.parseObject(await((l, e) -> ru.addDiscount("t", Shop.params("pid", code), l, e))).getString("status"));
        }
    }

    private JSONArray redeemed() {
        return JSON.parseObject(await((l, e) -> ru.getDiscountList("t", null, l, e))).getJSONArray("list");
    }

    private void addAddress(String name, String phone) {
        assertEquals("200", JSON.parseObject(await((l, e) -> ru.addAddress("t",
                Shop.params("name", name, "phone", phone, "post", "510030", "city", "广东省广州市越秀区", "detail", "北京路4号"), l, e))).getString("status"));
    }

    private JSONArray orders() {
        return JSON.parseObject(await((l, e) -> ru.getOrderList("t", null, l, e))).getJSONArray("list");
    }

    private JSONArray serverCart() {
        // The cart list reply is a bare JSON array, unlike the discount and order replies, which
        // wrap theirs in "list".
        return JSON.parseArray(await((l, e) -> ru.getCartList("t", null, l, e)));
    }

    private JSONObject cartLine(String work) {
        // Returns the first line whose pid is the work's JSON, or null once it has left the cart.
        for (Object o : serverCart()) {
            if (((JSONObject) o).getString("pid").equals(work)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * Static and only ever increased, so each work made in this JVM gets a distinct second
     * argument to Shop.work.
     */
    private static int works;

    /** A work as a product chain leaves it (Shop.work: uploaded with its photo, added), put in the cart. */
    private String putWork(String product, int copies) throws Exception {
        Work w = Shop.work(product, 0x336699 + ++works);
        JSONObject line = new JSONObject();
        // The cart line keys the work by its JSON string, which putWork returns for cartLine
        // lookups.
        line.put("pid", w.getJson());
        line.put("num", String.valueOf(copies));
        line.put("foldid", w.getBinding());
        // The page count is the number of thumbnails the work carries.
        line.put("page", String.valueOf(w.getThumbs().size()));
        // cartChange takes a JSON array of lines; this one holds a single line.
        String cart = JSON.toJSONString(java.util.Collections.singletonList(line));
        assertEquals("200", JSON.parseObject(await((l, e) -> ru.cartChange("t", Shop.params("cart", cart), l, e))).getString("status"));
        return w.getJson();
    }
}
