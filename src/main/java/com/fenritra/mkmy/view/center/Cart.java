/*
 * Shows the shopping cart as one hidden CartItemDetail section per product type, each keyed by its
 * type in details. Loading runs in a fixed order: shared discount state is reset, the sections are
 * built, then the discount list is fetched and handed to every section, and only after that is the
 * cart list fetched. Each cart item is either passed to its section, which is then shown, or
 * counted at once through handler message 1. Once the count reaches the number of items, message 2
 * removes the Load fragment and finalises every section. Sections call hidePart and the public
 * handler back, and leaving always returns to Main.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.DiscountItem;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.center.cart.CartItemDetail;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cart extends FragmentActivity implements View.OnClickListener {
	LinearLayout ll_titlebar_left;
	LinearLayout ll_cart_info_wrapper;
	LinearLayout ll_no_data;
	RequestUtil ru;
	Load load;
	private String type;
	
	/**
	 * The number of cart items reported as loaded so far; handler message 1 compares it with
	 * carts.size().
	 */
	int count = 0;
	List<CartItem> carts = null;
	String TAG = Cart.class.getSimpleName();
	/**
	 * A LinkedHashMap keeps the order types were inserted in initView, so the requested type is
	 * visited first.
	 */
	Map<String, CartItemDetail> details = new LinkedHashMap<String, CartItemDetail>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		PushAgent.getInstance(Cart.this).onAppStart();
		type = getIntent().getStringExtra("type");
		ru = new RequestUtil();
		// Clears the discount selections held in ScApplication before any section loads.
		ScApplication.getInstance().setPb_discountId("");
		ScApplication.getInstance().setPb_discountPrice("");
		ScApplication.getInstance().setPb_isTrans(true);
		ScApplication.getInstance().setDc_discountId("");
		ScApplication.getInstance().setDc_discountPrice("");
		ScApplication.getInstance().setDc_isTrans(true);
		ScApplication.getInstance().getDisIds().clear();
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
	private void showFailed() {
		load.showFailed(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				load.showLoading();
				initData();
			}
		});
	}
	/**
	 * The two requests are chained, so the cart is only requested after discounts succeed. Any
	 * failure at either stage shows the failed view, whose retry calls initData again.
	 */
	private void initData() {
		ru.getDiscountList(TAG, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogUtils.e("response = " + response);
				final JSONObject jo = JSON.parseObject(response);
				if (jo.getString("status").equals("200")) {
					final List<DiscountItem> items = JSON.parseArray(jo.getString("list"), DiscountItem.class);
					for (Map.Entry<String, CartItemDetail> entry : details.entrySet()) {
						// Appending "000" multiplies the time value by 1000 as text; for example,
						// "1700" becomes "1700000".
						entry.getValue().setDiscount(items, jo.getString("time") + "000");
					}
					ru.getCartList(TAG, null, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							LogUtils.e("获取购物车response = " + response);
							try {
								// A parse failure shows the failed view and leaves count
								// unchanged.
								carts = JSON.parseArray(response, CartItem.class);
							} catch (Exception e) {
								e.printStackTrace();
								LogUtils.e("获取购物车错误！");
								showFailed();
								return;
							}
							// An empty or null list shows the no-data view and sends message 2
							// straight away, removing the loader without counting.
							if (carts == null || carts.size() == 0) {
								ll_no_data.setVisibility(View.VISIBLE);
								handler.sendEmptyMessage(2);
								return;
							}
							for (CartItem ci : carts) {
								LogUtils.e("title = " + ci.getTitle());
								// Phonecase items are skipped even though a phonecase section
								// exists; they count as loaded, so the loader still goes.
								if ("phonecase".equals(ci.getType())) {
									handler.sendEmptyMessage(1);
									continue;
								}
								// Items whose type has no section are ignored and count as loaded.
								CartItemDetail detail = details.get(ci.getType());
								if (detail != null) {
									// A section is shown the first time an item of its type
									// arrives.
									if (detail.isHidden()) {
										FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
										transaction.show(detail);
										transaction.commitAllowingStateLoss();
									}
									// Items handed to a section send no message 1 from here.
									detail.addItem(ci, ci.getNum(), ci.getPage());
								} else {
									handler.sendEmptyMessage(1);
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							LogUtils.e("获取购物车失败！");
							showFailed();
						}
					});
				} else {
					LogUtils.e("获取优惠券错误！");
					showFailed();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtils.e("获取优惠券失败！");
				showFailed();
			}
		});
	}
	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_cart_info_wrapper = (LinearLayout) findViewById(R.id.ll_cart_info_wrapper);
		ll_no_data = (LinearLayout) findViewById(R.id.ll_no_data);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		details.clear();
		List<String> types = new ArrayList<String>();
		types.add("phonecase");
		types.add("lomocard");
		types.add("lightalbum");
		types.add("magnetphotoframe");
		types.add("photoframe");
		types.add("magazine");
		types.add("photobook");
		types.add("mug");
		types.add("deskcalendar");
		types.add("photoprint");
		// If the requested type is not one of the ten, remove() does nothing and it is still added
		// at the front, creating an eleventh section.
		if (!TextUtils.isEmpty(type)) {
			types.remove(type);
			types.add(0, type);
		}
		for (String type : types) {
			// After the activity is recreated, the fragment manager can hold old fragments under
			// these tags. They are removed so that each tag matches only the new fragment stored
			// in details.
			Fragment restored = fm.findFragmentByTag(type);
			if (restored != null) {
				transaction.remove(restored);
			}
			CartItemDetail detail = new CartItemDetail();
			details.put(type, detail);
			transaction.add(R.id.ll_cart_info_wrapper, detail, type);
			transaction.addToBackStack(type);
			// Every section starts hidden and is only shown when a cart item of its type arrives.
			transaction.hide(detail);
		}
		transaction.commitAllowingStateLoss();
	}
	public void hidePart(String type) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(details.get(type));
		transaction.commitAllowingStateLoss();
		for (Map.Entry<String, CartItemDetail> entry : details.entrySet()) {
			// The given type is skipped by key because the hide is committed asynchronously, so
			// isHidden() may still be false for it. If any other section is visible, the no-data
			// view stays hidden.
			if (!type.equals(entry.getKey()) && !entry.getValue().isHidden()) {
				return;
			}
		}
		ll_no_data.setVisibility(View.VISIBLE);
	}
	public Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 hides and cleans every section, resets carts and count, and shows the
			// failed view so the whole load can be retried.
			case 0:
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				for (Map.Entry<String, CartItemDetail> entry : details.entrySet()) {
					transaction.hide(entry.getValue());
					entry.getValue().clean();
				}
				transaction.commitAllowingStateLoss();
				carts = null;
				count = 0;
				showFailed();
				break;
			case 1:
				count ++;
				// The loader stays until every item has been counted; for example, with 3 items,
				// the third message 1 sends message 2.
				if (count == carts.size()) {
					handler.sendEmptyMessage(2);
				}
				break;
			case 2:
				// Each section gets its own type as CART_TAG before checkDefault runs.
				removeLoad();
				for (Map.Entry<String, CartItemDetail> entry : details.entrySet()) {
					entry.getValue().setCART_TAG(entry.getKey());
					entry.getValue().checkDefault();
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		default:
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	public void doFinish() {
		// CLEAR_TOP with SINGLE_TOP brings an existing Main to the front and removes activities
		// above it, instead of stacking a new Main.
		finish();
		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestUtil.cancel(TAG);
	}
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
}
