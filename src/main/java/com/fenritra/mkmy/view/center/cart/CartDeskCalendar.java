/*
 * Shows the desk-calendar part of the shopping cart as a list of rows, totals the checked rows and
 * leads to checkout. The host Cart activity inflates this fragment and then calls addItem for each
 * cart entry; each row fetches its Work by pid, keeps it in the row tag and reports back through
 * the host's handler. Every quantity change, checkbox change or switch toggle ends in countBuy,
 * which rereads all rows and redraws the count and price. The applied coupon is held in two places
 * that must agree: the wrapper view's tag, and the discount id and price kept in ScApplication.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class CartDeskCalendar extends Fragment {

    /**
     * cb_cart_all drives every row checkbox; cb_cart_total only mirrors whether any row is
     * checked, as set by checkAll.
     */
    CheckBox cb_cart_all, cb_cart_total;
    LinearLayout ll_cart_all;
    LinearLayout ll_cart_info_pb;
    LinearLayout ll_cart_info_item;
    /**
     * Sum from the last countBuy: getPrice of each checked row, plus 15 shipping when the switch
     * status is false, before any coupon is taken off. showPopup compares coupon conditions
     * against this value.
     */
    float total_price = 0f;
    TextView tv_cart_buy;
    TextView tv_cart_price_value;
    String TAG = "CartDeskCalendar";
    /**
     * Every request goes out under TAG, so onDestroyView can cancel all of them with one call.
     */
    RequestUtil ru;
    /**
     * Copies the delivery switch status as of the last countBuy; checkout hands it to
     * ScApplication.
     */
    boolean isTrans;
    /**
     * Its tag holds the applied DiscountItem, or null when no coupon is applied; countBuy and the
     * checkout click read the coupon from here.
     */
    LinearLayout ll_cart_discount_wrapper;
    /**
     * Coupon list given by setDiscount; the checked flags on its entries mark the applied coupon
     * and are changed in place.
     */
    List<DiscountItem> items;
    /**
     * The open coupon popup; it is set to null once an entry is tapped.
     */
    PopupWindow popupWindow;
    /**
     * Current time as a decimal epoch-millisecond string, used to drop coupons whose end time has
     * already passed.
     */
    String time;
    TextView tv_cart_discount_num;
    View v_cart_line;
    SwitchButton sb_cart_buy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created first because addItem and all the click handlers send their requests through it.
        ru = new RequestUtil();
        ll_cart_info_pb = (LinearLayout) View.inflate(getContext(),
                R.layout.ll_cart_info, null);
        v_cart_line = ll_cart_info_pb.findViewById(R.id.v_cart_line);
        TextView tv_cart_typename = (TextView)ll_cart_info_pb.findViewById(R.id.tv_cart_typename);
        tv_cart_typename.setText("台历订单");
        tv_cart_discount_num = (TextView)ll_cart_info_pb.findViewById(R.id.tv_cart_discount_num);
        sb_cart_buy = (SwitchButton) ll_cart_info_pb.findViewById(R.id.sb_cart_buy);
        // Toggling delivery changes the shipping part of the total, so the total is recomputed
        // with isReset true, which also clears any applied coupon.
        sb_cart_buy.setOnStatusChangeListener(new SwitchButton.OnStatusChangeListener() {
            @Override
            public void onStatusChange(boolean isLeft) {
                countBuy(true);
            }
        });
        ll_cart_discount_wrapper = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_discount_wrapper);
        ll_cart_discount_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        ll_cart_all = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_all);
        // The whole strip acts as the select-all box: performClick toggles cb_cart_all and so
        // fires its change listener.
        ll_cart_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_cart_all.performClick();
            }
        });
        cb_cart_all = (CheckBox) ll_cart_info_pb.findViewById(R.id.cb_cart_all);
        cb_cart_total = (CheckBox) ll_cart_info_pb.findViewById(R.id.cb_cart_total);
        // Not clickable, so its state comes only from checkAll.
        cb_cart_total.setClickable(false);
        // 购物车列表
        ll_cart_info_item = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_info_item);
        // 购买按钮及价格信息
        tv_cart_buy = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_buy);
        tv_cart_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countBuy(false) keeps the chosen coupon. It returns null when the list has no
                // rows and an empty map when rows exist but none is checked; in both cases the
                // click does nothing.
                LinkedHashMap<Work, Integer> items = countBuy(false);
                if (items != null && items.size() > 0) {
                    ScApplication.getInstance().setBuyItems(items);
                    ScApplication.getInstance().setDc_isTrans(isTrans);
                    if (ll_cart_discount_wrapper.getTag() != null) {
                        DiscountItem di = (DiscountItem) ll_cart_discount_wrapper.getTag();
                        // Coupon prices arrive in hundredths and are cut to whole units by integer
                        // division, so "1550" becomes 15.
                        int price = Integer.parseInt(di.getPrice());
                        price /= 100;
                        ScApplication.getInstance().setDc_discountId(di.getPid());
                        ScApplication.getInstance().setDc_discountPrice(price + "");
                    } else {
                        ScApplication.getInstance().setDc_discountId("");
                        ScApplication.getInstance().setDc_discountPrice("");
                    }
                    // 验证是否需要填写配送地址
                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "正在校验...");
                    ru.getAddressList(TAG, null, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ScApplication.getInstance().dismissDialog();
                            LogUtils.e("response = " + response);
                            JSONObject jo = JSON.parseObject(response);
                            if (jo.getString("status").equals("200")) {
                                // 请求成功
                                List<AddressItem> list = JSON.parseArray(jo.getString("list"), AddressItem.class);
                                // With no saved address, AddressInfo opens with type "null" so one
                                // can be entered; otherwise the Address list opens so one can be
                                // picked.
                                if (list == null || list.size() == 0) {
                                    Intent intent = new Intent(getContext(), AddressInfo.class);
                                    intent.putExtra("type", "null");
                                    startActivity(intent);
                                } else {
                                    startActivity(new Intent(getContext(), Address.class));
                                }
                            } else {
                                // Any status other than the string "200" counts as a failed check,
                                // and no screen is opened.
                                ScApplication.getInstance().showToast("校验错误，请稍后重试");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ScApplication.getInstance().dismissDialog();
                            error.printStackTrace();
                            ScApplication.getInstance().showToast("校验失败，请稍后重试");
                        }
                    });

                }
            }
        });
        tv_cart_price_value = (TextView) ll_cart_info_pb
                .findViewById(R.id.tv_cart_price_value);
        // 设置全选按钮监听
        cb_cart_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each row checkbox is set to the new state. Every one that actually changes fires
                // its own listener, which runs checkAll and countBuy(true); rows already in that
                // state fire nothing. A final countBuy(true) then runs in every case.
                boolean check = false;
                if (isChecked) {
                    check = true;
                }
                for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
                    RelativeLayout rl_cart_price_item = (RelativeLayout) ll_cart_info_item.getChildAt(i);
                    CheckBox cb_cart = (CheckBox) rl_cart_price_item.findViewById(R.id.cb_cart);
                    cb_cart.setChecked(check);
                }
                countBuy(true);
            }
        });
        return ll_cart_info_pb;
    }

    /**
     * Builds the coupon popup from items, listing only usable coupons and greying those whose
     * condition is above the current total. It first runs countBuy(false), so total_price is fresh
     * and the applied coupon stays; it returns early when no row is checked or there are no
     * coupons.
     */
    private void showPopup() {
        LogUtils.e("showPopup");
        LinkedHashMap<Work, Integer> buy_items = countBuy(false);
        if (buy_items == null || buy_items.size() == 0) {
            return;
        }
        if(items == null || items.size() == 0){
            return;
        }
        ScrollView popup = (ScrollView)View.inflate(getContext(), R.layout.popup_cart, null);
        LinearLayout ll_popup_cart_main = (LinearLayout) popup.findViewById(R.id.ll_popup_cart_main);
        for(DiscountItem di:items){
            SimpleDateFormat simpleDateFormat = null;
            String etime = "";
            Date sdate = null,edate = null,date = null;
            try {
                // Start and end times are read with the pattern yyyy-MM-dd HH:mm:ss; only the end
                // date, reformatted as yyyy-MM-dd, is shown. A parse failure is caught and
                // printed.
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdate = simpleDateFormat.parse(di.getStime());
                edate = simpleDateFormat.parse(di.getEtime());
                date = new Date(Long.parseLong(time));
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                simpleDateFormat.format(sdate);
                etime = simpleDateFormat.format(edate);
                simpleDateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Skipped are coupons with state "12", coupons whose end is before now, and checked
            // coupons that are not the one in the wrapper tag. The applied coupon itself stays
            // listed so that tapping it can remove it.
            if(di.getState().equals("12")||date.getTime() > edate.getTime() ||
                    (di.isChecked() && (ll_cart_discount_wrapper.getTag() == null || !((DiscountItem)ll_cart_discount_wrapper.getTag()).getPid().equals(di.getPid())))){
                continue;
            }
            LinearLayout popup_cart_item = (LinearLayout) View.inflate(getContext(), R.layout.popup_cart_item, null);
            // The tag carries the DiscountItem to the click handler below.
            popup_cart_item.setTag(di);
            popup_cart_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscountItem di = (DiscountItem)v.getTag();
                    // Tapping the applied coupon removes it. Tapping another one first unchecks
                    // the entry whose pid ScApplication stores, then checks the tapped one, so the
                    // earlier choice is replaced.
                    if (di.isChecked()) {
                        for (DiscountItem di_ : items) {
                            if (di_.getPid().equals(di.getPid())) {
                                di_.setChecked(false);
                                break;
                            }
                        }
                        ScApplication.getInstance().setDc_discountId("");
                        ScApplication.getInstance().setDc_discountPrice("");
                        ll_cart_discount_wrapper.setTag(null);
                        ll_cart_discount_wrapper
                                .setBackgroundResource(R.drawable.btn_cart_discount_normal_selector);
                        tv_cart_discount_num.setTextColor(getResources().getColor(R.color.gray_text));
                        tv_cart_discount_num.setText("选择优惠券");
                    } else {
                        String id = ScApplication.getInstance().getDc_discountId();
                        if (!TextUtils.isEmpty(id)) {
                            for (DiscountItem di_ : items) {
                                if (di_.getPid().equals(id)) {
                                    di_.setChecked(false);
                                    break;
                                }
                            }
                            ScApplication.getInstance().setDc_discountId("");
                            ScApplication.getInstance().setDc_discountPrice("");
                        }
                        // The checked flag is set on the entry of items with the same pid, which
                        // is the list the next showPopup filters on.
                        for (DiscountItem di_ : items) {
                            if (di_.getPid().equals(di.getPid())) {
                                di_.setChecked(true);
                                break;
                            }
                        }
                        // Same hundredths rule as at checkout: "500" is stored as "5" and shown as
                        // 5 off.
                        int price = Integer.parseInt(di.getPrice());
                        price /= 100;
                        ScApplication.getInstance().setDc_discountId(
                                di.getPid());
                        ScApplication.getInstance().setDc_discountPrice(
                                price + "");
                        ll_cart_discount_wrapper.setTag(di);
                        ll_cart_discount_wrapper
                                .setBackgroundResource(R.drawable.btn_cart_discount_selector);
                        tv_cart_discount_num.setTextColor(getResources().getColor(R.color.white));
                        tv_cart_discount_num.setText("抵值" + price + "元");
                    }
                    // false keeps the new choice, since true would clear it again; the shown total
                    // then has the coupon subtracted.
                    countBuy(false);
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            });
            LinearLayout ll_cart_dis = (LinearLayout)popup_cart_item.findViewById(R.id.ll_cart_dis);
            ImageView iv_cart_dis_icon = (ImageView)popup_cart_item.findViewById(R.id.iv_cart_dis_icon);
            TextView tv_cart_dis_name = (TextView)popup_cart_item.findViewById(R.id.tv_cart_dis_name);
            TextView tv_cart_dis_price = (TextView)popup_cart_item.findViewById(R.id.tv_cart_dis_price);
            TextView tv_cart_dis_time = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_time);
            // For example, price "500" shows "5元", and condition "3000" sets a minimum total of
            // 30.
            int price = Integer.parseInt(di.getPrice()) / 100;
            tv_cart_dis_price.setText("" + price + "元");
            tv_cart_dis_time.setText("(有效期至 " + etime + ")");
            int condition = Integer.parseInt(di.getCondition()) / 100;
            // Below the minimum the entry is greyed and not clickable. setClickable(false) must
            // follow setOnClickListener, because setting a click listener makes a view clickable.
            if(total_price < condition){
                popup_cart_item.setClickable(false);
                ll_cart_dis.setBackgroundColor(0);
                iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon2);
                tv_cart_dis_name.setTextColor(Color.parseColor("#D4D2D2"));
                tv_cart_dis_price.setTextColor(Color.parseColor("#D4D2D2"));
                tv_cart_dis_time.setTextColor(Color.parseColor("#D4D2D2"));
            }else{
                popup_cart_item.setClickable(true);
                // The applied coupon is drawn filled orange with white text; any other usable
                // coupon gets orange text on no background.
                if(di.isChecked()){
                    ll_cart_dis.setBackgroundResource(R.color.orange);
                    iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon3);
                    tv_cart_dis_name.setTextColor(0xffffffff);
                    tv_cart_dis_price.setTextColor(0xffffffff);
                    tv_cart_dis_time.setTextColor(0xffffffff);
                }else{
                    ll_cart_dis.setBackgroundColor(0);
                    iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon);
                    tv_cart_dis_name.setTextColor(getResources().getColor(R.color.orange));
                    tv_cart_dis_price.setTextColor(getResources().getColor(R.color.orange));
                    tv_cart_dis_time.setTextColor(getResources().getColor(R.color.orange));
                }
            }

            ll_popup_cart_main.addView(popup_cart_item);
        }
        // When the list holds exactly one child after the loop, a dialog saying no coupon can be
        // used is shown instead of the popup; otherwise the popup opens.
        if(ll_popup_cart_main.getChildCount() == 1){
            ScApplication.getInstance().showDialogNoButton(getActivity(),"您没有优惠券可以使用哦",true);
        }else{
            // Full width and 110 dip tall, dropped below v_cart_line. It is focusable and has a
            // background drawable, so a tap outside or the back key closes it.
            popupWindow = new PopupWindow(popup, LinearLayout.LayoutParams.MATCH_PARENT,
                    UIUtil.getInstance(getContext()).convertDIP2PX(110));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(v_cart_line, 0, 0);
        }
    }

    /**设置优惠项*/
    public void setDiscount(List<DiscountItem> items,String time){
        // Only the references are stored. countBuy(true) walks items whenever ScApplication holds
        // a discount id, and showPopup parses time with Long.parseLong, so both must be set before
        // those run.
        this.items = items;
        this.time = time;
    }

    /**
     * Appends one cart row at once and fills it when its Work arrives, so rows keep the order
     * addItem was called in, whatever order the responses come in. num is the starting quantity
     * shown, and it is also kept as the count label's tag.
     */
    public void addItem(final CartItem ci, final String num,final String page) {

        LogUtils.e("addItem");
        final RelativeLayout rl_cart_item = (RelativeLayout) View.inflate(getContext(), R.layout.rl_cart_item, null);
        final CheckBox cb_cart = (CheckBox) rl_cart_item.findViewById(R.id.cb_cart);
        final SimpleDraweeView dv_cart_cover = (SimpleDraweeView) rl_cart_item.findViewById(R.id.dv_cart_cover);
        final TextView tv_cart_price = (TextView) rl_cart_item.findViewById(R.id.tv_cart_price);
        final TextView tv_cart_name = (TextView) rl_cart_item.findViewById(R.id.tv_cart_name);
        ImageView iv_cart_add = (ImageView) rl_cart_item.findViewById(R.id.iv_cart_add);
        final TextView iv_cart_num = (TextView) rl_cart_item.findViewById(R.id.iv_cart_num);
        ImageView iv_cart_del = (ImageView) rl_cart_item.findViewById(R.id.iv_cart_del);
        final TextView tv_cart_time = (TextView)rl_cart_item.findViewById(R.id.tv_cart_time);
        iv_cart_num.setText(num);
        iv_cart_num.setTag(num);

        ll_cart_info_item.addView(rl_cart_item);

        // 获取json
        ru.loadJson(TAG, ci.getPid(), new Response.Listener<String>() {
            // On success the host Cart activity's handler gets message 1, and on failure message
            // 0, so the host context must be a Cart.
            @Override
            public void onResponse(String response) {
                // The pid is kept in the Work's json field; the quantity handlers send it back as
                // the cart pid. countBuy, the preview and those handlers all read this Work from
                // the row tag.
                Work work = JSON.parseObject(response, Work.class);
                work.setState(6);
                work.setFoldid(ci.getFoldid());
                work.setJson(ci.getPid());
                rl_cart_item.setTag(work);
                rl_cart_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a loaded row opens the desk-calendar preview with its Work and
                        // isCart true.
                        Work work = (Work) v.getTag();
                        Intent intent = new Intent(getContext(),
                                DeskCalendarPreview.class);
                        intent.putExtra("work", work);
                        intent.putExtra("isCart",true);
                        startActivity(intent);
                    }
                });
                Uri uri = Uri.parse("http://assets.example/" + work.getThumbs().get(0));
                dv_cart_cover.setImageURI(uri);
                // The row shows getPrice for a quantity of 1; countBuy uses the real quantity when
                // it totals.
                tv_cart_price.setText("¥"+ UIUtil.formatPrice(ScApplication.getPrice(work, 1)));
                tv_cart_name.setText(ci.getTitle());
                // The work time is an epoch-millisecond string shown as yyyy-MM-dd; an empty time
                // clears the label.
                if (!TextUtils.isEmpty(work.getTime())) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date(Long.parseLong(work.getTime()));
                    String time = simpleDateFormat.format(date);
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

        iv_cart_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked icon's grandparent is the row, and the row's tag holds the loaded
                // Work.
                RelativeLayout rl = (RelativeLayout) v.getParent().getParent();
                Work work = (Work) rl.getTag();
                ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "请求中...");
                List<CartItem> carts = new ArrayList<>();
                HashMap<String, String> params = new HashMap<>();
                // A cart change sends a one-element JSON list of deltas in the "cart" parameter:
                // here +1 for the work's pid, with its binding as foldid and its thumbnail count
                // as page.
                CartItem ci = new CartItem();
                ci.setPid(work.getJson());
                ci.setNum("1");
                ci.setFoldid(work.getBinding());
                ci.setPage(String.valueOf(work.getThumbs().size()));
                carts.add(ci);
                String json = JSON.toJSONString(carts);
                LogUtils.e("json = " + json);
                params.put("cart", json);
                ru.cartChange(TAG, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ScApplication.getInstance().dismissDialog();
                        LogUtils.e("修改数量response = " + response);
                        JSONObject jo = JSON.parseObject(response);
                        if (jo.getString("status").equals("200")) {
                            // 请求成功
                            int num = Integer.parseInt(iv_cart_num.getText().toString());
                            iv_cart_num.setText(String.valueOf(num + 1));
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

        iv_cart_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = Integer.parseInt(iv_cart_num.getText().toString());
                final RelativeLayout rl_cart_price_item = (RelativeLayout) v.getParent().getParent();
                final Work work = (Work) rl_cart_price_item.getTag();
                // At a count of 1 a decrement would leave zero, so removal is confirmed first. At
                // 2 or more one unit is taken off directly, and at 0 or below nothing happens.
                if (num - 1 == 0) {
                    ScDialog dialog = ScApplication.getInstance().showDialogTwoButton((FragmentActivity) getContext(),
                            "确认要删除吗？", 2, new ScDialog.OnTriggerlistener() {
                                @Override
                                public void onTrigger() {
                                    ScApplication.getInstance().dismissDialog();
                                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "正在删除...");
                                    List<CartItem> carts = new ArrayList<>();
                                    HashMap<String, String> params = new HashMap<>();
                                    CartItem ci = new CartItem();
                                    // This branch runs only at a count of 1, so a displayed "1"
                                    // sends the delta "-1".
                                    ci.setPid(work.getJson());
                                    // The removal delta is the negated current displayed count.
                                    ci.setNum("-" + iv_cart_num.getText().toString());
                                    ci.setFoldid(work.getBinding());
                                    ci.setPage(String.valueOf(work.getThumbs().size()));
                                    carts.add(ci);
                                    String json = JSON.toJSONString(carts);
                                    LogUtils.e("json = " + json);
                                    params.put("cart", json);
                                    ru.cartChange(TAG, params, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            ScApplication.getInstance().dismissDialog();
                                            LogUtils.e("删除订单response = " + response);
                                            JSONObject jo = JSON.parseObject(response);
                                            // On "200" the row, which is the grandparent of the
                                            // clicked icon, is removed from the list before the
                                            // totals are redone.
                                            if (jo.getString("status").equals("200")) {
                                                // 请求成功
                                                ll_cart_info_item.removeView((View) v.getParent().getParent());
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
                    dialog.setCancelText("是");
                    dialog.setConfirmText("否");
                } else if (num > 0) {
                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "请求中...");
                    List<CartItem> carts = new ArrayList<>();
                    HashMap<String, String> params = new HashMap<>();
                    CartItem ci = new CartItem();
                    ci.setPid(work.getJson());
                    // The same one-element delta list as for adding, with -1.
                    ci.setNum("-1");
                    ci.setFoldid(work.getBinding());
                    ci.setPage(String.valueOf(work.getThumbs().size()));
                    carts.add(ci);
                    String json = JSON.toJSONString(carts);
                    LogUtils.e("json = " + json);
                    params.put("cart", json);
                    ru.cartChange(TAG, params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ScApplication.getInstance().dismissDialog();
                            LogUtils.e("修改数量response = " + response);
                            JSONObject jo = JSON.parseObject(response);
                            // The label is lowered only after the server accepts, and
                            // countBuy(true) then resets the coupon.
                            if (jo.getString("status").equals("200")) {
                                // 请求成功
                                int num = Integer.parseInt(iv_cart_num.getText().toString());
                                iv_cart_num.setText(String.valueOf(num - 1));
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

        // Any row checkbox change syncs the select-all and summary boxes, then recomputes with a
        // reset.
        cb_cart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAll();
            }
        });

    }

    /**
     * Walks every row and, for each checked one, reads its Work from the tag and its quantity from
     * the count label. It sums the quantities for the checkout button and getPrice values into
     * total_price, adds shipping, and optionally clears the coupon. It then shows the total minus
     * the coupon. It returns the chosen Work-to-quantity map in row order.
     */
    public LinkedHashMap<Work, Integer> countBuy(boolean isReset) {
        int total = 0;
        total_price = 0;
        LinkedHashMap<Work, Integer> buy_items_pb = new LinkedHashMap<>();
        // No rows gives null rather than an empty map, and the labels are left untouched; callers
        // test for both null and empty.
        if (ll_cart_info_item.getChildCount() == 0) {
            buy_items_pb = null;
        } else {
            for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
                RelativeLayout rl_cart_item = (RelativeLayout) ll_cart_info_item.getChildAt(i);
                CheckBox cb_cart = (CheckBox) rl_cart_item.findViewById(R.id.cb_cart);
                if (cb_cart.isChecked()) {
                    Work work = (Work) rl_cart_item.getTag();
                    TextView iv_cart_num = (TextView) rl_cart_item.findViewById(R.id.iv_cart_num);
                    // The quantity comes from the count label's current text, which the add and
                    // delete handlers keep in step with the server.
                    int num = Integer.parseInt(iv_cart_num.getText().toString());
                    //作品对应的数量
                    buy_items_pb.put(work, num);
                    //数量的总数
                    total += num;
                    //所有作品的价格
                    total_price += ScApplication.getPrice(work, num);
                }
            }
            // 不到付，每单15元运费
            if (!sb_cart_buy.getStatus()) {
                // A flat 15 per order, whatever the number of rows.
                total_price += 15f;
                isTrans = false;
            } else {
                isTrans = true;
            }
            // With isReset the applied coupon is dropped everywhere: its flag in items, the id and
            // price in ScApplication, the wrapper tag and the button look. The quantity and
            // checkbox handlers pass true; coupon picking passes false.
            if (isReset) {
                String id = ScApplication.getInstance().getDc_discountId();
                if (!TextUtils.isEmpty(id)) {
                    for (DiscountItem di : items) {
                        if (di.getPid().equals(id)) {
                            di.setChecked(false);
                            break;
                        }
                    }
                    ScApplication.getInstance().setDc_discountId("");
                    ScApplication.getInstance().setDc_discountPrice("");
                }
                ll_cart_discount_wrapper.setTag(null);
                ll_cart_discount_wrapper
                        .setBackgroundResource(R.drawable.btn_cart_discount_normal_selector);
                tv_cart_discount_num.setTextColor(getResources().getColor(R.color.gray_text));
                tv_cart_discount_num.setText("选择优惠券");
            }
            // The coupon is taken off only for display, clamped at zero. For example, a total of
            // 65 with coupon price "1000" shows 55, and a total of 8 with the same coupon shows 0.
            float showPrice = total_price;
            if (ll_cart_discount_wrapper.getTag() != null) {
                DiscountItem now_di = (DiscountItem) ll_cart_discount_wrapper
                        .getTag();
                int price = Integer.parseInt(now_di.getPrice());
                showPrice -= (price / 100);
                if (showPrice <= 0f) {
                    showPrice = 0f;
                }
            }
            // The button shows the summed quantity; for example, two checked rows with counts 2
            // and 3 read "结 算(5)".
            tv_cart_buy.setText("结 算(" + total + ")");
            tv_cart_price_value.setText("¥"+ UIUtil.formatPrice(showPrice));
        }
        return buy_items_pb;
    }

    /**
     * Toggles select-all through a click, so from the unchecked state it checks every row; a
     * second call would uncheck them again.
     */
    public void checkDefault() {
        cb_cart_all.performClick();
    }

    public void checkAll() {
        // Counts the checked rows to set the two summary boxes, then recomputes the total with a
        // reset.
        int count = 0;
        for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
            RelativeLayout rl_cart_price_item = (RelativeLayout) ll_cart_info_item
                    .getChildAt(i);
            CheckBox cb_cart = (CheckBox) rl_cart_price_item
                    .findViewById(R.id.cb_cart);
            if (cb_cart.isChecked()) {
                count++;
            }
        }
        if (count == 0) {
            // If cb_cart_all changes here, its listener runs and sets every row to the same state.
            // Rows already in that state fire no further listeners, so the calls do not loop.
            cb_cart_all.setChecked(false);
            cb_cart_total.setChecked(false);
        } else if (count == ll_cart_info_item.getChildCount()) {
            cb_cart_all.setChecked(true);
            cb_cart_total.setChecked(true);
        } else {
            // A partial selection sets only cb_cart_total; cb_cart_all keeps whatever state it had
            // before.
            cb_cart_total.setChecked(true);
        }
        countBuy(true);
    }

    /**
     * Drops every row and resets the button count to zero. The price text and coupon state are
     * left unchanged until the next countBuy.
     */
    public void clean() {
        ll_cart_info_item.removeAllViews();
        tv_cart_buy.setText("结 算(0)");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels every request sent under TAG, so no response handler runs against the destroyed
        // views.
        RequestUtil.cancel(TAG);
    }
}
