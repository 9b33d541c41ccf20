/*
 * Shows one product type's cart section inside the hosting Cart activity: it lists cart rows, lets
 * the user change quantities, select rows, choose shipping and one coupon, and then starts
 * checkout. Rows are added through addItem, which fills each row asynchronously from the server
 * and stores the loaded Work in the row's tag. Almost every interaction ends in countBuy, which
 * rebuilds the selected-items map, the item count and the displayed price from the row views
 * themselves. The selected coupon is held in the discount wrapper's tag, in disId/disPrice, and in
 * ScApplication's shared discount-id list, which other cart sections also read. setDiscount must
 * supply the coupon list and server time before the coupon popup can open, and CART_TAG selects
 * the product type, the title and the request tag.
 */
package com.fenritra.mkmy.view.center.cart;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.AddressItem;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.DiscountItem;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.ui.SwitchButton;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.center.Address;
import com.fenritra.mkmy.view.center.AddressInfo;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.deskcalendar.DeskCalendarPreview;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;
import com.fenritra.mkmy.view.magazine.MagazinePreview;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.mug.MugPreview;
import com.fenritra.mkmy.view.photobook.PhotoBookPreview;
import com.fenritra.mkmy.view.photoprint.PhotoprintPreview;
import com.fenritra.mkmy.view.rahmen.RahmenPreview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A Fragment whose whole state lives in its inflated views and a few fields; the host activity
 * must be a Cart, because countBuy and addItem cast getContext() to it.
 */
public class CartItemDetail extends Fragment {
    SwitchButton sb_cart_buy;

    LinearLayout ll_cart_all;
    LinearLayout ll_cart_info_item;

    TextView tv_cart_price_value;

    LinearLayout ll_cart_discount_wrapper;
    TextView tv_cart_discount_num;

    CheckBox cb_cart_all;
    CheckBox cb_cart_total;
    TextView tv_cart_buy;
    LinearLayout ll_cart_info_pb;

    /**
     * Sum of ScApplication.getPrice over the checked rows plus the shipping surcharge, before any
     * coupon; countBuy recomputes it and showPopup compares it with each coupon's minimum.
     */
    float total_price = 0.000f;
    PopupWindow popupWindow;
    View v_cart_line;

    private TextView tv_cart_typename;
    /**
     * Server time as a string of epoch milliseconds, parsed with Long.parseLong in showPopup to
     * decide whether a coupon has expired.
     */
    String time;

    /**
     * Coupon list given through setDiscount; the checked flag on each entry marks the coupon
     * currently applied.
     */
    List<DiscountItem> items;
    RequestUtil ru;
    /**
     * Pid of the applied coupon, or null when none; disPrice holds its value after integer
     * division by 100, as a string.
     */
    String disId;
    String disPrice;
    /**
     * Set by countBuy: true when the switch status is true and no 15 surcharge was added, false
     * otherwise.
     */
    boolean isTrans;

    /**
     * Used as the Volley request tag, as the product type that coupon types are matched against,
     * and as the key for setTitle; the default matches no title branch.
     */
    String CART_TAG = "CartPhotoBook";

