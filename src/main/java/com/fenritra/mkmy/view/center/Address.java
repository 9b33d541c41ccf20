/*
 * Lets the user pick a shipping address and then turns the app-wide cart into an order. initData
 * fetches the address list, draws one selectable row per address and auto-selects the first. The
 * selection is kept in now_ai. Rows can be edited, or new addresses added, through AddressInfo,
 * and any return from it reloads the list under a fresh Load overlay. The continue button sends
 * the order built from ScApplication's buy items and the chosen address. After a 200 response it
 * computes the payable total and opens Pay, passing the share extras through unchanged.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.AddressItem;
import com.fenritra.mkmy.model.BuyItem;
import com.fenritra.mkmy.model.BuyItemDetail;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Address extends FragmentActivity implements View.OnClickListener {
    String TAG = "Address";
    RequestUtil ru;

    LinearLayout ll_titlebar_left;
    LinearLayout ll_address_add;
    LinearLayout ll_address_list;
    LinearLayout ll_no_data;
    TextView tv_address_goon;
    /**
     * The button's original background, kept so it can be restored after an empty list has grayed
     * it.
     */
    private Drawable goonBackground;
    /**
     * shareType and shareId are read from the intent only to be forwarded to Pay.
     */
    String shareType;
    String shareId;
    Load load;

    /**
     * The address chosen for the order. It is set only by a row click, including the automatic
     * click on the first row after each load. While it is null, the continue button refuses to
     * order.
     */
    AddressItem now_ai = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address);
        PushAgent mPushAgent = PushAgent.getInstance(Address.this);
        mPushAgent.onAppStart();

        shareId = getIntent().getStringExtra("shareId");
        shareType = getIntent().getStringExtra("shareType");
        LogUtils.e("address aaaaaa = " + shareType);

        ru = new RequestUtil();

        initView();
        initLoad();

        initData();
    }

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
    }

    private void removeLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
    }

    private void initData() {
        // Clears old rows first so that a reload after returning from AddressInfo does not
        // duplicate the list.
        ll_address_list.removeAllViews();
        ru.getAddressList(TAG, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.e("response = " + response);
                JSONObject jo = JSON.parseObject(response);
                // Any status other than "200" is handled like a network error: the overlay stays
                // and switches to its failure view.
                if (jo.getString("status").equals("200")) {
                    List<AddressItem> addressItems = JSON.parseArray(jo.getString("list"), AddressItem.class);
                    for (AddressItem ai : addressItems) {
                        final RelativeLayout rl_address_item = (RelativeLayout) View.inflate(Address.this, R.layout.rl_address_item, null);
                        // The row's tag carries its AddressItem, so the shared click listener can
                        // recover which address was chosen.
                        rl_address_item.setTag(ai);
                        rl_address_item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Every row is first reset to the unselected look, and only the
                                // tapped row is then highlighted and stored in now_ai. This keeps
                                // exactly one row highlighted. Example: with three rows, tapping
                                // the second leaves rows one and three white with gray text, and
                                // row two gets the dark background with white text.
                                for (int i = 0; i < ll_address_list.getChildCount(); i++) {
                                    RelativeLayout rl_address_item = (RelativeLayout) ll_address_list.getChildAt(i);
                                    TextView tv_address_name = (TextView) rl_address_item.findViewById(R.id.tv_address_name);
                                    TextView tv_address_phone = (TextView) rl_address_item.findViewById(R.id.tv_address_phone);
                                    TextView tv_address_info = (TextView) rl_address_item.findViewById(R.id.tv_address_info);
                                    ImageView iv_address_arrow = (ImageView)rl_address_item.findViewById(R.id.iv_address_arrow);

                                    rl_address_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    tv_address_name.setTextColor(Color.parseColor("#707070"));
                                    tv_address_phone.setTextColor(Color.parseColor("#707070"));
                                    tv_address_info.setTextColor(Color.parseColor("#707070"));
                                    iv_address_arrow.setBackgroundResource(R.drawable.arrow_right_gray);
                                    if (v == rl_address_item) {
                                        now_ai = (AddressItem) v.getTag();
                                        rl_address_item.setBackgroundColor(Color.parseColor("#66728C"));
                                        tv_address_name.setTextColor(Color.parseColor("#FFFFFF"));
                                        tv_address_phone.setTextColor(Color.parseColor("#FFFFFF"));
                                        tv_address_info.setTextColor(Color.parseColor("#FFFFFF"));
                                        iv_address_arrow.setBackgroundResource(R.drawable.arrow_right_white);
                                    }
                                }
                            }
                        });

                        LinearLayout ll_address_arrow = (LinearLayout) rl_address_item.findViewById(R.id.ll_address_arrow);
                        // The arrow area carries the item too, so tapping it edits that address
                        // without changing the selection.
                        ll_address_arrow.setTag(ai);
                        ll_address_arrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AddressItem _ai = (AddressItem) v.getTag();
                                Intent intent = new Intent(Address.this, AddressInfo.class);
                                intent.putExtra("type", "edit");
                                intent.putExtra("addressItem", _ai);
                                // Request code 0, which onActivityResult does not check: any
                                // return reloads the list.
                                startActivityForResult(intent, 0);
                            }
                        });

                        TextView tv_address_name = (TextView) rl_address_item.findViewById(R.id.tv_address_name);
                        TextView tv_address_phone = (TextView) rl_address_item.findViewById(R.id.tv_address_phone);
                        TextView tv_address_info = (TextView) rl_address_item.findViewById(R.id.tv_address_info);
                        tv_address_name.setText(ai.getName());
                        tv_address_phone.setText(ai.getPhone());
                        // City and detail are joined with no separator.
                        tv_address_info.setText(ai.getCity() + ai.getDetail());

                        ll_address_list.addView(rl_address_item);
                    }

                    // A non-empty list restores the saved button background, hides the empty view,
                    // and calls performClick on the first row. That runs the row listener and sets
                    // now_ai to the first address.
                    if(ll_address_list.getChildCount() > 0){
                        tv_address_goon.setBackgroundDrawable(goonBackground);
                        ll_no_data.setVisibility(View.GONE);
                        ll_address_list.getChildAt(0).performClick();
                    }else{
                        // An empty list grays the continue button and shows the no-data view.
                        tv_address_goon.setBackgroundResource(R.color.gray);
                        ll_no_data.setVisibility(View.VISIBLE);
                    }

                    // The overlay is removed only on a successful load. Both failure paths keep it
                    // and offer a retry that reruns initData.
                    removeLoad();
                } else {
                    load.showFailed(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            load.showLoading();
                            initData();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                load.showFailed(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load.showLoading();
                        initData();
                    }
                });
            }
        });
    }

    private void initView() {
        ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
        ll_titlebar_left.setOnClickListener(this);

        ll_address_add = (LinearLayout) findViewById(R.id.ll_address_add);
        ll_address_add.setOnClickListener(this);

        ll_address_list = (LinearLayout) findViewById(R.id.ll_address_list);
        ll_no_data = (LinearLayout)findViewById(R.id.ll_no_data);

        tv_address_goon = (TextView) findViewById(R.id.tv_address_goon);
        goonBackground = tv_address_goon.getBackground();
        tv_address_goon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_titlebar_left:
                finish();
                break;
            case R.id.ll_address_add:
                Intent intent = new Intent(this, AddressInfo.class);
                intent.putExtra("type", "add");
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_address_goon:
                if (now_ai == null) {
                    ScApplication.getInstance().showToast("请选择收货地址");
                    break;
                }

                // Builds the order from now_ai's pid and one detail per cart entry. Each detail
                // takes the work's JSON as cid, its foldid, and the quantity as the string m. The
                // LinkedHashMap keeps the details in the order the items were added.
                BuyItem bi = new BuyItem();
                bi.setAddrid(now_ai.getPid());
                List<BuyItemDetail> detail = new ArrayList<BuyItemDetail>();
                LinkedHashMap<Work, Integer> buyitem = ScApplication.getInstance().getBuyItems();
                Set<Map.Entry<Work, Integer>> set = buyitem.entrySet();
                Iterator<Map.Entry<Work, Integer>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<Work, Integer> entry = it.next();

                    BuyItemDetail bid = new BuyItemDetail();
                    bid.setCid(entry.getKey().getJson());
                    bid.setFoldid(entry.getKey().getFoldid());
                    bid.setM(String.valueOf(entry.getValue()));

                    detail.add(bid);

                    String type = entry.getKey().getType();
                }

                bi.setDetail(detail);
                // The shipping field is "0" when the flag is set and "15" otherwise. The response
                // handler uses the same flag to add 15 to the displayed total.
                if (ScApplication.getInstance().isPb_isTrans()) {
                    bi.setTrans("0");
                } else {
                    bi.setTrans("15");
                }
                bi.setDiscountid(ScApplication.getInstance().getPb_discountId());

                String json = JSON.toJSONString(bi);
                LogUtils.e("json = " + json);

                // The progress dialog is dismissed in both the success and the error callback.
                ScApplication.getInstance().showDialogNoButton(Address.this, "正在生成订单...");

                HashMap<String, String> params = new HashMap<String, String>();
                // The whole order goes to the server as one JSON string under the "order"
                // parameter.
                params.put("order", json);
                ru.createOrder(TAG, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ScApplication.getInstance().dismissDialog();
                        LogUtils.e("response = " + response);
                        JSONObject jo = JSON.parseObject(response);
                        if (jo.getString("status").equals("200")) {
                            // The total is recomputed on the client from the cart as it stands
                            // when the response arrives. It sums getPrice for each work and
                            // quantity, adds 15 when shipping is charged, then subtracts the
                            // discount, floored at 0. Example: items priced 30 and 20 with
                            // shipping charged give 65; a discount of 10 gives 55, and a discount
                            // of 70 gives -5, which becomes 0.
                            float total_price = 0;
                            Set<Map.Entry<Work, Integer>> set = ScApplication.getInstance().getBuyItems().entrySet();
                            Iterator<Map.Entry<Work, Integer>> it = set.iterator();
                            while (it.hasNext()) {
                                Map.Entry<Work, Integer> entry = it.next();
                                total_price += ScApplication.getInstance().getPrice(entry.getKey(), entry.getValue());
                                String key_type = entry.getKey().getType();
                            }

                            String disPrice = ScApplication.getInstance().getPb_discountPrice();
                            boolean isTrans = ScApplication.getInstance().isPb_isTrans();
                            LogUtils.e("disPrice = " + disPrice);
                            if (!isTrans) {
                                total_price += 15;
                            }

                            LogUtils.e("total_price1 = " + total_price);


                            // An empty discount string means no discount. A non-empty one must
                            // parse as a float.
                            if (!TextUtils.isEmpty(disPrice)) {

                                float price = Float.parseFloat(disPrice);
                                total_price -= price;
                                if (total_price <= 0) {
                                    total_price = 0;
                                }
                            }

                            LogUtils.e("total_price2 = " + total_price);

                            Intent intent = new Intent(Address.this, Pay.class);
                            // pid is the identifier returned by the server for the new order, and
                            // Pay receives it with the formatted total.
                            intent.putExtra("pid", jo.getString("pid"));
                            intent.putExtra("price", UIUtil.formatPrice(total_price));
                            intent.putExtra("shareId",shareId);
                            intent.putExtra("shareType",shareType);
                            startActivity(intent);
                        } else {
                            ScApplication.getInstance().showToast("订单生成错误，请稍后重试");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ScApplication.getInstance().dismissDialog();
                        error.printStackTrace();
                        ScApplication.getInstance().showToast("订单生成失败，请稍后重试");
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored, so even a cancelled AddressInfo reloads the
        // list. A new Load replaces the overlay in fl_load first, giving initData an overlay to
        // remove or switch to the failure view.
        initLoad();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still queued under TAG. Both the address list and the order request
        // are sent with this tag.
        RequestUtil.cancel(TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause for the analytics library's screen timing.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
