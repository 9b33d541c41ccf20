/*
 * Shows the user's coupons split into a usable and an unusable list, and lets the user redeem a
 * code for a new coupon. onCreate wires the views, puts a Load fragment over the content and then
 * asks the server for the coupon list. The response handler sorts the coupons, inflates one row
 * per coupon into the two containers and removes the Load fragment, while a failure turns the
 * fragment into a retry prompt that calls initData again. A successful redemption empties both
 * containers, re-adds the Load fragment and runs the same fetch, and tv_change swaps which
 * container is on screen.
 */
package com.fenritra.mkmy.view.center;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.DiscountItem;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class Discount extends FragmentActivity implements OnClickListener{
	/**
	 * Usable rows go into ll_discount_usable and expired or used rows into ll_discount_unusable;
	 * only one of them is visible at a time, and tv_change switches between them.
	 */
	LinearLayout ll_titlebar_left, ll_discount_all, ll_discount_usable, ll_discount_unusable;
	RelativeLayout rl_discount_rule;
	EditText et_discount_value;
	TextView tv_discount_submit, tv_none, tv_change;
	ImageView iv_text_del;
	ScrollView sv_scroll;
	
	/**
	 * Both requests made here carry this tag, so onDestroy can cancel them by the same value.
	 */
	String TAG = "Discount";
	RequestUtil ru;
	/**
	 * Overlay fragment shown while loading; both the success and the failure callbacks call
	 * methods on it, so it must be set before they run.
	 */
	Load load;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount);
		PushAgent.getInstance(this).onAppStart();
		ru = new RequestUtil();
		// initView comes first because the response handler writes into the containers it looks
		// up, and initLoad comes before initData so load is set when a callback fires.
		initView();
		initLoad();
		initData();
	}
	
	/**
	 * Creates a fresh Load fragment in R.id.fl_load on each call, replacing any earlier one, and
	 * keeps it in load for removeLoad; commitAllowingStateLoss lets the commit go through even
	 * after the activity state was saved, as can happen when the call comes from a network
	 * callback.
	 */
	private void initLoad(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		load = new Load(0);
		transaction.replace(R.id.fl_load, load);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Removes only the fragment held in load, which is the one created by the latest initLoad.
	 */
	private void removeLoad(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Fetches the coupon list and adds rows to both containers; it only appends, so a caller that
	 * reloads must empty the containers first, as the redeem path does.
	 */
	private void initData(){
		RequestUtil ru = new RequestUtil();
		ru.getDiscountList(TAG, null, new Response.Listener<String>() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onResponse(String response) {
				// Closes the progress dialog that the redeem path opens before a reload.
				ScApplication.getInstance().dismissDialog();
				LogUtils.e("response = " + response);
				JSONObject jo = JSON.parseObject(response);
				String status = jo.getString("status");
				if (status.equals("200")) {
					// server time is given in seconds
					Date date = new Date(Long.parseLong(jo.getString("time") + "000"));
					List<DiscountItem> items = JSON.parseArray(jo.getString("list"), DiscountItem.class);
					List<DiscountItem> useableItmes = new ArrayList<DiscountItem>();
					List<DiscountItem> unuseableItmes = new ArrayList<DiscountItem>();
					List<DiscountItem> allItmes = new ArrayList<DiscountItem>();
					// The first pass orders coupons so usable ones come before unusable ones in
					// allItmes. State "11" is split by expiry, "12" always goes to the unusable
					// list, and any other state is left out of both lists and gets no row.
					for (DiscountItem di : items) {
						if (di.getState().equals("11")) {
							Date edate = null;
							try {
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								edate = simpleDateFormat.parse(di.getEtime());
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A coupon counts as expired only when the server time is strictly
							// later than its end time, so one ending exactly at the server time
							// stays usable.
							if (date.getTime()>edate.getTime()) {
								// 过期
								unuseableItmes.add(di);
							}else {
								useableItmes.add(di);
							}
						}else if (di.getState().equals("12")) {
							// 已使用
							unuseableItmes.add(di);
						}
						
					}
					allItmes.addAll(useableItmes);
					allItmes.addAll(unuseableItmes);
					// The second pass builds one row per coupon in allItmes order, so each
					// container keeps the server's list order among its own rows.
					for (DiscountItem di : allItmes) {
						RelativeLayout discount_item = (RelativeLayout) View.inflate(Discount.this, R.layout.discount_item, null);
						RelativeLayout rl_discount_main = (RelativeLayout) discount_item.findViewById(R.id.rl_discount_main);
						TextView tv_discount_name = (TextView) discount_item.findViewById(R.id.tv_discount_name);
						TextView tv_discount_type = (TextView) discount_item.findViewById(R.id.tv_discount_type);
						TextView tv_discount_status = (TextView) discount_item.findViewById(R.id.tv_discount_status);
						TextView tv_discount_num = (TextView) discount_item.findViewById(R.id.tv_discount_num);
						TextView tv_discount_info1 = (TextView) discount_item.findViewById(R.id.tv_discount_info1);
						TextView tv_discount_info2 = (TextView) discount_item.findViewById(R.id.tv_discount_info2);
						// Maps the type code to a display label; a coupon whose type matches none
						// of these gets no row, although it still counts toward allItmes below.
						String type = null;
						if ("photobook".equals(di.getType())){
							type = "照片书";
						}else if ("phonecase".equals(di.getType())){
							type = "手机壳";
						}else if ("magnetphotoframe".equals(di.getType())){
							type = "磁力相框";
						}else if ("photoframe".equals(di.getType())){
							type = "相框";
						}else if ("magazine".equals(di.getType())){
							type = "杂志";
						}else if ("deskcalendar".equals(di.getType())){
							type = "台历";
						}else if ("lomocard".equals(di.getType())){
							type = "LOMO卡";
						}else if ("lightalbum".equals(di.getType())){
							type = "轻相本";
						}else if ("all".equals(di.getType())){
							type = "全品类";
						}else if ("mug".equals(di.getType())){
							type = "马克杯";
						}else if ("photoprint".equals(di.getType())){
							type = "照片冲洗";
						}else {
							continue;
						}
						tv_discount_type.setText(type);
						// Prices and thresholds arrive as integer strings in hundredths and are
						// shown in whole units by integer division, e.g. "1550" gives 15 and num
						// "¥ 15".
						int price = Integer.parseInt(di.getPrice())/100;
						String num = "¥ " + String.valueOf(price);
	
						
						// Index 0 is the currency sign, scaled 2x; index 1 is the space, left at
						// normal size; index 2 to the end are the digits, scaled 4.8x.
						SpannableString msp = new SpannableString(num);
						msp.setSpan(new RelativeSizeSpan(2f), 0, 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						msp.setSpan(new RelativeSizeSpan(4.8f), 2, num.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_discount_num.setText(msp);
						// Same hundredths-to-whole conversion as the price, e.g. "9900" becomes 99
						// in the threshold text.
						int condition = Integer.parseInt(di.getCondition())
								/ 100;
						tv_discount_info1.setText("单笔订单满" + String.valueOf(condition) + "元可用");
						Date sdate = null;
						Date edate = null;
						// Both ends of the validity range are parsed, but only the end date,
						// reformatted to yyyy-MM-dd, is shown.
						try {
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							sdate = simpleDateFormat.parse(di.getStime());
							edate = simpleDateFormat.parse(di.getEtime());
							SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(
									"yyyy-MM-dd");
							String stime = simpleDateFormat2.format(sdate);
							String etime = simpleDateFormat2.format(edate);
							String ntime = simpleDateFormat2.format(date);
							tv_discount_info2.setText("有效期至" + etime);
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						// The state decides the container and the styling. Expired and used rows
						// get the grey background, #C0C0C0 text and a visible status label, while
						// usable rows keep the layout defaults.
						if (di.getState().equals("11")) {
							// 未使用
							if (date.getTime()>edate.getTime()) {
								// 过期
								rl_discount_main.setBackgroundResource(R.drawable.discount_bg2);
								tv_discount_num.setTextColor(Color.parseColor("#C0C0C0"));
								tv_discount_name.setTextColor(Color.parseColor("#C0C0C0"));
								tv_discount_type.setTextColor(Color.parseColor("#C0C0C0"));
								tv_discount_status.setVisibility(View.VISIBLE);
								tv_discount_status.setText("（已过期）");
								tv_discount_status.setTextColor(Color.parseColor("#C0C0C0"));
								tv_discount_info1.setTextColor(Color.parseColor("#C0C0C0"));
								ll_discount_unusable.addView(discount_item);
							}else {
								ll_discount_usable.addView(discount_item);
							}
						} else if (di.getState().equals("12")) {
							// 已使用
							rl_discount_main.setBackgroundResource(R.drawable.discount_bg2);
							tv_discount_num.setTextColor(Color.parseColor("#C0C0C0"));
							tv_discount_name.setTextColor(Color.parseColor("#C0C0C0"));
							tv_discount_type.setTextColor(Color.parseColor("#C0C0C0"));
							tv_discount_status.setVisibility(View.VISIBLE);
							tv_discount_status.setText("（已使用） ");
							tv_discount_status.setTextColor(Color.parseColor("#C0C0C0"));
							tv_discount_info1.setTextColor(Color.parseColor("#C0C0C0"));
							ll_discount_unusable.addView(discount_item);
						}
					}
					// The empty hint is updated here only for the usable container, and only when
					// it is the one on screen; the tv_change branch handles the other container.
					if (ll_discount_usable.getVisibility() == View.VISIBLE){
						if (ll_discount_usable.getChildCount() == 0) {
							tv_none.setVisibility(View.VISIBLE);
						}else {
							tv_none.setVisibility(View.GONE);
						}
					}
					// The toggle is shown whenever any coupon with state "11" or "12" came back.
					if (allItmes == null || allItmes.size() == 0) {
						tv_change.setVisibility(View.GONE);
					}else {
						tv_change.setVisibility(View.VISIBLE);
					}
					removeLoad();
				}else {
					// On a non-200 status the Load fragment stays and offers a retry action that
					// puts it back into the loading state and fetches again.
					load.showFailed(new OnClickListener() {
						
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
				ScApplication.getInstance().dismissDialog();
				error.printStackTrace();
				// A network error gets the same retry action as a non-200 status.
				load.showFailed(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						load.showLoading();
						initData();
					}
				});
			}
		});
	}
	
	private void initView(){
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_discount_all = (LinearLayout) findViewById(R.id.ll_discount_all);
		ll_discount_usable = (LinearLayout) findViewById(R.id.ll_discount_usable);
		ll_discount_unusable = (LinearLayout) findViewById(R.id.ll_discount_unusable);
		rl_discount_rule = (RelativeLayout) findViewById(R.id.rl_discount_rule);
		rl_discount_rule.setOnClickListener(this);
		et_discount_value = (EditText) findViewById(R.id.et_discount_value);
		tv_discount_submit = (TextView) findViewById(R.id.tv_discount_submit);
		tv_discount_submit.setOnClickListener(this);
		tv_none = (TextView) findViewById(R.id.tv_none);
		tv_change = (TextView) findViewById(R.id.tv_change);
		tv_change.setOnClickListener(this);
		iv_text_del = (ImageView) findViewById(R.id.iv_text_del);
		iv_text_del.setOnClickListener(this);
		sv_scroll = (ScrollView) findViewById(R.id.sv_scroll);
	}

	/**
	 * Hides the soft keyboard using the code field's window token; it is called before leaving and
	 * before submitting.
	 */
	private void closeInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(et_discount_value.getWindowToken(), 0);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			closeInput();
			finish();
			break;
		case R.id.tv_discount_submit:
			closeInput();
			// Blank or whitespace-only input is rejected here without a request.
			String value = et_discount_value.getText().toString().trim();
			if (TextUtils.isEmpty(value)) {
				ScApplication.getInstance().showToast("请输入兑换码");
			}else {
				ScApplication.getInstance().showDialogNoButton(this, "正在验证...");
				RequestUtil ru = new RequestUtil();
				HashMap<String, String> params = new HashMap<String, String>();
				// The redemption code is sent under the key pid.
				params.put("pid", value);
				ru.addDiscount(TAG, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ScApplication.getInstance().dismissDialog();
						LogUtils.e("response = " + response);
						// On success the field is cleared and both containers are emptied before
						// the reload, since initData only appends; initData's listeners close the
						// new dialog.
						if (JSON.parseObject(response).getString("status").equals("200")){
							et_discount_value.setText("");
							ll_discount_usable.removeAllViews();
							ll_discount_unusable.removeAllViews();
							ScApplication.getInstance().showDialogNoButton(Discount.this, "正在获取...");
							initLoad();
							initData();
						}else {
							// Any other status only shows a toast and leaves the current list in
							// place.
							ScApplication.getInstance().showToast("验证错误，请稍后重试");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						ScApplication.getInstance().dismissDialog();
						ScApplication.getInstance().showToast("验证失败，请稍后重试");
					}
				});
			}
			break;
		case R.id.iv_text_del:
			et_discount_value.setText("");
			break;
		case R.id.rl_discount_rule:
			startActivity(new Intent(this, Rule.class));
			break;
		case R.id.tv_change:
			// Shows the other container, sets the empty hint for whichever container becomes
			// visible, relabels the toggle and scrolls back to the top.
			if (ll_discount_usable.getVisibility() == View.VISIBLE){
				ll_discount_usable.setVisibility(View.GONE);
				ll_discount_unusable.setVisibility(View.VISIBLE);
				if (ll_discount_unusable.getChildCount() == 0) {
					tv_none.setVisibility(View.VISIBLE);
				}else {
					tv_none.setVisibility(View.GONE);
				}
				tv_change.setText("查看可用优惠券");
				tv_change.setTextColor(getResources().getColor(R.color.orange));
				
			}else {
				ll_discount_usable.setVisibility(View.VISIBLE);
				ll_discount_unusable.setVisibility(View.GONE);
				if (ll_discount_usable.getChildCount() == 0) {
					tv_none.setVisibility(View.VISIBLE);
				}else {
					tv_none.setVisibility(View.GONE);
				}
				tv_change.setText("查看过期优惠券");
				tv_change.setTextColor(Color.parseColor("#BBBBBB"));
			}
			sv_scroll.scrollTo(0, 0);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests still pending under TAG when the activity is destroyed.
		RequestUtil.cancel(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
