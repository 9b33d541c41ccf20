/*
 * Lets the user create, edit or delete one shipping address. The "type" extra picks the mode:
 * "add" and "null" start with an empty form and save through the bottom button, while "edit" fills
 * the form from a serialized AddressItem and saves through the title-bar button. The city is
 * chosen in SelectorAddress, which returns three indices; these are turned into the city text and
 * a postcode through the AddressUtil tables. Every change is sent with RequestUtil under TAG, and
 * a reply counts as success only when its JSON status is "200". On success the screen closes;
 * otherwise a toast is shown and the screen stays open.
 */
package com.fenritra.mkmy.view.center;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.AddressItem;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.address.AddressUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;

public class AddressInfo extends FragmentActivity implements View.OnClickListener {
	LinearLayout ll_titlebar_left,ll_titlebar_right,ll_address_del;
	TextView tv_titlebar_name,tv_titlebar_right,tv_add_city,tv_address_save;
	EditText et_add_name,et_add_phone,et_add_post,et_add_detail;
	/**
	 * The three indices [province, city, district] last returned by the selector. It stays null
	 * until the first pick, and it is sent back to the selector when the city is tapped again.
	 */
	int[] num = null;
	RequestUtil ru;
	/**
	 * shareId and shareType are only forwarded to Address after an address is created in "null"
	 * mode.
	 */
	String type,shareId,shareType;
	boolean isNull = false;
	String TAG = AddressInfo.class.getSimpleName();
	/**
	 * Set only in edit mode. Its pid is the key for both the edit request and the delete request.
	 */
	AddressItem ai;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressinfo);
		PushAgent.getInstance(AddressInfo.this).onAppStart();
		ru = new RequestUtil();
		initView();
		shareId = getIntent().getStringExtra("shareId");
		shareType = getIntent().getStringExtra("shareType");
		type = getIntent().getStringExtra("type");
		// The "type" extra must be present. For a value other than the three handled here, the
		// form stays empty and neither save action does anything, because each click handler
		// checks type again.
		if (type.equals("add")) {
			// a new address starts with empty fields
		} else if (type.equals("null")) {
			isNull = true;
		} else if (type.equals("edit")) {
			tv_titlebar_name.setText("修改地址");
			ai = (AddressItem) getIntent().getSerializableExtra("addressItem");
			tv_add_city.setText(ai.getCity());
			et_add_name.setText(ai.getName());
			et_add_phone.setText(ai.getPhone());
			et_add_post.setText(ai.getPost());
			et_add_detail.setText(ai.getDetail());
			// In edit mode, the delete row and the title-bar button become the actions. INVISIBLE
			// hides the bottom save button but keeps its space in the layout.
			ll_address_del.setVisibility(View.VISIBLE);
			ll_titlebar_right.setVisibility(View.VISIBLE);
			tv_address_save.setVisibility(View.INVISIBLE);
		}
	}
	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		tv_titlebar_name = (TextView) findViewById(R.id.tv_titlebar_name);
		tv_titlebar_right = (TextView) findViewById(R.id.tv_titlebar_right);
		tv_address_save = (TextView) findViewById(R.id.tv_address_save);
		tv_address_save.setOnClickListener(this);
		ll_address_del = (LinearLayout) findViewById(R.id.ll_address_del);
		ll_address_del.setOnClickListener(this);
		tv_add_city = (TextView) findViewById(R.id.tv_add_city);
		tv_add_city.setOnClickListener(this);
		et_add_name = (EditText) findViewById(R.id.et_add_name);
		et_add_phone = (EditText) findViewById(R.id.et_add_phone);
		et_add_post = (EditText) findViewById(R.id.et_add_post);
		et_add_detail = (EditText) findViewById(R.id.et_add_detail);
		// Each field gets its own watcher. The city TextView is not watched, so its text only
		// affects the button colour through onActivityResult.
		et_add_name.addTextChangedListener(new Water());
		et_add_phone.addTextChangedListener(new Water());
		et_add_post.addTextChangedListener(new Water());
		et_add_detail.addTextChangedListener(new Water());
	}
	class Water implements TextWatcher {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			checkText();
		}
		
	}
	/**
	 * Only the save button background changes here; the button itself is never disabled. The click
	 * handlers repeat the same five non-empty checks, so a gray button is only a visual hint.
	 */
	public void checkText() {
		if (!TextUtils.isEmpty(tv_add_city.getText().toString()) && !TextUtils.isEmpty(et_add_name.getText().toString()) && !TextUtils.isEmpty(et_add_phone.getText().toString()) && !TextUtils.isEmpty(et_add_post.getText().toString()) && !TextUtils.isEmpty(et_add_detail.getText().toString())) {
			tv_address_save.setBackgroundResource(R.drawable.shape_main_button);
		} else {
			tv_address_save.setBackgroundResource(R.drawable.shape_address_button_gray);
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
		closeInput();
		// Both the back key and the title-bar back button come here, so leaving always asks first.
		// The first trigger discards the edit and finishes; the second only dismisses the dialog.
		ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(AddressInfo.this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
			
			@Override
			public void onTrigger() {
				ScApplication.getInstance().dismissDialog();
				finish();
			}
		}, new ScDialog.OnTriggerlistener() {
			
			@Override
			public void onTrigger() {
				ScApplication.getInstance().dismissDialog();
			}
		});
		// The button labels are set on the dialog returned by showDialogTwoButton after it is
		// created.
		dialog.setCancelText("是");
		dialog.setConfirmText("取消");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			// This button only responds in edit mode.
			if (type.equals("edit")) {
				String name = et_add_name.getText().toString();
				String phone = et_add_phone.getText().toString();
				String post = et_add_post.getText().toString();
				String detail = et_add_detail.getText().toString();
				String city = tv_add_city.getText().toString();
				// All five fields must be non-empty; otherwise a toast is shown and no request is
				// sent.
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(post) && !TextUtils.isEmpty(detail) && !TextUtils.isEmpty(city)) {
					ScApplication.getInstance().showDialogNoButton(AddressInfo.this, "正在修改地址...");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("pid", ai.getPid());
					params.put("name", name);
					params.put("phone", phone);
					params.put("post", post);
					params.put("city", city);
					params.put("detail", detail);
					ru.editAddress(TAG, params, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							ScApplication.getInstance().dismissDialog();
							LogUtils.e("response = " + response);
							// A reply that parses but carries any status other than "200" keeps
							// the screen open with a toast. The error listener handles requests
							// that fail outright.
							if (JSON.parseObject(response).getString("status").equals("200")) {
								finish();
							} else {
								ScApplication.getInstance().showToast("修改地址错误，请稍后重试");
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ScApplication.getInstance().dismissDialog();
							error.printStackTrace();
							ScApplication.getInstance().showToast("修改地址失败，请稍后重试");
						}
					});
				} else {
					ScApplication.getInstance().showToast("请将收货信息填写完整");
				}
			}
			break;
		case R.id.tv_address_save:
			// The bottom save button creates a new address in both "add" and "null" modes.
			if (type.equals("add") || type.equals("null")) {
				String name = et_add_name.getText().toString();
				String phone = et_add_phone.getText().toString();
				String post = et_add_post.getText().toString();
				String detail = et_add_detail.getText().toString();
				String city = tv_add_city.getText().toString();
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(post) && !TextUtils.isEmpty(detail) && !TextUtils.isEmpty(city)) {
					ScApplication.getInstance().showDialogNoButton(AddressInfo.this, "正在创建地址...");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("name", name);
					params.put("phone", phone);
					params.put("post", post);
					params.put("city", city);
					params.put("detail", detail);
					ru.addAddress(TAG, params, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							ScApplication.getInstance().dismissDialog();
							LogUtils.e("response = " + response);
							if (JSON.parseObject(response).getString("status").equals("200")) {
								// In "null" mode, the new address leads on to the Address screen
								// with the share extras forwarded. The screen finishes in both
								// modes.
								if (isNull) {
									Intent intent = new Intent(AddressInfo.this, Address.class);
									intent.putExtra("shareId", shareId);
									intent.putExtra("shareType", shareType);
									startActivity(intent);
								}
								finish();
							} else {
								ScApplication.getInstance().showToast("添加地址错误，请稍后重试");
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ScApplication.getInstance().dismissDialog();
							error.printStackTrace();
							ScApplication.getInstance().showToast("添加地址失败，请稍后重试");
						}
					});
				} else {
					ScApplication.getInstance().showToast("请将收货信息填写完整");
				}
			}
			break;
		case R.id.tv_add_city:
			closeInput();
			Intent intent = new Intent(AddressInfo.this, SelectorAddress.class);
			// num is only passed once a city has been picked, so the first launch of the selector
			// gets no indices.
			if (num != null) {
				intent.putExtra("num", num);
			}
			// onActivityResult checks neither this request code nor the result code; it acts only
			// on whether data is null.
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_address_del:
			// The first trigger only closes the confirmation; the second sends the delete. The
			// delete row is made visible only in edit mode, which is also the only mode that sets
			// ai.
			ScApplication.getInstance().showDialogTwoButton(AddressInfo.this, "确认删除？", 1, new ScDialog.OnTriggerlistener() {
				
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
				}
			}, new ScDialog.OnTriggerlistener() {
				
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					ScApplication.getInstance().showDialogNoButton(AddressInfo.this, "正在删除地址...");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("pid", ai.getPid());
					ru.deleteAddress(TAG, params, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							ScApplication.getInstance().dismissDialog();
							LogUtils.e("response = " + response);
							if (JSON.parseObject(response).getString("status").equals("200")) {
								finish();
							} else {
								ScApplication.getInstance().showToast("删除地址错误，请稍后重试");
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ScApplication.getInstance().dismissDialog();
							error.printStackTrace();
							ScApplication.getInstance().showToast("删除地址失败，请稍后重试");
						}
					});
				}
			});
			break;
		default:
			break;
		}
	}
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_add_name.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_add_phone.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_add_post.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(et_add_detail.getWindowToken(), 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Setting the postcode below fires the post field's Water, which runs checkText again with
		// the new city and postcode.
		checkText();
		if (data != null) {
			num = data.getIntArrayExtra("num");
			// The three names are joined with no separator. For example, num = {0, 2, 1} gives the
			// first province, then the third city of that province, then the second district of
			// that city.
			tv_add_city.setText(AddressUtil.provinceDatas[num[0]] + AddressUtil.citisDatasMap.get(AddressUtil.provinceDatas[num[0]])[num[1]] + AddressUtil.districtDatasMap.get(AddressUtil.citisDatasMap.get(AddressUtil.provinceDatas[num[0]])[num[1]])[num[2]]);
			// The postcode is looked up by city and district name and overwrites anything typed.
			String city = AddressUtil.citisDatasMap.get(AddressUtil.provinceDatas[num[0]])[num[1]];
			et_add_post.setText(AddressUtil.zipcodeDatasMap.get(city + AddressUtil.districtDatasMap.get(city)[num[2]]));
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any requests still queued under TAG when the screen goes away.
		RequestUtil.cancel(TAG);
	}
	@Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics needs onResume and onPause called in pairs to time this page.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
}
