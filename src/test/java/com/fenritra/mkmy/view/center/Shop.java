package com.fenritra.mkmy.view.center;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.BuyItem;
import com.fenritra.mkmy.model.BuyItemDetail;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.testing.Harness;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Makes a logged-in user's works and orders as the app does, through its RequestUtil: a photo and
 * the work JSON (a template's main.json with the photo in its images) into the server's store,
 * addWork; then cartChange and createOrder as the cart and Address send them.
 */
public final class Shop {
    private Shop() {
    }

    interface Call {
        void send(Response.Listener<String> ok, Response.ErrorListener error);
    }

    static JSONObject call(Call c) {
        final String[] out = new String[1];
        c.send(r -> out[0] = r, e -> out[0] = "{\"status\":\"error\"}");
        Harness.waitFor("the server", () -> out[0] != null);
        return JSON.parseObject(out[0]);
    }

    static HashMap<String, String> params(String... kv) {
        HashMap<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** Main (started directly: StartTest runs Guide to Main), logged in through its menu's Login. */
    static Main main(String phone) {
        Main main = Harness.start(Main.class, new android.content.Intent());
        if (phone != null) {
            Harness.click(main.findViewById(R.id.tv_username));
            Harness.login(main, phone);
        }
        return main;
    }

    /** A work of the template's product with one photo, stored and added; its json is the cid. */
    static Work work(String product, int color) throws Exception {
        File photo = Harness.photo("Made", product + Integer.toHexString(color), 600, 400, color);
        Harness.clearPhotos();
        String photoId = store(photo);
        Work w = Harness.template(product);
        fill(w.getDetail(), photoId);
        w.setThumbs(new ArrayList<String>(Collections.singletonList(photoId)));
        w.setCoverurl(photoId);
        w.setTime(String.valueOf(System.currentTimeMillis()));
        File json = new File(photo.getPath() + ".json");
        FileOutputStream out = new FileOutputStream(json);
        out.write(JSON.toJSONString(w).getBytes("UTF-8"));
        out.close();
        w.setJson(store(json));
        assertEquals("200", call((ok, e) -> new RequestUtil().addWork("Shop", params("json", w.getJson(), "fatherzip", ""), ok, e)).getString("status"));
        return w;
    }

    private static void fill(List<Model> models, String photoId) {
        for (Model m : models == null ? Collections.<Model>emptyList() : models) {
            if ("image".equals(m.getType())) {
                m.setImage_src(photoId);
            }
            fill(m.getGroup_children(), photoId);
            if (m.getEditor_detail() != null) {
                fill(Collections.singletonList(m.getEditor_detail()), photoId);
            }
        }
    }

    /** The file's id in the server's store: file/check, and file/upload when it is not there. */
    private static String store(File f) {
        final RequestUtil ru = new RequestUtil();
        final String[] got = new String[2];
        ru.checkFile("Shop", f, new RequestUtil.onCheckDone() {
            public void onDone(String result, String sha) {
                got[1] = sha;
                got[0] = result;
            }

            public void onFailure(String result, String sha) {
                fail(result);
            }
        });
        Harness.waitFor("file/check", () -> got[0] != null);
        if ("404".equals(got[0])) {
            got[0] = null;
            ru.uploadFile(f, got[1], new RequestUtil.onUploadDone() {
                public void onDone(String result) {
                    got[0] = JSON.parseObject(result).getString("status");
                }

                public void onFailure(String result) {
                    fail(result);
                }
            });
            Harness.waitFor("file/upload", () -> got[0] != null);
            assertEquals("200", got[0]);
        }
        return got[1];
    }

    /** Puts the works in the cart and orders one of each (shipping 15, with the coupon if any); the order's id. */
    public static String order(String discountId, Work... works) {
        if (call((ok, e) -> new RequestUtil().getAddressList("Shop", null, ok, e)).getJSONArray("list").isEmpty()) {
            call((ok, e) -> new RequestUtil().addAddress("Shop", params("name", "张三", "phone", "13900001299",
                    "post", "100010", "city", "北京市北京市东城区", "detail", "东四一条1号"), ok, e));
        }
        String addr = call((ok, e) -> new RequestUtil().getAddressList("Shop", null, ok, e)).getJSONArray("list").getJSONObject(0).getString("pid");
        List<BuyItemDetail> detail = new ArrayList<BuyItemDetail>();
        for (Work w : works) {
            String cart = "[{\"pid\":\"" + w.getJson() + "\",\"num\":\"1\",\"foldid\":\"" + w.getBinding() + "\",\"page\":\"1\"}]";
            assertEquals("200", call((ok, e) -> new RequestUtil().cartChange("Shop", params("cart", cart), ok, e)).getString("status"));
            BuyItemDetail d = new BuyItemDetail();
            d.setCid(w.getJson());
            d.setFoldid(w.getBinding());
            d.setM("1");
            detail.add(d);
        }
        BuyItem bi = new BuyItem();
        bi.setAddrid(addr);
        bi.setDetail(detail);
        bi.setTrans("15");
        bi.setDiscountid(discountId);
        JSONObject r = call((ok, e) -> new RequestUtil().createOrder("Shop", params("order", JSON.toJSONString(bi)), ok, e));
        assertEquals("200", r.getString("status"));
        return r.getString("pid");
    }

    /** Taps the button of the question dialog that the screen shows (tv_dialog_cancel or tv_dialog_confirm). */
    static void answer(Activity a, int button) {
        DialogFragment d = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("ScDialog");
        View v = d.getDialog().findViewById(button);
        Harness.click(v);
    }

    /**
     * The work (a product chain's, in the logged-in user's cart) opened again from Main's cart, then
     * ordered and opened from the orders and my works: each opens its preview on the work; the
     * cart's has no button and Back only closes it, the others buy the work again through PreBuy.
     */
    public static <T extends Activity> void reopen(Work w, Class<T> preview, String screen) throws Exception {
        Main main = Harness.start(Main.class, new Intent());
        Harness.click(main.findViewById(R.id.ll_shopping_trolley));
        final Cart cart = Harness.next(main, Cart.class);
        Harness.waitFor("the cart's line", () -> line(cart.findViewById(R.id.dv_cart_cover)) != null);
        Harness.click(line(cart.findViewById(R.id.dv_cart_cover)));
        T p = opened(cart, preview, w, screen + "-cart");
        assertEquals(View.INVISIBLE, p.findViewById(R.id.tv_titlebar_right_text).getVisibility());
        Harness.click(p.findViewById(R.id.ll_titlebar_left));
        assertTrue(p.isFinishing());
        assertEquals(null, shadowOf(p).getNextStartedActivity());

        order(null, w);
        Harness.click(main.findViewById(R.id.ll_historical_orders));
        final Order order = Harness.next(main, Order.class);
        final LinearLayout cards = (LinearLayout) order.findViewById(R.id.ll_order_info_wrapper);
        Harness.waitFor("the order's work", () -> cards.getChildCount() == 1 && order.count == 1);
        Harness.click(((LinearLayout) cards.getChildAt(0).findViewById(R.id.ll_order_item_details)).getChildAt(0));
        buyAgain(opened(order, preview, w, screen + "-order"), w);

        Harness.click(main.findViewById(R.id.ll_my_production));
        final MineWorks works = Harness.next(main, MineWorks.class);
        Harness.waitFor("my works", () -> works.getSupportFragmentManager().findFragmentById(R.id.fl_load) == null);
        Harness.click(((RecyclerView) ((LinearLayout) works.findViewById(R.id.ll_mw_main)).getChildAt(0)
                .findViewById(R.id.rv_mw_phototbook)).findViewHolderForAdapterPosition(0).itemView);
        Harness.waitFor("the work's preview", () -> shadowOf(works).peekNextStartedActivity() != null);
        buyAgain(opened(works, preview, w, screen + "-works"), w);
    }

    private static <T extends Activity> T opened(Activity from, Class<T> preview, Work w, String screen) throws Exception {
        T p = Harness.next(from, preview);
        Harness.screenshot(p, screen);
        assertEquals(w.getJson(), ((Work) p.getIntent().getSerializableExtra("work")).getJson());
        return p;
    }

    private static void buyAgain(Activity preview, Work w) {
        Harness.click(preview.findViewById(R.id.ll_titlebar_right));
        PreBuy pre = Harness.next(preview, PreBuy.class);
        assertEquals(w.getJson(), ((Work) pre.getIntent().getSerializableExtra("work")).getJson());
    }

    /** The cart line that holds this view: the first ancestor taking taps. */
    static View line(View v) {
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }
}
