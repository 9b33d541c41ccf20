package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.ScApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Pays one order through WeChat Pay. Extras: "pid" (order id), "price" (total as text), "shareId"
 * and "shareType" (passed on to PaySuccess); from Order also "oTime" (order time) and "isTrans"
 * (true: shipping paid on delivery; without the extra the cart's choice applies). When paid it
 * opens PaySuccess; otherwise the order stays unpaid and the screen says so.
 */
public class Pay extends FragmentActivity implements View.OnClickListener {

	LinearLayout ll_titlebar_left;
	TextView tv_pay_id, tv_pay_time, tv_pay_trans, tv_pay_price, tv_pay_state, tv_pay_submit;

	String pid;
	String price;
	String oTime;
	boolean isTrans;
	String shareId;
	String shareType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		PushAgent.getInstance(this).onAppStart();

		pid = getIntent().getStringExtra("pid");
		price = getIntent().getStringExtra("price");
		oTime = getIntent().getStringExtra("oTime");
		isTrans = getIntent().getBooleanExtra("isTrans", ScApplication.getInstance().isPb_isTrans());
		shareId = getIntent().getStringExtra("shareId");
		shareType = getIntent().getStringExtra("shareType");

		initView();
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		tv_pay_id = (TextView) findViewById(R.id.tv_pay_id);
		tv_pay_id.setText("订单编号: " + pid);
		tv_pay_time = (TextView) findViewById(R.id.tv_pay_time);
		// Only Order passes the order time.
		if (TextUtils.isEmpty(oTime)) {
			tv_pay_time.setVisibility(View.GONE);
		} else {
			tv_pay_time.setText("下单时间: " + oTime);
		}
		tv_pay_trans = (TextView) findViewById(R.id.tv_pay_trans);
		tv_pay_trans.setText(isTrans ? "运费: 到付" : "运费: 已含在总价中");
		tv_pay_price = (TextView) findViewById(R.id.tv_pay_price);
		tv_pay_price.setText("￥" + price);
		tv_pay_state = (TextView) findViewById(R.id.tv_pay_state);
		tv_pay_state.setText("待支付");
		tv_pay_submit = (TextView) findViewById(R.id.tv_pay_submit);
		tv_pay_submit.setOnClickListener(this);
	}

	private void pay() {
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		if (api.pay(pid)) {
			Intent intent = new Intent(this, PaySuccess.class);
			intent.putExtra("pid", pid);
			intent.putExtra("shareId", shareId);
			intent.putExtra("shareType", shareType);
			startActivity(intent);
			finish();
		} else {
			tv_pay_state.setText("支付未完成");
			ScApplication.getInstance().showToast("支付未完成，订单仍未支付");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			finish();
			break;
		case R.id.tv_pay_submit:
			pay();
			break;
		default:
			break;
		}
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
