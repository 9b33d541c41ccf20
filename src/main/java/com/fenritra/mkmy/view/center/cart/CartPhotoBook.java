/*
 * Builds and drives a cart panel for photo-book works. Rows added through addItem each fetch their
 * work details, then show a cover, price, date and quantity, and let the user add or remove copies
 * through server cart-change requests. countBuy is the central recalculation: it walks the checked
 * rows, builds the work-to-quantity map, totals the price, adds a surcharge based on the switch,
 * subtracts any chosen coupon and updates the checkout labels. Nearly every checkbox, switch and
 * quantity change ends in countBuy. The chosen coupon is held both as the tag of the coupon
 * wrapper view and as a discount id and price on the ScApplication singleton. Checkout copies the
 * map, isTrans and the coupon onto that singleton, then fetches the address list to choose the
 * next screen.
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
import com.fenritra.mkmy.view.photobook.PhotoBookPreview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CartPhotoBook extends Fragment {
    /**
     * Request tag passed to every RequestUtil call here; onDestroyView cancels by this same tag.
     */
    String TAG = "CartPhotoBook";
    /**
     * Recomputed from zero on each countBuy. It includes the switch surcharge but never the
     * coupon, and showPopup compares each coupon's condition against it.
     */
    float total_price = 0;
    /**
     * Root view returned from onCreateView; every other view field is looked up inside it.
     */
    LinearLayout ll_cart_info_pb;
    /**
     * Anchor under which the coupon popup drops down.
     */
    View v_cart_line;
    /**
     * Holds one RelativeLayout row per cart item, and countBuy and checkAll cast every child to
     * RelativeLayout. A row's tag is its Work, but only once that work has loaded.
     */
    LinearLayout ll_cart_info_item;
    /**
     * Coupon list given by setDiscount; a coupon's checked flag marks it as the one currently
     * applied.
     */
    List<DiscountItem> items;

    CheckBox cb_cart_all;
    CheckBox cb_cart_total;

    /**
     * Tapping anywhere in this row toggles cb_cart_all.
     */
    LinearLayout ll_cart_all;
    /**
     * Non-null while a coupon popup has been built; it is set back to null after a coupon is
     * tapped, so the next open builds a fresh list.
     */
    PopupWindow popupWindow;
    RequestUtil ru;
    TextView tv_cart_price_value;
    TextView tv_cart_discount_num;
    LinearLayout ll_cart_discount_wrapper;
    SwitchButton sb_cart_buy;
    /**
     * Written by countBuy from the switch status and handed to ScApplication at checkout.
     */
    boolean isTrans;
    TextView tv_cart_buy;
    /**
     * Millisecond timestamp as a string, parsed with Long.parseLong and used as the current time
     * when checking coupon expiry.
     */
    String time;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ru = new RequestUtil();
        ll_cart_info_pb = (LinearLayout) View.inflate(getContext(), R.layout.ll_cart_info, null);
        v_cart_line = ll_cart_info_pb.findViewById(R.id.v_cart_line);
        tv_cart_discount_num = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_discount_num);

        //包邮
        sb_cart_buy = (SwitchButton) ll_cart_info_pb.findViewById(R.id.sb_cart_buy);
        // Any switch change recomputes with isReset true, so the total changes and any chosen
        // coupon is dropped at the same time.
        sb_cart_buy.setOnStatusChangeListener(new SwitchButton.OnStatusChangeListener() {
            @Override
            public void onStatusChange(boolean isLeft) {
                countBuy(true);
            }
        });

        //选择优惠卷
        ll_cart_discount_wrapper = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_discount_wrapper);
        ll_cart_discount_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        //全选
        ll_cart_all = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_all);
        // performClick toggles the checkbox and fires its change listener registered further down.
        ll_cart_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_cart_all.performClick();
            }
        });
        cb_cart_all = (CheckBox) ll_cart_info_pb.findViewById(R.id.cb_cart_all);
        cb_cart_total = (CheckBox) ll_cart_info_pb.findViewById(R.id.cb_cart_total);
        // Not user-clickable; checkAll alone sets it, to show whether any row is checked.
        cb_cart_total.setClickable(false);
        ll_cart_info_item = (LinearLayout) ll_cart_info_pb.findViewById(R.id.ll_cart_info_item);

        tv_cart_buy = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_buy);
        tv_cart_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // countBuy(false) keeps the current coupon. It returns null when there are no rows
                // and an empty map when no row is checked, and in both cases checkout does
                // nothing.
                final LinkedHashMap<Work, Integer> items = countBuy(false);
                if (items != null && items.size() > 0) {
                    ScApplication.getInstance().setBuyItems(items);
                    ScApplication.getInstance().setPb_isTrans(isTrans);

                    if (ll_cart_discount_wrapper.getTag() != null) {
                        DiscountItem di = (DiscountItem) ll_cart_discount_wrapper.getTag();
                        // The coupon price is integer-divided by 100, so "1050" becomes 10, and is
                        // stored as a string beside the coupon id.
                        int price = Integer.parseInt(di.getPrice());
                        price = price / 100;
                        ScApplication.getInstance().setPb_discountId(di.getPid());
                        ScApplication.getInstance().setPb_discountPrice(price + "");
                    } else {
                        // Empty strings make sure a coupon from an earlier checkout is not carried
                        // into this order.
                        ScApplication.getInstance().setPb_discountId("");
                        ScApplication.getInstance().setPb_discountPrice("");
                    }

                    // This progress dialog is dismissed in both the success and the error
                    // callback.
                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "正在校验...");
                    ru.getAddressList(TAG, null, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ScApplication.getInstance().dismissDialog();
                            LogUtils.e("response = " + response);
                            JSONObject jo = JSON.parseObject(response);
                            // Status is compared as the string "200"; any other status shows a
                            // toast and opens no screen.
                            if (jo.getString("status").equals("200")) {
                                List<AddressItem> list = JSON.parseArray(jo.getString("list"), AddressItem.class);
                                // With no saved addresses the AddressInfo screen opens with type
                                // "null"; otherwise the Address list opens.
                                if (list == null || list.size() == 0) {
                                    Intent intent = new Intent(getContext(), AddressInfo.class);
                                    intent.putExtra("type", "null");
                                    startActivity(intent);
                                } else {
                                    startActivity(new Intent(getContext(), Address.class));
                                }
                            } else {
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

        //总价
        tv_cart_price_value = (TextView) ll_cart_info_pb.findViewById(R.id.tv_cart_price_value);
        // Setting each row's checkbox fires that row's own listener, which runs checkAll and
        // countBuy(true) once per row. The closing countBuy(true) still refreshes the labels when
        // there are no rows.
        cb_cart_all.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean check = false;
                if (isChecked) {
                    check = true;
                }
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
     * Acts as a toggle: a second call while the popup is showing only dismisses it.
     */
    private void showPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            LogUtils.e("showPopup");
            // Called with false so the chosen coupon survives. It reports whether any row is
            // checked and refreshes total_price, which the condition checks below read.
            LinkedHashMap<Work, Integer> buy_items = countBuy(false);

            // Nothing opens when no row is checked or no coupons have been set.
            if (buy_items == null || buy_items.size() == 0 || items == null || items.size() == 0) {
                return;
            }

            ScrollView popup = (ScrollView) View.inflate(getContext(), R.layout.popup_cart, null);
            LinearLayout ll_popup_cart_main = (LinearLayout) popup.findViewById(R.id.ll_popup_cart_main);


            for (final DiscountItem di : this.items) {
                String etime = "";
                String stime = "";
                Date sdate = null;
                Date edate = null;
                Date date = null;
                // Start and end are parsed with a date-time pattern and reformatted to date only.
                // On any exception the stack trace is printed and the variables keep whatever was
                // assigned before the failure.
                try {
                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdate = simpleDateFormat1.parse(di.getStime());
                    edate = simpleDateFormat1.parse(di.getEtime());
                    date = new Date(Long.parseLong(time));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    stime = simpleDateFormat.format(sdate);
                    etime = simpleDateFormat.format(edate);
                    String thisTime = simpleDateFormat.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A coupon is listed only when its state is not "12" and the current time is not
                // after its end time; a time equal to the end still counts.
                if ((!di.getState().equals("12")) && (date.getTime() <= edate.getTime())) {
                    // A coupon flagged as checked is hidden unless it is the one on the wrapper
                    // tag, so only the applied coupon and unflagged ones appear.
                    if (!di.isChecked() || (ll_cart_discount_wrapper.getTag() != null && ((DiscountItem) ll_cart_discount_wrapper.getTag()).getPid().equals(di.getPid()))) {
                        LinearLayout popup_cart_item = (LinearLayout) View.inflate(getContext(), R.layout.popup_cart_item, null);
                        popup_cart_item.setTag(di);
                        // setClickable(false) further down only takes effect because it runs after
                        // this call, since setOnClickListener makes the view clickable.
                        popup_cart_item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DiscountItem di = (DiscountItem) v.getTag();

                                // Tapping the applied coupon removes it: its flag, the
                                // ScApplication fields, the wrapper tag and the label are all
                                // reset.
                                if (di.isChecked()) {
                                    for (DiscountItem di1 : CartPhotoBook.this.items) {
                                        if (di1.getPid().equals(di.getPid())) {
                                            di1.setChecked(false);
                                            break;
                                        }
                                    }

                                    ScApplication.getInstance().setPb_discountId("");
                                    ScApplication.getInstance().setPb_discountPrice("");

                                    ll_cart_discount_wrapper.setTag(null);
                                    ll_cart_discount_wrapper.setBackgroundResource(R.drawable.btn_cart_discount_normal_selector);
                                    tv_cart_discount_num.setTextColor(getResources().getColor(R.color.gray_text));
                                    tv_cart_discount_num.setText("选择优惠券");
                                } else {
                                    // First clears the coupon whose id is stored on ScApplication,
                                    // then flags the tapped one. Through this path at most one
                                    // coupon in items stays flagged.
                                    String id = ScApplication.getInstance().getPb_discountId();
                                    if (!TextUtils.isEmpty(id)) {
                                        for (DiscountItem di1 : CartPhotoBook.this.items) {
                                            if (di1.getPid().equals(id)) {
                                                di1.setChecked(false);
                                                break;
                                            }
                                        }
                                        ScApplication.getInstance().setPb_discountId("");
                                        ScApplication.getInstance().setPb_discountPrice("");
                                    }

                                    for (DiscountItem di1 : CartPhotoBook.this.items) {
                                        if (di1.getPid().equals(di.getPid())) {
                                            di1.setChecked(true);
                                            break;
                                        }
                                    }
                                    // Same division as at checkout, so a price of "500" shows as 5
                                    // in the label and is stored as "5".
                                    int price = Integer.parseInt(di.getPrice());
                                    price = price / 100;
                                    ScApplication.getInstance().setPb_discountId(di.getPid());
                                    ScApplication.getInstance().setPb_discountPrice(price + "");

                                    ll_cart_discount_wrapper.setTag(di);

                                    ll_cart_discount_wrapper.setBackgroundResource(R.drawable.btn_cart_discount_selector);
                                    tv_cart_discount_num.setTextColor(getResources().getColor(R.color.white));
                                    tv_cart_discount_num.setText("抵值" + price + "元");
                                }
                                // Called with false so the new coupon is subtracted from the shown
                                // price instead of being reset.
                                countBuy(false);
                                popupWindow.dismiss();
                                popupWindow = null;
                            }
                        });
                        LinearLayout ll_cart_dis = (LinearLayout) popup_cart_item.findViewById(R.id.ll_cart_dis);

                        ImageView iv_cart_dis_icon = (ImageView) popup_cart_item.findViewById(R.id.iv_cart_dis_icon);
                        TextView tv_cart_dis_name = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_name);
                        TextView tv_cart_dis_price = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_price);
                        TextView tv_cart_dis_time = (TextView) popup_cart_item.findViewById(R.id.tv_cart_dis_time);

                        // Value shown in whole units after integer division by 100.
                        int price = Integer.parseInt(di.getPrice()) / 100;
                        tv_cart_dis_price.setText(price + "元");
                        tv_cart_dis_time.setText("(有效期至 " + etime + ")");

                        // The condition is also divided by 100 and compared with total_price,
                        // which includes the surcharge. For example a condition of "10000" against
                        // a total of 80 gives 100 > 80, so the row is greyed and cannot be tapped.
                        int condition = Integer.parseInt(di.getCondition()) / 100;
                        if (total_price < condition) {
                            popup_cart_item.setClickable(false);
                            ll_cart_dis.setBackgroundColor(0);
                            iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon2);
                            tv_cart_dis_name.setTextColor(Color.parseColor("#D4D2D2"));
                            tv_cart_dis_price.setTextColor(Color.parseColor("#D4D2D2"));
                            tv_cart_dis_time.setTextColor(Color.parseColor("#D4D2D2"));
                        } else {
                            // For a usable coupon, the applied one gets an orange background with
                            // white text and the rest get orange text on no background.
                            popup_cart_item.setClickable(true);
                            if (di.isChecked()) {
                                ll_cart_dis.setBackgroundResource(R.color.orange);
                                iv_cart_dis_icon.setBackgroundResource(R.drawable.cart_popup_icon3);
                                tv_cart_dis_name.setTextColor(Color.WHITE);
                                tv_cart_dis_price.setTextColor(Color.WHITE);
                                tv_cart_dis_time.setTextColor(Color.WHITE);
                            } else {
                                ll_cart_dis.setBackgroundColor(0);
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
            // A container holding exactly one child leads to an information dialog instead of the
            // popup.
            if (ll_popup_cart_main.getChildCount() == 1) {
                ScApplication.getInstance().showDialogNoButton(getActivity(), "您没有优惠券可以使用哦", true);
            } else {
                // Full width and 110dp tall, converted to pixels. It is focusable and
                // outside-touchable, and PopupWindow needs a background drawable on older Android
                // versions before outside touches or back will dismiss it.
                popupWindow = new PopupWindow(popup, LinearLayout.LayoutParams.MATCH_PARENT, UIUtil.getInstance(getContext()).convertDIP2PX(110));
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.showAsDropDown(v_cart_line, 0, 0);
            }
        }
    }

    /**
     * Keeps references to the caller's list and timestamp. Later flag changes from the popup
     * therefore modify the caller's DiscountItem objects. Call this before showPopup or any reset
     * while a discount id is stored, since both read items.
     */
    public void setDiscount(List<DiscountItem> items, String time) {
        this.items = items;
        this.time = time;
    }

    /**
     * The row is appended at once, so row order follows call order and not response order. Until
     * its work loads, the row tag is null and the add and remove buttons return early.
     */
    public void addItem(final CartItem ci, String num, String page) {
        LogUtils.e("addItem");
        final RelativeLayout rl_cart_item = (RelativeLayout) View.inflate(getContext(), R.layout.rl_cart_item, null);
        CheckBox cb_cart = (CheckBox) rl_cart_item.findViewById(R.id.cb_cart);
        final SimpleDraweeView dv_cart_cover = (SimpleDraweeView) rl_cart_item.findViewById(R.id.dv_cart_cover);
        final TextView tv_cart_price = (TextView) rl_cart_item.findViewById(R.id.tv_cart_price);
        final TextView tv_cart_name = (TextView) rl_cart_item.findViewById(R.id.tv_cart_name);
        ImageView iv_cart_add = (ImageView) rl_cart_item.findViewById(R.id.iv_cart_add);
        final TextView iv_cart_num = (TextView) rl_cart_item.findViewById(R.id.iv_cart_num);
        ImageView iv_cart_del = (ImageView) rl_cart_item.findViewById(R.id.iv_cart_del);
        final TextView tv_cart_time = (TextView) rl_cart_item.findViewById(R.id.tv_cart_time);
        iv_cart_num.setText(num);
        // The quantity is kept as text; countBuy and the button handlers always re-read it with
        // Integer.parseInt.
        iv_cart_num.setTag(num);
        ll_cart_info_item.addView(rl_cart_item);

        ru.loadJson(TAG, ci.getPid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The loaded work gets state 6, the cart item's foldid, and the pid stored as its
                // json. Later cart-change requests read that pid back through getJson.
                Work work = JSON.parseObject(response, Work.class);
                work.setState(6);
                work.setFoldid(ci.getFoldid());
                work.setJson(ci.getPid());
                rl_cart_item.setTag(work);

                // Tapping a loaded row opens the photo-book preview with this work and the isCart
                // flag set.
                rl_cart_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Work work = (Work) v.getTag();
                        Intent intent = new Intent(getContext(), PhotoBookPreview.class);
                        intent.putExtra("work", work);
                        intent.putExtra("isCart", true);
                        startActivity(intent);
                    }
                });

                // The cover URI is a fixed base address with the cart item's cover path appended.
                Uri uri = Uri.parse("http://assets.cdn.example/" + ci.getCoverurl());
                dv_cart_cover.setImageURI(uri);
                // The row shows the price for a single copy; totals with quantity are computed in
                // countBuy.
                tv_cart_price.setText("¥" + UIUtil.formatPrice(ScApplication.getPrice(work, 1)));
                tv_cart_name.setText(ci.getTitle());
                // The work time is a millisecond string shown as a date; an empty time leaves the
                // label blank.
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

        // The row is found two parent levels above the button, and its tag holds the loaded work.
        iv_cart_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Work work = (Work) ((RelativeLayout) v.getParent().getParent()).getTag();
                if (work == null) return;

                ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "请求中...");
                List<CartItem> carts = new ArrayList<>();
                HashMap<String, String> params = new HashMap<>();

                // A one-element change list adds one copy. The page is the thumbnail count, less
                // one when namemodel is non-empty, so 22 thumbs with a name model send "21".
                CartItem ci = new CartItem();
                ci.setPid(work.getJson());
                ci.setNum("1");
                ci.setFoldid(work.getBinding());
                int size = work.getThumbs().size();
                if (!TextUtils.isEmpty(work.getNamemodel())) {
                    size = size - 1;
                }
                ci.setPage(String.valueOf(size));
                carts.add(ci);
                // The list is sent as a JSON array string under the "cart" parameter.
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
                            // The shown quantity goes up only after a "200" status. countBuy(true)
                            // then also drops any chosen coupon.
                            int num = Integer.parseInt(iv_cart_num.getText().toString());
                            num++;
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
        });

        iv_cart_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The quantity is decremented first only to decide the branch: a shown 1 becomes 0
                // and asks to delete the row, while anything higher sends a single removal.
                int num = Integer.parseInt(iv_cart_num.getText().toString());
                final Work work = (Work) ((RelativeLayout) v.getParent().getParent()).getTag();
                if (work == null) return;
                num--;

                if (num == 0) {
                    // The first listener performs the deletion and the second only closes the
                    // dialog.
                    ScDialog dialog = ScApplication.getInstance().showDialogTwoButton((FragmentActivity) getContext(), "确认要删除吗？", 2, new ScDialog.OnTriggerlistener() {
                        @Override
                        public void onTrigger() {
                            ScApplication.getInstance().dismissDialog();
                            ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "正在删除...");
                            List<CartItem> carts = new ArrayList<>();
                            HashMap<String, String> params = new HashMap<>();

                            CartItem ci = new CartItem();
                            ci.setPid(work.getJson());
                            // The current shown quantity is sent negated, removing the whole entry.
                            ci.setNum("-" + iv_cart_num.getText().toString());
                            ci.setFoldid(work.getBinding());
                            int size = work.getThumbs().size();
                            if (!TextUtils.isEmpty(work.getNamemodel())) {
                                size = size - 1;
                            }
                            ci.setPage(String.valueOf(size));
                            carts.add(ci);
                            String json = JSON.toJSONString(carts);
                            LogUtils.e("json = " + json);
                            params.put("cart", json);

                            // On success the row two levels above the button is removed and the
                            // totals are recomputed.
                            ru.cartChange(TAG, params, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    ScApplication.getInstance().dismissDialog();
                                    LogUtils.e("删除订单response = " + response);

                                    JSONObject jo = JSON.parseObject(response);
                                    if (jo.getString("status").equals("200")) {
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

                    // Removes one copy with num "-1", using the same page rule as adding.
                    ScApplication.getInstance().showDialogNoButton((FragmentActivity) getContext(), "请求中...");
                    List<CartItem> carts = new ArrayList<>();
                    HashMap<String, String> params = new HashMap<>();

                    CartItem ci = new CartItem();
                    ci.setPid(work.getJson());
                    ci.setNum("-1");
                    ci.setFoldid(work.getBinding());
                    int size = work.getThumbs().size();
                    if (!TextUtils.isEmpty(work.getNamemodel())) {
                        size = size - 1;
                    }
                    ci.setPage(String.valueOf(size));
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
                                // The text is re-read at response time and decremented, so the
                                // display follows the server-confirmed change.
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

        // Each row's checkbox syncs the header boxes through checkAll, and checkAll also
        // recomputes the totals.
        cb_cart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkAll();
            }
        });
    }

    /**
     * Returns null when there are no rows; otherwise returns a map in row order from work to
     * quantity for the checked rows, which may be empty. isReset true also drops the chosen
     * coupon.
     */
    public LinkedHashMap<Work, Integer> countBuy(boolean isReset) {
        int total = 0;
        // Reset before anything else, so showPopup reads a total for the current selection.
        total_price = 0;
        LinkedHashMap<Work, Integer> buy_items_pb = new LinkedHashMap<>();
        // With no rows the checkout count and price are relabelled to zero.
        if (ll_cart_info_item.getChildCount() == 0) {
            buy_items_pb = null;
            tv_cart_buy.setText("结 算(0)");
            tv_cart_price_value.setText("¥" + UIUtil.formatPrice(total_price));
        } else {
            for (int i = 0; i < ll_cart_info_item.getChildCount(); i++) {
                RelativeLayout rl_cart_item = (RelativeLayout) ll_cart_info_item.getChildAt(i);
                CheckBox cb_cart = (CheckBox) rl_cart_item.findViewById(R.id.cb_cart);
                // Two checked rows with quantities 2 and 1 give total 3, and a price of
                // getPrice(first, 2) plus getPrice(second, 1).
                if (cb_cart.isChecked()) {
                    Work work = (Work) rl_cart_item.getTag();
                    TextView iv_cart_num = (TextView) rl_cart_item.findViewById(R.id.iv_cart_num);
                    int num = Integer.parseInt(iv_cart_num.getText().toString());
                    buy_items_pb.put(work, num);
                    total += num;
                    total_price += (ScApplication.getPrice(work, num));
                }
            }

            // When the switch status is false, a flat 15 is added and isTrans is false, so 60
            // becomes 75.
            if (!sb_cart_buy.getStatus()) {
                total_price += 15;
                isTrans = false;
            } else {
                isTrans = true;
            }

            // A reset clears the applied coupon's flag, the ScApplication fields, the wrapper tag
            // and the label, so a coupon chosen for the old total must be picked again.
            if (isReset) {
                String id = ScApplication.getInstance().getPb_discountId();
                if (!TextUtils.isEmpty(id)) {
                    // items is read here whenever a discount id is stored, so setDiscount must
                    // have run first.
                    for (DiscountItem di : items) {
                        if (di.getPid().equals(id)) {
                            di.setChecked(false);
                            break;
                        }
                    }
                    ScApplication.getInstance().setPb_discountId("");
                    ScApplication.getInstance().setPb_discountPrice("");
                }
                ll_cart_discount_wrapper.setTag(null);
                ll_cart_discount_wrapper.setBackgroundResource(R.drawable.btn_cart_discount_normal_selector);
                tv_cart_discount_num.setTextColor(getResources().getColor(R.color.gray_text));
                tv_cart_discount_num.setText("选择优惠券");
            }

            // The shown price is the total minus the coupon value after division by 100, floored
            // at zero, while total_price itself is left unchanged. For example 75 with "1000"
            // shows 65, and with "10000" shows 0.
            float showPrice = total_price;
            if (ll_cart_discount_wrapper.getTag() != null) {
                DiscountItem now_di = (DiscountItem) ll_cart_discount_wrapper.getTag();
                int price = Integer.parseInt(now_di.getPrice());
                showPrice = total_price - (price / 100);
                if (showPrice <= 0) showPrice = 0;
            }
            // The button count is the sum of quantities, not the number of rows.
            tv_cart_buy.setText("结 算(" + total + ")");
            tv_cart_price_value.setText("¥" + UIUtil.formatPrice(showPrice));
        }
        return buy_items_pb;
    }

    public void checkDefault() {
        // performClick toggles, so this checks every row only while the select-all box is
        // unchecked.
        cb_cart_all.performClick();
    }

    /**
     * With no checked rows both header boxes are cleared; with all rows checked both are set. With
     * only some checked, just cb_cart_total is set and select-all is left as it was, then the
     * totals are recomputed with a reset.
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
        countBuy(true);
    }

    public void clean() {
        // Only the rows and the button label are reset. The price label, coupon and total_price
        // stay as they were until the next countBuy.
        ll_cart_info_item.removeAllViews();

        tv_cart_buy.setText("结 算(0)");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending requests that were made with this fragment's TAG.
        RequestUtil.cancel(TAG);
    }

}
