/*
 * Walks the coupon screens end to end against the test server. Each test reaches Discount from
 * Main's menu and uses opened to wait until its list has loaded. The first test redeems codes
 * through the screen and opens the rule page. The second adds four codes through RequestUtil and
 * spends one on an order, then checks how the screen splits and sorts them.
 */
package com.fenritra.mkmy.view.center;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Coupons: Main's menu → Discount lists them by state and date; a redeem code adds one; the rule page. */
@RunWith(RobolectricTestRunner.class)
public class DiscountTest {
    /**
     * The test server is started once for the class, before any test opens a screen that calls it.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void redeemACodeAndReadTheRules() throws Exception {
        // Main starts logged out, so tapping the coupon entry leads to Login, and Discount only
        // comes next after Harness.login.
        Main main = Shop.main(null);
        Harness.click(main.findViewById(R.id.ll_coupons));
        Harness.login(main, "13900001210");
        Discount discount = opened(main);
        LinearLayout usable = (LinearLayout) discount.findViewById(R.id.ll_discount_usable);
        // A fresh user has no coupons, so the usable list is empty and the tv_none notice is
        // shown.
        assertEquals(0, usable.getChildCount());
        assertEquals(View.VISIBLE, discount.findViewById(R.id.tv_none).getVisibility());

        // An unknown code leaves the list as it was and only raises the error toast.
        redeem(discount, "NOSUCHCODE");
        assertEquals("验证错误，请稍后重试", ShadowToast.getTextOfLatestToast());
        redeem(discount, "MUG5");
        // Success is judged by the usable list itself, which must grow from 0 to 1 child.
        Harness.waitFor("the new coupon", () -> usable.getChildCount() == 1);
        assertEquals(View.VISIBLE, discount.findViewById(R.id.tv_change).getVisibility());
        Harness.screenshot(discount, "discount-redeemed");
        View coupon = usable.getChildAt(0);
        assertEquals("马克杯", OrderTest.text(coupon, R.id.tv_discount_type));
        assertEquals("¥ 5", OrderTest.text(coupon, R.id.tv_discount_num));
        assertEquals("单笔订单满0元可用", OrderTest.text(coupon, R.id.tv_discount_info1));
        // The expiry is today plus seven days (7 × 86400000 ms), formatted as yyyy-MM-dd; if today
        // were the 1st, it would read 有效期至 followed by the 8th.
        assertEquals("有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L)),
                OrderTest.text(coupon, R.id.tv_discount_info2));

        Harness.click(discount.findViewById(R.id.rl_discount_rule));
        Rule rule = Harness.next(discount, Rule.class);
        // Only the start of the rule text is checked: it must open with a Q: line.
        assertEquals(true, OrderTest.text(rule.getWindow().getDecorView(), R.id.tv_rule_info).startsWith("Q:"));
        Harness.screenshot(rule, "discount-rule");
    }

    /** Usable: unused and not past its end, of a known product (photo prints too); the rest: used or lapsed. */
    @Test
    public void couponsSortByStateDateAndProduct() throws Exception {
        Main main = Shop.main("13900001211");
        for (String code : new String[]{"WELCOME10", "PRINT3", "LAPSED8", "MUG5"}) {
            // Shop.call turns a failed request into status "error", so each add must answer 200
            // for the test to go on.
            assertEquals("200", Shop.call((ok, e) -> new RequestUtil().addDiscount("t", Shop.params("pid", code), ok, e)).getString("status"));
        }
        JSONArray coupons = Shop.call((ok, e) -> new RequestUtil().getDiscountList("t", null, ok, e)).getJSONArray("list");
        // The fourth coupon the server lists is spent on a mug order, which turns one coupon into
        // a used one.
        Shop.order(((JSONObject) coupons.get(3)).getString("pid"), Shop.work("mug", 0x44aa44));

        Harness.click(main.findViewById(R.id.ll_coupons));
        Discount discount = opened(main);
        LinearLayout usable = (LinearLayout) discount.findViewById(R.id.ll_discount_usable);
        LinearLayout unusable = (LinearLayout) discount.findViewById(R.id.ll_discount_unusable);
        // Two stay usable, in this order: the all-category one, then the photo-print one.
        assertEquals(2, usable.getChildCount());
        assertEquals("全品类", OrderTest.text(usable.getChildAt(0), R.id.tv_discount_type));
        assertEquals("照片冲洗", OrderTest.text(usable.getChildAt(1), R.id.tv_discount_type));
        assertEquals(2, unusable.getChildCount());
        // The unusable list shows the lapsed coupon before the used one; the used status is
        // trimmed before the compare.
        assertEquals("（已过期）", OrderTest.text(unusable.getChildAt(0), R.id.tv_discount_status));
        assertEquals("（已使用）", OrderTest.text(unusable.getChildAt(1), R.id.tv_discount_status).trim());
        // Only the usable list is shown at first; the unusable one stays GONE until tv_change is
        // tapped.
        assertEquals(View.GONE, unusable.getVisibility());

        // tv_change swaps which list is visible and relabels itself to point back to the usable
        // coupons.
        Harness.click(discount.findViewById(R.id.tv_change));
        assertEquals(View.VISIBLE, unusable.getVisibility());
        assertEquals(View.GONE, usable.getVisibility());
        assertEquals("查看可用优惠券", OrderTest.text(discount.getWindow().getDecorView(), R.id.tv_change));
        Harness.screenshot(discount, "discount-unusable");
    }

    /**
     * Discount shows a loading fragment in fl_load while it fetches; once that fragment is
     * removed, the lists are filled.
     */
    private static Discount opened(Main main) {
        Discount discount = Harness.next(main, Discount.class);
        Harness.waitFor("the coupons", () -> discount.getSupportFragmentManager().findFragmentById(R.id.fl_load) == null);
        return discount;
    }

    /**
     * Typing into the field and tapping submit is the same path a user takes.
     */
    private static void redeem(Discount discount, String code) {
        ((EditText) discount.findViewById(R.id.et_discount_value)).setText(code);
        Harness.click(discount.findViewById(R.id.tv_discount_submit));
        // The wait ends either when the field is cleared or when any toast has been shown.
        Harness.waitFor("the code's answer", () -> ((EditText) discount.findViewById(R.id.et_discount_value)).length() == 0
                || ShadowToast.getTextOfLatestToast() != null);
    }
}
