/*
 * Binds a phone number to an account that arrived through another sign-in, then returns the
 * outcome to the caller. The caller supplies a User and openid, access_token and type extras. The
 * code button requests an SMS code and starts a 60-second countdown, which a Handler drives one
 * message per second. Submit posts the phone and code together with the earlier credentials to the
 * login endpoint. It returns result code 10234 with an isSuccess extra. Every request switches the
 * app to HTTPS first and back to HTTP in its listeners. onDestroy cancels requests tagged with TAG
 * and drops pending countdown messages.
 */
package com.fenritra.mkmy.view.center;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;

public class Register extends FragmentActivity implements OnClickListener{

	LinearLayout ll_titlebar_left;
	EditText et_login_phone;
	EditText et_login_code;
	TextView tv_login_getCode;
	TextView tv_login_submit;
	/**
	 * This holds the seconds left on the resend countdown. Message 1 resets it to 60.
	 */
	int time = 60;
	/**
	 * Every request is sent under this tag so that onDestroy can cancel them all together.
	 */
	String TAG = "Pay";
	Handler handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			// Message 0 is one countdown tick and message 1 ends the countdown.
			switch (msg.what) {
			case 0:
				// Starting from 60, the first tick shows 60s and leaves 59. After 60 ticks time
				// reaches 0, and the next tick posts message 1 instead.
				if (time > 0) {
					tv_login_getCode.setClickable(false);
					tv_login_getCode.setText("重新获取" + time + "s");
					tv_login_getCode.setTextColor(Color.parseColor("#888888"));
					time--;
					// The tick re-posts itself after 1000 ms, so the countdown keeps running until
					// time reaches 0 or onDestroy removes the message.
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					handler.sendEmptyMessage(1);
				}
				break;
			case 1:
				time = 60;
				tv_login_getCode.setClickable(true);
				tv_login_getCode.setText("获取验证码");
				tv_login_getCode.setTextColor(Color.parseColor("#FF5C03"));
				break;
			}
			return false;
		}
	});
	User user;
	/**
	 * These are the credentials from the earlier sign-in, read from the launching intent. They are
	 * forwarded unchanged as the second* login parameters.
	 */
	String secondid, secondtoken, secondtype;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_1);
		PushAgent.getInstance(this).onAppStart();
		Intent intent = getIntent();
		user = (User) intent.getSerializableExtra("user");
		secondid = intent.getStringExtra("openid");
		secondtoken = intent.getStringExtra("access_token");
		secondtype = intent.getStringExtra("type");
		initView();
	}
	
	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		et_login_phone = (EditText) findViewById(R.id.et_login_phone);
		et_login_code = (EditText) findViewById(R.id.et_login_code);
		tv_login_getCode = (TextView) findViewById(R.id.tv_login_getCode);
		tv_login_getCode.setOnClickListener(this);
		tv_login_submit = (TextView) findViewById(R.id.tv_login_submit);
		tv_login_submit.setOnClickListener(this);
	}
	
	public void updateCodeText() {
		handler.sendEmptyMessage(0);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			closeInput();
			finish();
			break;
		case R.id.tv_login_getCode:
			String phone_rg = et_login_phone.getText().toString().trim();
			if(TextUtils.isEmpty(phone_rg)){
				ScApplication.getInstance().showToast("请输入手机号码");
			}else{
				// The countdown starts at once and runs whatever the request's outcome.
				updateCodeText();
				// This switch is paired with changeToHttp in both listeners below, so the app
				// returns to HTTP after success or failure.
				ScApplication.getInstance().changeToHttps();
				RequestUtil ru = new RequestUtil();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("mobile", phone_rg);
				ru.sms(TAG, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String reResult) {
						ScApplication.getInstance().changeToHttp();
						LogUtils.e("response = " + reResult);
						// Any status other than the string "200" only shows a toast. The countdown
						// keeps running, so the user must wait for it to end before asking again.
						if(!JSON.parseObject(reResult).getString("status").equals("200")){
							LogUtils.e("验证码获取错误！");
							ScApplication.getInstance().showToast("验证码获取错误");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ScApplication.getInstance().changeToHttp();
						error.printStackTrace();
						LogUtils.e("验证码获取失败！");
						ScApplication.getInstance().showToast("验证码获取失败");
					}
				});
			}
			break;
		case R.id.tv_login_submit:
			String phone_c = et_login_phone.getText().toString().trim();
			String code_c = et_login_code.getText().toString().trim();
			if(TextUtils.isEmpty(phone_c)){
				ScApplication.getInstance().showToast("请输入手机号码");
			}else if(TextUtils.isEmpty(code_c)){
				ScApplication.getInstance().showToast("请输入验证码");
			}else{
				ScApplication.getInstance().changeToHttps();
				ScApplication.getInstance().showDialogNoButton(this, "验证中...");
				RequestUtil ru = new RequestUtil();
				HashMap<String, String> params = new HashMap<String, String>();
				// The phone and code are sent as openid and access_token with type "4". The
				// earlier sign-in's values travel alongside them under the second* keys.
				params.put("openid", phone_c);
				params.put("access_token", code_c);
				params.put("type", "4");
				params.put("secondid", secondid);
				params.put("secondtoken", secondtoken);
				params.put("secondtype", secondtype);
				ru.login(TAG, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String reResult) {
						ScApplication.getInstance().dismissDialog();
						ScApplication.getInstance().changeToHttp();
						LogUtils.e("response = " + reResult);
						if(JSON.parseObject(reResult).getString("status").equals("200")){
							User _user = JSON.parseObject(reResult, User.class);
							// Only the name, phone code and phone are copied onto the User passed
							// in. Its other fields are kept before it is stored and saved.
							user.setAuthname(_user.getAuthname());
							user.setPhonecode(_user.getPhonecode());
							user.setPhone(_user.getPhone());
							ScApplication.getInstance().setUser(user);
							ScApplication.getInstance().saveUser();
							LogUtils.e("绑定成功！");
							Intent intent = new Intent();
							intent.putExtra("isSuccess", "true");
							// Both branches use result code 10234, so the caller tells success
							// from failure only by the isSuccess extra.
							setResult(10234, intent);
							closeInput();
							Register.this.finish();
						}else{
							LogUtils.e("绑定出错！");
							Intent intent = new Intent();
							intent.putExtra("isSuccess", "false");
							setResult(10234, intent);
							closeInput();
							Register.this.finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error dismisses the dialog and shows a toast but leaves the
						// screen open so the user can retry. A non-200 response instead finishes
						// the screen.
						ScApplication.getInstance().dismissDialog();
						ScApplication.getInstance().changeToHttp();
						error.printStackTrace();
						LogUtils.e("绑定失败！");
						ScApplication.getInstance().showToast("绑定失败");
					}
				});
			}
			break;
		}
	}
	/**
	 * This hides the soft keyboard using each input field's window token, so it closes whichever
	 * field has focus.
	 */
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				et_login_phone.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(
				et_login_code.getWindowToken(), 0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestUtil.cancel(TAG);
		// Cancelled requests reach neither listener, so switch back here as well.
		ScApplication.getInstance().changeToHttp();
		// Removing the pending tick stops the countdown from updating the TextView after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
