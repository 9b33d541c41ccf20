/*
 * Checks the orders screen against two mug orders made through Shop, one left unpaid and one
 * marked shipped on the test server. The test reads both order cards and opens the unpaid order's
 * work in its preview. From the cards it also opens Pay for the unpaid order and Express for the
 * shipped one. Last, it deletes the unpaid order and checks the server's list. The text helper at
 * the end is shared by the other tests in this package.
 */
package com.fenritra.mkmy.view.center;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.mug.MugPreview;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Orders (works and orders made as the app makes them: see Shop): Main's menu → Order lists them
 * with their works, totals and states; a work opens its preview, the unpaid order opens Pay, the
 * shipped one Express, and an order goes after the question.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * The test server is started once for the class.
     */
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void ordersListPayTrackAndDelete() throws Exception {
        Main main = Shop.main("13900001200");
        Work mug = Shop.work("mug", 0x3366cc);
        // Each Shop.order call puts its work in the cart and orders it with no coupon, returning
        // the order id.
        String unpaid = Shop.order(null, mug);
        String shipped = Shop.order(null, Shop.work("mug", 0xcc6633));
        // Only the second order is shipped, so the two cards differ in state and in the tracking
        // button.
        assertTrue(Harness.server().shipOrder(shipped));

        Harness.click(main.findViewById(R.id.ll_historical_orders));
        final Order order = Harness.next(main, Order.class);
        final LinearLayout cards = (LinearLayout) order.findViewById(R.id.ll_order_info_wrapper);
        // Cards alone are not enough: Order's count must also reach 2 before the cards' works are
        // read.
        Harness.waitFor("the orders and their works", () -> cards.getChildCount() == 2 && order.count == 2);
        Harness.screenshot(order, "order-list");
        View first = cards.getChildAt(0), second = cards.getChildAt(1);
        // The later, shipped order is listed first.
        assertEquals(shipped, text(first, R.id.tv_order_num));
        assertEquals("已发货", text(first, R.id.tv_order_state));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_order_kuaidi).getVisibility());
        assertEquals(unpaid, text(second, R.id.tv_order_num));
        assertEquals("未支付", text(second, R.id.tv_order_state));
        assertEquals(View.GONE, second.findViewById(R.id.tv_order_kuaidi).getVisibility());
        // The expected total includes the 15 that Shop.order sends as shipping; it is formatted
        // the same way the screen formats it.
        String total = UIUtil.formatPrice(39 + 15);
        assertEquals("¥" + total, text(second, R.id.tv_order_price));
        assertEquals("共1件商品", text(second, R.id.tv_order_count));
        LinearLayout works = (LinearLayout) second.findViewById(R.id.ll_order_item_details);
        assertEquals("自制马克杯", text(works.getChildAt(0), R.id.tv_order_name));

        Harness.click(works.getChildAt(0));
        MugPreview preview = Harness.next(order, MugPreview.class);
        assertEquals(mug.getJson(), ((Work) preview.getIntent().getSerializableExtra("work")).getJson());
        // A work opened from an order is flagged as the user's own work.
        assertTrue(preview.getIntent().getBooleanExtra("isMineWork", false));
        Harness.screenshot(preview, "order-preview");

        // Tapping an unpaid order's state opens Pay with that order's id and total.
        Harness.click(second.findViewById(R.id.tv_order_state));
        Pay pay = Harness.next(order, Pay.class);
        assertEquals("订单编号: " + unpaid, ((TextView) pay.findViewById(R.id.tv_pay_id)).getText().toString());
        // Pay writes the full-width ￥ sign, while the list card uses ¥.
        assertEquals("￥" + total, ((TextView) pay.findViewById(R.id.tv_pay_price)).getText().toString());
        Harness.screenshot(pay, "order-pay");

        Harness.click(first.findViewById(R.id.tv_order_kuaidi));
        final Express express = Harness.next(order, Express.class);
        final LinearLayout steps = (LinearLayout) express.findViewById(R.id.ll_info);
        Harness.waitFor("the tracking", () -> steps.getChildCount() > 0);
        Harness.screenshot(express, "order-express");
        assertEquals("示例快递", ((TextView) express.findViewById(R.id.tv_source)).getText().toString());
        assertEquals("已揽收", ((TextView) express.findViewById(R.id.tv_status)).getText().toString());
        // The tracking number is the order id prefixed with T.
        assertEquals("T" + shipped, ((TextView) express.findViewById(R.id.tv_id)).getText().toString());
        // Tracking steps are listed newest first, from collection back to upload.
        String[] expected = {"快件已揽收", "正在通过物流公司发出", "正在制作", "图片上传成功"};
        assertEquals(expected.length, steps.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(steps.getChildAt(i), R.id.tv_info));
        }
        // Only the newest step gets the green circle.
        assertEquals(View.VISIBLE, steps.getChildAt(0).findViewById(R.id.iv_circle_green).getVisibility());
        assertEquals(View.GONE, steps.getChildAt(1).findViewById(R.id.iv_circle_green).getVisibility());

        Harness.click(second.findViewById(R.id.iv_order_del));
        // Deleting asks first; the dialog must be answered before the card goes.
        Shop.answer(order, R.id.tv_dialog_cancel); // "是"
        Harness.waitFor("the order's removal", () -> cards.getChildCount() == 1);
        // The server's list confirms that the unpaid order is gone and the shipped one remains.
        String left = Shop.call((ok, e) -> new com.fenritra.mkmy.utils.net.RequestUtil().getOrderList("t", null, ok, e)).getString("list");
        assertFalse(left.contains(unpaid));
        assertTrue(left.contains(shipped));
    }

    /**
     * Reads a TextView's text by id inside any view; it throws ClassCastException if the id is not
     * a TextView.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
