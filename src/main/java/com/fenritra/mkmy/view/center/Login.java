/*
 * Sign-in screen that logs a user in either with a phone number plus SMS code or through Weixin,
 * Weibo or QQ authorization. Both routes end in login(), which posts openid, access_token and a
 * type code to the server; a status of "200" stores the user in ScApplication and finishes with an
 * "isSuccess" extra. Requesting an SMS code starts a Handler countdown that locks the get-code
 * button. Every request switches ScApplication to HTTPS first and back to HTTP in its callbacks. A
 * platform account the server rejects is passed to Register, and onActivityResult forwards SSO
 * results to the social SDK and finishes when a returned result reports success.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Login extends FragmentActivity implements View.OnClickListener{
	LinearLayout ll_titlebar_left,ll_login_weixin,ll_login_weibo,ll_login_qq;
	EditText et_login_phone,et_login_code;
	RelativeLayout rl_login_getCode;
	TextView tv_login_getCode,tv_login_submit;
	/**
	 * Seconds left on the get-code countdown; it is decremented by message 0 and reset to 60 by
	 * message 1.
	 */
	int time = 60;
	String TAG = "Login";
	/**
	 * Message 0 is a self-rescheduling one-second tick: with time at 60 it shows "60s" and sets
	 * time to 59, and so on until it shows "1s" and leaves time at 0. The next tick then sends
	 * message 1, which restores the label and re-enables the button, so the lock lasts about 60
	 * seconds.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (time>0) {
					rl_login_getCode.setClickable(false);
					tv_login_getCode.setText("重新获取("+time+"s)");
					time--;
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					// Sending message 1 instead of rescheduling is what ends the loop.
					handler.sendEmptyMessage(1);
				}
				break;
			case 1:
				time = 60;
				rl_login_getCode.setClickable(true);
				tv_login_getCode.setText("获取验证码");
				break;
			}
			return false;
		}
	});
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_1);
		PushAgent.getInstance(this).onAppStart();
		initView();
		// initThird sets mController and qqSsoHandler, which the QQ click, loginToPlatform and
		// onActivityResult all dereference.
		initThird();
	}

	/**
	 * Registers Sina, QQ and Weixin SSO handlers on the shared social service so doOauthVerify and
	 * getPlatformInfo can reach those platforms.
	 */
	private void initThird() {
		//初始化SSO授权
		mController = UMServiceFactory.getUMSocialService("com.umeng.login");
		//配置SSO
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		//添加QQ、QZone平台
		qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		//添加微信、微信朋友圈平台
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		et_login_phone = (EditText) findViewById(R.id.et_login_phone);
		et_login_code = (EditText) findViewById(R.id.et_login_code);
		rl_login_getCode = (RelativeLayout) findViewById(R.id.rl_login_getCode);
		rl_login_getCode.setOnClickListener(this);
		tv_login_getCode = (TextView) findViewById(R.id.tv_login_getCode);
		tv_login_submit = (TextView) findViewById(R.id.tv_login_submit);
		tv_login_submit.setOnClickListener(this);
		ll_login_weixin = (LinearLayout) findViewById(R.id.ll_login_weixin);
		ll_login_weixin.setOnClickListener(this);
		ll_login_weibo = (LinearLayout) findViewById(R.id.ll_login_weibo);
		ll_login_weibo.setOnClickListener(this);
		ll_login_qq = (LinearLayout) findViewById(R.id.ll_login_qq);
		ll_login_qq.setOnClickListener(this);
	}

	/**
	 * Message 0 is handled at once, so the label shows the first count immediately rather than
	 * after a second.
	 */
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
		case R.id.rl_login_getCode:
			final String phone = et_login_phone.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				ScApplication.getInstance().showToast("请输入手机号码");
				return;
			}
			LogUtils.e("phone = " + phone);
			// The countdown starts before the request is sent, and neither listener below resets
			// it, so the button stays locked even when the request fails.
			updateCodeText();
			ScApplication.getInstance().changeToHttps();
			RequestUtil ru = new RequestUtil();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("mobile", phone);
			ru.sms(TAG, params, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					ScApplication.getInstance().changeToHttp();
					LogUtils.e("response = " + response);
					// Any status other than "200" is reported to the user as requesting codes too
					// often.
					if (!JSON.parseObject(response).getString("status").equals("200")) {
						LogUtils.e("验证码获取错误！");
						ScApplication.getInstance().showToast("验证码获取过于频繁，请稍微再试");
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
			break;
		case R.id.ll_login_weixin:
			loginToPlatform(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.ll_login_weibo:
			loginToPlatform(SHARE_MEDIA.SINA);
			break;
		case R.id.ll_login_qq:
			// Only QQ checks for an installed client; Weixin and Weibo go straight to
			// authorization.
			if (qqSsoHandler.isClientInstalled()) {
				loginToPlatform(SHARE_MEDIA.QQ);
			} else {
				ScApplication.getInstance().showToast("你还没有安装QQ");
			}
			break;
		case R.id.tv_login_submit:
			final String phone1 = et_login_phone.getText().toString().trim();
			String code = et_login_code.getText().toString().trim();
			if (TextUtils.isEmpty(phone1)) {
				ScApplication.getInstance().showToast("请输入手机号码");
				return;
			} else if (TextUtils.isEmpty(code)) {
				ScApplication.getInstance().showToast("请输入验证码");
				return;
			}
			// The phone route reuses login()'s parameters: the phone number travels as openid, the
			// SMS code as access_token, with type "4".
			login(phone1, code, "4", new RequestUtil.OnFinishlistener() {
				
				@Override
				public void onFinish(Object result) {
					JSONObject jo = JSON.parseObject((String) result);
					if (jo.getString("status").equals("200")) {
						// The whole response is mapped onto User, then the user name is replaced
						// with the phone number.
						User user = JSON.parseObject((String) result, User.class);
						user.setUserName(user.getPhone());
						ScApplication.getInstance().setUser(user);
						ScApplication.getInstance().saveUser();
						LogUtils.e("登录成功！");
						Intent intent = new Intent();  
	                    // The caller reads "isSuccess" = "true"; the third-party path and
	                    // onActivityResult return the same extra.
	                    intent.putExtra("isSuccess", "true"); 
	                    setResult(0, intent);  
                        closeInput();
						finish();
					} else {
						LogUtils.e("登录出错！");
						ScApplication.getInstance().showToast("登录出错");
					}
				}
			}, new RequestUtil.OnFinishlistener() {
				
				@Override
				public void onFinish(Object result) {
					ScApplication.getInstance().showToast("登录失败");
				}
			});
			break;
		}
	}
	
	/**
	 * Sends the login request under TAG so onDestroy can cancel it, and shows a progress dialog
	 * for its duration.
	 */
	private void login(String openid,String access_token,String type,final RequestUtil.OnFinishlistener success,final RequestUtil.OnFinishlistener failed) {
		// Both listeners dismiss the dialog and switch back to HTTP before calling back, so the
		// callbacks run with the normal scheme restored.
		ScApplication.getInstance().changeToHttps();
		ScApplication.getInstance().showDialogNoButton(this, "验证中...");
		RequestUtil ru = new RequestUtil();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("openid", openid);
		params.put("access_token", access_token);
		params.put("type", type);
		ru.login(TAG, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				ScApplication.getInstance().dismissDialog();
				ScApplication.getInstance().changeToHttp();
				LogUtils.e("response = " + response);
				// Success here only means an HTTP response arrived; each caller still checks the
				// "status" field itself.
				success.onFinish(response);
			}
			
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ScApplication.getInstance().dismissDialog();
				ScApplication.getInstance().changeToHttp();
				error.printStackTrace();
				LogUtils.e("登录失败！");
				// The failure callback receives the VolleyError, not a response string; both
				// callers ignore the argument and show a toast.
				failed.onFinish(error);
			}
		});
	}
	
	/**
	 * Credentials and type code from the latest platform authorization, filled in by
	 * loginToPlatform and read back when the account is handed to Register.
	 */
	String openid = "";
	String access_token = "";
	String type = "";

	UMSocialService mController;
	UMQQSsoHandler qqSsoHandler;

	/**
	 * Runs in two stages: doOauthVerify obtains the credentials bundle, then getPlatformInfo
	 * fetches the profile, and only a status of 200 with a non-null profile moves on to login().
	 * Each stage shows its own progress dialog and dismisses it on every outcome.
	 */
	private void loginToPlatform(final SHARE_MEDIA pf) {
		ScApplication.getInstance().showDialogNoButton(this, "第三方授权中...");
		mController.doOauthVerify(this, pf, new SocializeListeners.UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA platform) {
				LogUtils.e("授权开始");
				// For Sina the dialog is dismissed as soon as authorization starts; other
				// platforms keep it until completion, error or cancel.
				if (platform==SHARE_MEDIA.SINA) {
					ScApplication.getInstance().dismissDialog();
				}
			}
			
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				LogUtils.e("授权错误");
				ScApplication.getInstance().dismissDialog();
				ScApplication.getInstance().showToast("授权错误");
			}
			
			@Override
			public void onComplete(final Bundle value, SHARE_MEDIA platform) {
				LogUtils.e("授权完成");
				ScApplication.getInstance().dismissDialog();
				mController.getPlatformInfo(Login.this, pf, new SocializeListeners.UMDataListener() {
					
					@Override
					public void onStart() {
						LogUtils.e("获取平台数据开始");
						ScApplication.getInstance().showDialogNoButton(Login.this, "获取用户信息...");
					}
					
					@Override
					public void onComplete(int status, final Map<String, Object> info) {
						LogUtils.e("获取完成");
						ScApplication.getInstance().dismissDialog();
						// A null profile is replaced by an empty set so the logging loop needs no
						// null check; the status test below still rejects null.
						Set<Map.Entry<String, Object>> set = info != null ? info.entrySet() : new HashMap<String, Object>().entrySet();
						Iterator<Map.Entry<String, Object>> it = set.iterator();
						Log.e("yz", "==========================");
						Set<String> kset = value.keySet();
						Iterator<String> kit = kset.iterator();
						while (kit.hasNext()) {
							String key = kit.next();
							// only the keys: the auth bundle carries tokens
							Log.e("yz", "key = " + key);
						}
						Log.e("yz", "++++++++++++++++++++++++++++");
						while (it.hasNext()) {
							Map.Entry<String, Object> entry = it.next();
							Log.e("yz", "key = " + entry.getKey() + ",value = " + entry.getValue());
						}
						Log.e("yz", "==========================");
						// The profile keys differ by platform: Weixin uses nickname and
						// headimgurl, Sina and QQ use screen_name and profile_image_url. The
						// credential keys differ too, since Sina's come from uid and access_key.
						// Type codes are 1 Weixin, 2 Sina and 3 QQ, with 4 used by the phone
						// route.
						if(status == 200 && info != null){
							LogUtils.e("获取成功");
							//登录开始
							final User user = new User();
							if (pf==SHARE_MEDIA.WEIXIN) {
								user.setUserName(info.get("nickname").toString());
								user.setUserIcon(info.get("headimgurl").toString());
								openid = value.getString("openid");
								access_token = value.getString("access_token");
								type = "1";
							} else if(pf==SHARE_MEDIA.SINA){
								openid = value.getString("uid");
								access_token = value.getString("access_key");
								type = "2";
								user.setUserName(info.get("screen_name").toString());
								user.setUserIcon(info.get("profile_image_url").toString());
							}  else if(pf==SHARE_MEDIA.QQ){
								openid = value.getString("openid");
								access_token = value.getString("access_token");
								type = "3";
								user.setUserName(info.get("screen_name").toString());
								user.setUserIcon(info.get("profile_image_url").toString());
							}
							// Here openid and access_token are the platform credentials, unlike
							// the phone route.
							login(openid, access_token, type, new RequestUtil.OnFinishlistener() {
								
								@Override
								public void onFinish(Object result) {
									JSONObject jo = JSON.parseObject((String) result);
									if (jo.getString("status").equals("200")) {
										// Unlike the phone route, the response is not mapped
										// wholesale: only authname, phonecode and phone are copied
										// onto the User built from the platform profile.
										user.setAuthname(jo.getString("authname"));
										user.setPhonecode(jo.getString("phonecode"));
										user.setPhone(jo.getString("phone"));
										ScApplication.getInstance().setUser(user);
										ScApplication.getInstance().saveUser();
										LogUtils.e("登录成功！");
										Intent intent = new Intent();  
					                    intent.putExtra("isSuccess", "true"); 
					                    setResult(0, intent);  
                                        closeInput();
										finish();
									} else {
										LogUtils.e("登录出错！");
										// Any non-200 status sends the user, with the platform
										// user and credentials, to Register using request code 0.
										Intent intent = new Intent(Login.this,Register.class);
										intent.putExtra("user", user);
										intent.putExtra("openid", openid);
										intent.putExtra("access_token", access_token);
										intent.putExtra("type", type);
										startActivityForResult(intent,0);
									}
								}
							}, new RequestUtil.OnFinishlistener() {
								
								@Override
								public void onFinish(Object result) {
									ScApplication.getInstance().showToast("登录失败");
								}
							});
						} else{
							LogUtils.e("获取用户信息错误 = " + status);
							ScApplication.getInstance().showToast("获取用户信息错误");
						}
					}
				});
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				LogUtils.e("授权取消");
				ScApplication.getInstance().dismissDialog();
			}
		});
	}
	/**
	 * Hides the keyboard for both input fields before the screen closes, on the back button and on
	 * every successful finish.
	 */
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_login_phone.getWindowToken(), 0);  
		imm.hideSoftInputFromWindow(et_login_code.getWindowToken(), 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result to the SSO handler registered for this request code lets the
		// doOauthVerify listener receive the authorization outcome.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);  
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// A result code of 10234 with data ends the screen the same way as a direct login when
		// "isSuccess" is "true"; any other value shows a toast and the screen stays open.
		if (resultCode == 10234&&data!=null) {
			String isSuccess = data.getStringExtra("isSuccess");
			if (!TextUtils.isEmpty(isSuccess)&&isSuccess.equals("true")) {
				Intent intent = new Intent();  
                intent.putExtra("isSuccess", "true"); 
                setResult(0, intent);  
                closeInput();
				finish();
			} else {
				ScApplication.getInstance().showToast("校验失败，请稍后重试");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestUtil.cancel(TAG);
		// Cancelled requests reach neither listener, so switch back here as well.
		ScApplication.getInstance().changeToHttp();
		// Drops pending countdown ticks so the handler stops touching views after destruction.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears any progress dialog still showing when the user returns, for example from a
		// platform's authorization screen.
		ScApplication.getInstance().dismissDialog();
		// Starts the analytics session for this screen; onPause closes it.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