    /**
     * Inflates the section layout, wires every listener, and returns the root; ll_cart_info_item
     * starts empty and is filled later by addItem.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ru = new RequestUtil();
        ll_cart_info_pb = (LinearLayout) View.inflate(getContext(), R.layout.ll_cart_info, null);

        v_cart_line = ll_cart_info_pb.findViewById(R.id.v_cart_line);
        tv_cart_typename = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_typename);
        // Runs right after tv_cart_typename is found, because setTitle writes into that view.
        setTitle();

        tv_cart_discount_num = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_discount_num);

        sb_cart_buy = (SwitchButton) ll_cart_info_pb.findViewById(R.id.sb_cart_buy);

        // Changing shipping changes the total, so the coupon is reset through countBuy(true)
        // rather than kept against a total it may no longer meet.
        sb_cart_buy.setOnStatusChangeListener(new SwitchButton.OnStatusChangeListener() {
            @Override
            public void onStatusChange(boolean isLeft) {
                countBuy(true);
            }
        });

        ll_cart_discount_wrapper = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_discount_wrapper);
        // The same wrapper toggles the popup: showPopup closes it if it is already showing.
        ll_cart_discount_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        ll_cart_all = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_all);
        ll_cart_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cb_cart_all is assigned a few lines below; clicks arrive only after onCreateView
                // returns, so it is set by then.
                cb_cart_all.performClick();
            }
        });

        cb_cart_all = (CheckBox) ll_cart_info_pb.findViewById(R.id.cb_cart_all);
        cb_cart_total = (CheckBox) ll_cart_info_pb.findViewById(R.id.cb_cart_total);
        // cb_cart_total only mirrors the selection and is driven by checkAll, so it ignores taps.
        cb_cart_total.setClickable(false);
        ll_cart_info_item = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_info_item);

        tv_cart_buy = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_buy);
        tv_cart_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countBuy(false) collects the checked rows without clearing the applied coupon.
                LinkedHashMap<Work, Integer> items = countBuy(false);
                if (items.size() > 0) {

                    ScApplication.getInstance().setBuyItems(items);
                    ScApplication.getInstance().setPb_isTrans(isTrans);
                    // A non-null tag is the applied DiscountItem; its values are copied to
                    // disId/disPrice but sent to ScApplication only after the address check
                    // succeeds.
                    if (ll_cart_discount_wrapper.getTag() != null) {
                        DiscountItem di = (DiscountItem) ll_cart_discount_wrapper.getTag();
                        // Integer division by 100, so a price of "1550" becomes 15 and disPrice
                        // "15".
                        int price = Integer.parseInt(di.getPrice());
                        price /= 100;
                        disId = di.getPid();
                        disPrice = "" + price;
                        // Coupons of type "all" go into the shared list so other cart sections
                        // leave them out of their popups.
                        if (di.getType().equals("all")) {
                            ScApplication.getInstance().getDisIds().add(di.getPid());
                        }
                    } else {
                        // Without a coupon, both the global values and the shared id list are
                        // cleared before checkout.
                        ScApplication.getInstance().setPb_discountId("");
                        ScApplication.getInstance().setPb_discountPrice("");
                        disId = null;
                        disPrice = null;
                        ScApplication.getInstance().getDisIds().clear();
                    }
                    // Blocks the screen until the address request returns; both listeners dismiss
                    // this dialog first.
                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "正在校验...");
                    ru.getAddressList(CART_TAG, null, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ScApplication.getInstance().dismissDialog();
                            LogUtils.e("response = " + response);
                            JSONObject jo = JSON.parseObject(response);
                            // Only status "200" continues checkout; any other status shows a retry
                            // toast.
                            if (jo.getString("status").equals("200")) {
                                List<AddressItem> list = JSON.parseArray(jo.getString("list"), AddressItem.class);

                                // The discount is published here, after validation, so a failed
                                // request leaves the global values unchanged.
                                ScApplication.getInstance().setPb_discountId(disId);
                                ScApplication.getInstance().setPb_discountPrice(disPrice);

                                // The LinkedHashMap keeps row order, so the first checked row
                                // supplies the share extras passed to the next screen.
                                Work work = items.keySet().iterator().next();

                                // An empty or missing address list opens AddressInfo with type
                                // "null"; otherwise the address list screen opens.
                                if (list == null || list.size() == 0) {     //没有地址则跳转至地址添加
                                    Intent intent = new Intent(getContext(), AddressInfo.class);
                                    intent.putExtra("type", "null");
                                    intent.putExtra("shareId", work.getJson());
                                    intent.putExtra("shareType", work.getType());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getContext(), Address.class);
                                    intent.putExtra("shareId", work.getJson());
                                    intent.putExtra("shareType", work.getType());
                                    startActivity(intent);
                                }
                            } else {
                                ScApplication.getInstance().showToast("校验错误，请稍后重试");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error ends the check with a toast and no screen change.
                            ScApplication.getInstance().dismissDialog();
                            error.printStackTrace();
                            ScApplication.getInstance().showToast("校验失败，请稍后重试");
                        }
                    });
                }
            }
        });
        tv_cart_price_value = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_price_value);

        // Select-all pushes its state to every row checkbox and then recomputes.
        cb_cart_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean check = false;
                if (isChecked) {
                    check = true;
                }
                // Each row change fires that row's listener, which calls checkAll and so
                // countBuy(true); the selected coupon is cleared along the way.
                for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
                    CheckBox cb_cart = (CheckBox) ((RelativeLayout) ll_cart_info_item.getChildAt(i)).findViewById(R.id.cb_cart);
                    cb_cart.setChecked(check);
                }
                countBuy(true);
            }
        });
        return ll_cart_info_pb;
    }

    /**
     * Sets the header from CART_TAG; an unknown tag leaves the prefix empty, so the default
     * "CartPhotoBook" shows only "订单".
     */
    private void setTitle() {
        String title = "";
        if ("photobook".equals(CART_TAG)) {
            title = "照片书";
        } else if ("phonecase".equals(CART_TAG)) {
            title = "手机壳";
        } else if ("magnetphotoframe".equals(CART_TAG)) {
            title = "磁力相框";
        } else if ("photoframe".equals(CART_TAG)) {
            title = "相框";
        } else if ("magazine".equals(CART_TAG)) {
            title = "杂志";
        } else if ("deskcalendar".equals(CART_TAG)) {
            title = "台历";
        } else if ("lomocard".equals(CART_TAG)) {
            title = "LOMO卡";
        } else if ("lightalbum".equals(CART_TAG)) {
            title = "轻相本";
        } else if ("mug".equals(CART_TAG)) {
            title = "马克杯";
        } else if ("photoprint".equals(CART_TAG)) {
            title = "照片冲洗";
        }
        tv_cart_typename.setText(title + "订单");
    }

    /**
     * Builds the coupon list fresh on every opening, or closes it if it is already open.
     */
    private void showPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            LogUtils.e("showPopup");
            // Called first so total_price matches the current selection before the coupon minimums
            // are compared.
            LinkedHashMap<Work, Integer> buy_items = countBuy(false);
            if (buy_items.size() == 0) {
                return;
            }
            // No coupons from setDiscount means nothing opens.
            if (items == null || items.size() == 0) {
                return;
            }
            ScrollView popup = (ScrollView) View.inflate(getContext(), R.layout.popup_cart, null);
            LinearLayout ll_popup_cart_main = (LinearLayout) popup.findViewById(R.id.ll_popup_cart_main);
            for (DiscountItem di : items) {
                // Only coupons whose type equals CART_TAG or "all" are offered.
                if (!CART_TAG.equals(di.getType()) && !"all".equals(di.getType())) {
                    LogUtils.e("aaaaabb = " + ScApplication.getInstance().getDisIds().size());
                    continue;
                }
                LogUtils.e("aaaaaa = " + ScApplication.getInstance().getDisIds().size());
                // A coupon id found in the shared list is hidden, unless it is this section's own
                // disId, which stays selectable.
                boolean isCon = false;
                for (String id : ScApplication.getInstance().getDisIds()) {
                    if (id.equals(di.getPid())) {
                        // This continue moves to the next shared id; it does not skip the coupon.
                        if (id.equals(disId)) {
                            continue;
                        }else {
                            isCon = true;
                            break;
                        }
                    }
                }
                if (isCon) {
                    continue;
                }
                Date sdate = null;
                String etime = "";
                Date edate = null;
                Date date = null;

                try {
                    // Start and end times are parsed as "yyyy-MM-dd HH:mm:ss", and the current
                    // time comes from the server epoch string in time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdate = simpleDateFormat.parse(di.getStime());
                    edate = simpleDateFormat.parse(di.getEtime());
                    date = new Date(Long.parseLong(time));

                    // Only the end date is kept as "yyyy-MM-dd" text for the row label; the other
                    // two format calls discard their results.
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    simpleDateFormat.format(sdate);
                    etime = simpleDateFormat.format(edate);
                    simpleDateFormat.format(date);

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Coupons whose state is "12" are not listed.
                if (!di.getState().equals("12")) {
                    // Coupons whose end time is before the server time are left out.
                    if (date.getTime() <= edate.getTime()) {
                        // Because && binds tighter than ||, a coupon is listed when it is
                        // unchecked, or when it is the one stored in the wrapper tag.
                        if (!di.isChecked() || ll_cart_discount_wrapper.getTag() != null && ((DiscountItem) ll_cart_discount_wrapper.getTag()).getPid().equals(di.getPid())){
                            LinearLayout popup_cart_item = (LinearLayout) View.inflate(getContext(), R.layout.popup_cart_item, null);
                            // The row carries its coupon so the click handler can read it back
                            // from the view.
                            popup_cart_item.setTag(di);
                            popup_cart_item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DiscountItem di = (DiscountItem) v.getTag();
                                    // Tapping the applied coupon removes it: the list flag, the
                                    // fields, the globals, the whole shared id list and the
                                    // wrapper appearance are all reset.
                                    if (di.isChecked()) {
                                        for (DiscountItem di1 : items) {
                                            if (di1.getPid().equals(di.getPid())) {
                                                di1.setChecked(false);
                                                break;
                                            }
                                        }
                                        ScApplication.getInstance().setPb_discountId("");
                                        ScApplication.getInstance().setPb_discountPrice("");
                                        disId = null;
                                        disPrice = null;
                                        ScApplication.getInstance().getDisIds().clear();
                                        ll_cart_discount_wrapper.setTag(null);
                                        ll_cart_discount_wrapper.setBackgroundResource(R.drawable.btn_cart_discount_normal_selector);
                                        tv_cart_discount_num.setTextColor(getResources().getColor(R.color.gray_text));
                                        tv_cart_discount_num.setText("选择优惠券");
                                    } else {
                                        // Choosing a different coupon first releases the one
                                        // currently applied, so at most one entry in items stays
                                        // checked.
                                        if (!TextUtils.isEmpty(disId)) {
                                            for (DiscountItem di1 : items) {
                                                if (di1.getPid().equals(disId)) {
                                                    di1.setChecked(false);
                                                    break;
                                                }
                                            }
                                            ScApplication.getInstance().setPb_discountId("");
                                            ScApplication.getInstance().setPb_discountPrice("");
                                            disId = null;
                                            disPrice = null;
                                            ScApplication.getInstance().getDisIds().clear();
                                        }
                                        for (DiscountItem di1 : items) {
                                            if (di1.getPid().equals(di.getPid())) {
                                                di1.setChecked(true);
                                                break;
                                            }
                                        }
                                        // Same conversion as at checkout: "2000" becomes 20, which
                                        // is shown as "抵值20元".
                                        int price = Integer.parseInt(di.getPrice());
                                        price /= 100;
                                        disId = di.getPid();
                                        disPrice = "" + price;
                                        // Only "all" coupons enter the shared list; type-specific
                                        // ones stay local to this section.
                                        if (di.getType().equals("all")) {
                                            ScApplication.getInstance().getDisIds().add(di.getPid());
                                        }
                                        ll_cart_discount_wrapper.setTag(di);
                                        ll_cart_discount_wrapper.setBackgroundResource(R.drawable.btn_cart_discount_selector);
                                        tv_cart_discount_num.setTextColor(getResources().getColor(R.color.white));
                                        tv_cart_discount_num.setText("抵值" + price + "元");
                                    }
                                    // Recomputes with isReset false; true would clear the coupon
                                    // just chosen.
                                    countBuy(false);
                                    popupWindow.dismiss();
                                    // Nulled after dismissal so the next tap on the wrapper builds
                                    // a new popup instead of toggling this one.
                                    popupWindow = null;
                                }
                            });
                            LinearLayout ll_cart_dis = (LinearLayout) popup_cart_item.findViewById(R.id.ll_cart_dis);
                            ImageView iv_cart_dis_icon = (ImageView) popup_cart_item.findViewById(R.id.iv_cart_dis_icon);
                            TextView tv_cart_dis_name = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_name);
                            TextView tv_cart_dis_price = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_price);
                            TextView tv_cart_dis_time = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_time);

                            // Display value after integer division by 100.
                            int price = Integer.parseInt(di.getPrice());
                            price /= 100;

                            tv_cart_dis_price.setText(price + "元");
                            tv_cart_dis_time.setText("(有效期至 " +
                                    etime +
                                    ")");

                            // The minimum spend, also divided by 100: a condition of "10000" is
                            // 100, so with total_price 80 the row below is greyed out and cannot
                            // be clicked.
                            int condition = Integer.parseInt(di.getCondition());
                            condition /= 100;

                            // total_price includes the shipping surcharge, so turning the switch
                            // off can lift a total over a coupon's minimum.
                            if (total_price < condition) {
                                popup_cart_item.setClickable(false);
                                ll_cart_dis.setBackgroundColor(Color.TRANSPARENT);
                                iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon2);
                                tv_cart_dis_name.setTextColor(Color.parseColor("#D4D2D2"));
                                tv_cart_dis_price.setTextColor(Color.parseColor("#D4D2D2"));
                                tv_cart_dis_time.setTextColor(Color.parseColor("#D4D2D2"));
                            } else {
                                popup_cart_item.setClickable(true);
                                // The applied coupon is shown in orange with white text;
                                // unapplied, usable coupons use orange text instead.
                                if (di.isChecked()) {//选中
                                    ll_cart_dis.setBackgroundResource(R.color.orange);
                                    iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon3);
                                    tv_cart_dis_name.setTextColor(Color.WHITE);
                                    tv_cart_dis_price.setTextColor(Color.WHITE);
                                    tv_cart_dis_time.setTextColor(Color.WHITE);
                                } else {//没选中
                                    ll_cart_dis.setBackgroundColor(Color.TRANSPARENT);
                                    iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon);
                                    tv_cart_dis_name.setTextColor(getResources().getColor(R.color.orange));
                                    tv_cart_dis_price.setTextColor(getResources().getColor(R.color.orange));
                                    tv_cart_dis_time.setTextColor(getResources().getColor(R.color.orange));
                                }
                            }

                            ll_popup_cart_main.addView(popup_cart_item);
                        }
                    }
                }
            }
            // When the list container holds exactly one child, a notice dialog is shown and no
            // popup is created.
            if (ll_popup_cart_main.getChildCount() == 1) {
                ScApplication.getInstance().showDialogNoButton(getActivity(), "您没有优惠券可以使用哦~", true);
                return;
            }

            // Full width and 110dp tall, converted to pixels for the device.
            popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.MATCH_PARENT, UIUtil.getInstance(getContext()).convertDIP2PX(110));
            // Focusable, touchable outside, with a background drawable set, so a tap outside the
            // popup closes it.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            // Opens directly below the divider line, with no offset.
            popupWindow.showAsDropDown(v_cart_line, 0, 0);
        }
    }

    /**
     * Stores the coupon list and server time that showPopup and countBuy(true) read; it only keeps
     * references and triggers no redraw.
     */
    public void setDiscount(List<DiscountItem> items, String time) {
        this.items = items;
        this.time = time;
    }

    /**
     * Adds a row at once with the given quantity, then loads its Work; the row has no tag until
     * the load succeeds.
     */
    public void addItem(CartItem ci, String num, String page) {
        LogUtils.e("addItem");
        RelativeLayout rl_cart_item = (RelativeLayout) View.inflate(getContext(), R.layout.rl_cart_item, null);
        CheckBox cb_cart = (CheckBox) rl_cart_item.findViewById(R.id.cb_cart);
        SimpleDraweeView dv_cart_cover = (SimpleDraweeView) rl_cart_item.findViewById(R.id.dv_cart_cover);
        TextView tv_cart_price = (TextView) rl_cart_item.findViewById(R.id.tv_cart_price);
        TextView tv_cart_name = (TextView) rl_cart_item.findViewById(R.id.tv_cart_name);
        ImageView iv_cart_add = (ImageView) rl_cart_item.findViewById(R.id.iv_cart_add);
        TextView iv_cart_num = (TextView) rl_cart_item.findViewById(R.id.iv_cart_num);
        ImageView iv_cart_del = (ImageView) rl_cart_item.findViewById(R.id.iv_cart_del);
        TextView tv_cart_time = (TextView) rl_cart_item.findViewById(R.id.tv_cart_time);
        // The quantity text is later parsed with Integer.parseInt, so num must be a decimal
        // integer string.
        iv_cart_num.setText(num);
        iv_cart_num.setTag(num);

        // Added before the request, so the row appears in list order even if responses arrive in a
        // different order.
        ll_cart_info_item.addView(rl_cart_item);

        // Fetches the work behind the cart pid; on success the Cart handler receives message 1, on
        // error message 0.
        ru.loadJson(CART_TAG, ci.getPid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Work work = JSON.parseObject(response, Work.class);

                // The work gets state 6 and the cart item's foldid, and json holds the cart pid,
                // which the quantity changes and checkout later send back.
                work.setState(6);
                work.setFoldid(ci.getFoldid());
                work.setJson(ci.getPid());

                // From here on the row's tag is the Work that countBuy, the preview click and the
                // quantity buttons read.
                rl_cart_item.setTag(work);

                rl_cart_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Work work = (Work) v.getTag();
                        Class clazz = null;
                        // Maps the work type to its preview screen; a phone case, or any unknown
                        // type, leaves clazz null and the tap does nothing.
                        if ("photobook".equals(work.getType())) {
                            clazz = PhotoBookPreview.class;
                        } else if ("phonecase".equals(work.getType())) {
                            // phone cases have no preview screen
                        } else if ("magnetphotoframe".equals(work.getType())) {
                            clazz = MagnetAlbumPreview.class;
                        } else if ("photoframe".equals(work.getType())) {
                            clazz = RahmenPreview.class;
                        } else if ("magazine".equals(work.getType())) {
                            clazz = MagazinePreview.class;
                        } else if ("deskcalendar".equals(work.getType())) {
                            clazz = DeskCalendarPreview.class;
                        } else if ("lomocard".equals(work.getType())) {
                            clazz = LomoCardPreview.class;
                        } else if ("lightalbum".equals(work.getType())) {
                            clazz = LightAlbumPreview.class;
                        } else if ("mug".equals(work.getType())) {
                            clazz = MugPreview.class;
                        } else if ("photoprint".equals(work.getType())) {
                            clazz = PhotoprintPreview.class;
                        }
                        if (clazz == null) {
                            return;
                        }
                        Intent intent = new Intent(getContext(), clazz);
                        // isCart lets the preview screen know it was opened from the cart.
                        intent.putExtra("work", work);
                        intent.putExtra("isCart", true);
                        startActivity(intent);
                    }
                });

                // The cover path from the cart item is appended to a fixed asset host and loaded
                // by the drawee view.
                String url = "http://assets.example/" + ci.getCoverurl();
                Uri uri = Uri.parse(url);
                dv_cart_cover.setImageURI(uri);

                // The row shows the price of one unit; countBuy multiplies through getPrice with
                // the quantity.
                tv_cart_price.setText("¥" + UIUtil.formatPrice(ScApplication.getPrice(work, 1)));
                tv_cart_name.setText(ci.getTitle());

                // The work time is epoch milliseconds shown as "yyyy-MM-dd"; an empty time clears
                // the label.
                if (!TextUtils.isEmpty(work.getTime())) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date(Long.parseLong(work.getTime()));
                    String time = format.format(date);
                    tv_cart_time.setText(time);
                } else {
                    tv_cart_time.setText("");
                }

                ((Cart) getContext()).handler.sendEmptyMessage(1);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtils.e("获取单张作品错误！");
                ((Cart) getContext()).handler.sendEmptyMessage(0);
            }
        });

        // Adds one unit on the server, then increments the shown quantity only after a "200"
        // reply.
        iv_cart_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button sits two levels below the row layout, so two getParent calls reach
                // the row holding the Work tag.
                Work work = ((Work) ((RelativeLayout) v.getParent().getParent()).getTag());
                // Taps before the work has loaded are ignored.
                if (work == null) {
                    return;
                }

                ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "请求中...");
                List<CartItem> carts = new ArrayList<>();
                HashMap<String, String> params = new HashMap<>();
                // A one-element cart change whose num is the delta "1"; the pid is the stored cart
                // pid and the foldid comes from the work's binding.
                CartItem ci = new CartItem();
                ci.setPid(work.getJson());
                ci.setNum("1");
                ci.setFoldid(work.getBinding());
                // The page count is the thumbnail count, less one when a name model is set: 12
                // thumbs with a name model send "11".
                int size = work.getThumbs().size();
                if (!TextUtils.isEmpty(work.getNamemodel())) {
                    size--;
                }
                ci.setPage(String.valueOf(size));
                carts.add(ci);
                String json = JSON.toJSONString(carts);
                LogUtils.e("json = " + json);
                params.put("cart", json);

                ru.cartChange(CART_TAG, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ScApplication.getInstance().dismissDialog();
                        LogUtils.e("修改数量response = " + response);
                        if (JSON.parseObject(response).getString("status").equals("200")) {
                            int num = Integer.parseInt(iv_cart_num.getText().toString());
                            num++;
                            iv_cart_num.setText(String.valueOf(num));
                            // After the quantity changes, the coupon is cleared through
                            // countBuy(true), since the total it was chosen for has changed.
                            countBuy(true);
                        } else {
                            ScApplication.getInstance().showToast("请求失败，请稍后重试");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        ScApplication.getInstance().dismissDialog();
                        ScApplication.getInstance().showToast("请求失败，请稍后重试");
                    }
                });
            }
        });

        // Removes one unit, or the whole row after a confirm dialog when the shown quantity is 1.
        iv_cart_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = Integer.parseInt(iv_cart_num.getText().toString());
                final Work work = ((Work) ((RelativeLayout) v.getParent().getParent()).getTag());
                // A quantity of 1 would drop to 0, so deletion asks for confirmation first.
                if (num - 1 == 0) {
                    ScDialog dialog = ScApplication.getInstance().showDialogTwoButton((FragmentActivity) getContext(), "确认要删除吗？", 2, new ScDialog.OnTriggerlistener() {
                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "正在删除...");

                            List<CartItem> carts = new ArrayList<>();
                            HashMap<String, String> params = new HashMap<>();
                            CartItem ci = new CartItem();
                            ci.setPid(work.getJson());
                            // The removal amount is the negated quantity currently shown, so "1"
                            // sends "-1".
                            ci.setNum("-" + iv_cart_num.getText().toString());
                            ci.setFoldid(work.getBinding());
                            int size = work.getThumbs().size();
                            if (!TextUtils.isEmpty(work.getNamemodel())) {
                                size--;
                            }
                            ci.setPage(String.valueOf(size));
                            carts.add(ci);
                            String json = JSON.toJSONString(carts);
                            LogUtils.e("json = " + json);
                            params.put("cart", json);

                            ru.cartChange(CART_TAG, params, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    ScApplication.getInstance().dismissDialog();
                                    LogUtils.e("删除订单response = " + response);
                                    if (JSON.parseObject(response).getString("status").equals("200")) {
                                        // v is the tapped delete button captured by the closure;
                                        // two parents up is the row to remove.
                                        ll_cart_info_item.removeView((View) v.getParent().getParent());
                                        // If that was the last row, countBuy asks the Cart to hide
                                        // this section and returns null.
                                        countBuy(true);
                                    } else {
                                        ScApplication.getInstance().showToast("删除失败，请稍后重试");
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    ScApplication.getInstance().dismissDialog();
                                    ScApplication.getInstance().showToast("删除失败，请稍后重试");
                                }
                            });
                        }
                    }, new ScDialog.OnTriggerlistener() {
                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                        }
                    });
                    // Button labels are set after the dialog is created.
                    dialog.setCancelText("是");
                    dialog.setConfirmText("否");
                } else if (num > 0) {
                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "请求中...");
                    List<CartItem> carts = new ArrayList<>();
                    HashMap<String, String> params = new HashMap<>();
                    CartItem ci = new CartItem();
                    ci.setPid(work.getJson());
                    ci.setNum("-1");
                    ci.setFoldid(work.getBinding());
                    int size = work.getThumbs().size();
                    if (!TextUtils.isEmpty(work.getNamemodel())) {
                        size--;
                    }
                    ci.setPage(String.valueOf(size));
                    carts.add(ci);
                    String json = JSON.toJSONString(carts);
                    LogUtils.e("json = " + json);
                    params.put("cart", json);

                    ru.cartChange(CART_TAG, params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ScApplication.getInstance().dismissDialog();
                            LogUtils.e("修改数量response = " + response);
                            if (JSON.parseObject(response).getString("status").equals("200")) {
                                int num = Integer.parseInt(iv_cart_num.getText().toString());
                                num--;
                                iv_cart_num.setText(String.valueOf(num));
                                countBuy(true);
                            } else {
                                ScApplication.getInstance().showToast("请求失败，请稍后重试");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            ScApplication.getInstance().dismissDialog();
                            ScApplication.getInstance().showToast("请求失败，请稍后重试");
                        }
                    });
                }
            }
        });
        // Any row toggle recomputes the summary checkboxes and the totals through checkAll.
        cb_cart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAll();
            }
        });
    }

    /**
     * Rebuilds the checkout map from the checked rows, in display order; isReset true also clears
     * the applied coupon everywhere.
     */
    public LinkedHashMap<Work, Integer> countBuy(boolean isReset) {
        int total = 0;
        // Starts from zero on every call, so total_price reflects only the current selection.
        total_price = 0.000f;
        LinkedHashMap<Work, Integer> buy_items_pb = new LinkedHashMap<Work, Integer>();
        // With no rows left, the host hides this section and the method returns null instead of a
        // map.
        if (ll_cart_info_item.getChildCount() == 0) {
            ((Cart) getContext()).hidePart(CART_TAG);
            buy_items_pb = null;
        } else {
            for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
                RelativeLayout rl_cart_item = (RelativeLayout) ll_cart_info_item.getChildAt(i);
                CheckBox cb_cart = (CheckBox) rl_cart_item.findViewById(R.id.cb_cart);
                // Unchecked rows add nothing; each checked row's quantity is read back from its
                // text view.
                if (cb_cart.isChecked()) {
                    Work work = (Work) rl_cart_item.getTag();
                    TextView iv_cart_num = (TextView) rl_cart_item.findViewById(R.id.iv_cart_num);
                    int num = Integer.parseInt(iv_cart_num.getText().toString());
                    buy_items_pb.put(work, num);
                    total += num;
                    // Example: rows with quantities 2 and 1 give total 3 and total_price
                    // getPrice(w1, 2) + getPrice(w2, 1).
                    total_price += ScApplication.getPrice(work, num);
                }
            }

            // Switch status false adds a flat 15 to the total; true adds nothing.
            if (!sb_cart_buy.getStatus()) {
                total_price += 15.000f;
                isTrans = false;
            } else {
                isTrans = true;
            }

            // The applied coupon's checked flag and its entry in the shared list are released,
            // then all coupon state is cleared, including the rest of the shared list.
            if (isReset) {
                if (!TextUtils.isEmpty(disId)) {
                    for (DiscountItem di1 : items) {
                        if (di1.getPid().equals(disId)) {
                            di1.setChecked(false);
                            break;
                        }
                    }
                    Iterator<String> iterator = ScApplication.getInstance().getDisIds().iterator();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        if (disId.equals(id)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            ScApplication.getInstance().setPb_discountId("");
            ScApplication.getInstance().setPb_discountPrice("");
                    disId = null;
                    disPrice = null;
            ScApplication.getInstance().getDisIds().clear();
            ll_cart_discount_wrapper.setTag(null);
            ll_cart_discount_wrapper.setBackgroundResource(R.drawable.btn_cart_discount_normal_selector);
            tv_cart_discount_num.setTextColor(getResources().getColor(R.color.gray_text));
            tv_cart_discount_num.setText("选择优惠券");
            }

            // The coupon is subtracted only from the displayed price; total_price stays as it was
            // for the coupon minimum checks.
            float showPrice = total_price;
            if (ll_cart_discount_wrapper.getTag() != null) {
                DiscountItem now_di = (DiscountItem) ll_cart_discount_wrapper.getTag();
                int price = Integer.parseInt(now_di.getPrice());
                // Example: total 40 with a coupon price of "2000" shows 20; total 10 with the same
                // coupon would be -10 and is clamped to 0.
                showPrice -= (price / 100);
                if (showPrice <= 0.000f) {
                    showPrice = 0.000f;
                }
            }

            // The checkout label shows the summed quantity, not the number of rows.
            tv_cart_buy.setText("结 算(" + total + ")");
            tv_cart_price_value.setText("¥" + UIUtil.formatPrice(showPrice));
        }

        return buy_items_pb;
    }

    /**
     * performClick toggles select-all, so this selects every row only when select-all is currently
     * unchecked.
     */
    public void checkDefault() {
        cb_cart_all.performClick();
    }

    /**
     * Counts the checked rows: none clears both boxes, all checks both, and a partial selection
     * checks only cb_cart_total, leaving cb_cart_all unchanged.
     */
    public void checkAll() {
        int count = 0;
        for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
            CheckBox cb_cart = (CheckBox) ((RelativeLayout) ll_cart_info_item.getChildAt(i)).findViewById(R.id.cb_cart);
            if (cb_cart.isChecked()) {
                count++;
            }
        }
        if (count == 0) {
            cb_cart_all.setChecked(false);
            cb_cart_total.setChecked(false);
        } else if (count == ll_cart_info_item.getChildCount()) {
            cb_cart_all.setChecked(true);
            cb_cart_total.setChecked(true);
        } else {
            cb_cart_total.setChecked(true);
        }
        // Every selection change ends with a coupon reset and a new total.
        countBuy(true);
    }

    /**
     * Drops all rows and resets the checkout count label; the price label and coupon state are
     * left as they were.
     */
    public void clean() {
        ll_cart_info_item.removeAllViews();
        tv_cart_buy.setText("结 算(0)");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending Volley requests tagged with this section's CART_TAG, so their callbacks
        // do not touch the destroyed views.
        RequestUtil.cancel(CART_TAG);
    }

    public String getCART_TAG() {
        return CART_TAG;
    }

    /**
     * Changes the type and refreshes the header; tv_cart_typename must already be set, so call it
     * after onCreateView.
     */
    public void setCART_TAG(String CART_TAG) {
        this.CART_TAG = CART_TAG;
        setTitle();
    }
}
