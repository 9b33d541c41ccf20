/*
 * Shows the delivery progress of one order: a header with the first item's cover and the item
 * count, the carrier's name and phone, a status label and a vertical timeline. onCreate reads the
 * order from the intent and takes the shipping fields from its first detail. It then builds the
 * views, puts a Load fragment over them and requests tracking data with trans_method and
 * trans_type. The response fills the carrier fields, appends one timeline row per tracking entry
 * and then rows for the order's own shipping, production and upload times, marking at most one
 * row, the first one added, as the current step.
 */
package com.fenritra.mkmy.view.center;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.OrderItem;
import com.fenritra.mkmy.model.OrderItemDetail;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.List;

public class Express extends FragmentActivity implements OnClickListener {
	private LinearLayout ll_titlebar_left, ll_fat, ll_info;
	private SimpleDraweeView iv_header;
	private ImageView iv_like;
	private TextView tv_header, tv_status, tv_id;
	private TextView tv_source, tv_phone;

	private static final String TAG = "Express";
	private RequestUtil ru;
	private Load load;

	/**
	 * Set in onCreate before initView reads them; size is the number of details in the order.
	 */
	private OrderItem oi;
	private String coverurl;
	private String trans_method;
	private String trans_type;
	private int size;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.express);
		PushAgent.getInstance(this).onAppStart();
		// Expects an OrderItem extra under "oi" with at least one detail; the first detail's
		// trans_method and trans_type identify the shipment, and its cover stands for the whole
		// order.
		oi = (OrderItem) getIntent().getSerializableExtra("oi");
		List<OrderItemDetail> detail = oi.getDetail();
		OrderItemDetail oid = detail.get(0);
		trans_method = oid.getTrans_method();
		trans_type = oid.getTrans_type();
		coverurl = oid.getCoverurl();
		size = detail.size();
		// initView needs the fields set above, and initLoad must run before initData because both
		// callbacks call removeLoad.
		initView();
		initLoad();
		initData();
	}

	private void initData() {
		ru = new RequestUtil();
		HashMap<String, String> params = new HashMap<>();
		params.put("trans_method", trans_method);
		params.put("trans_type", trans_type);
		ru.getExpress(TAG, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.e("Express response = " + response);
				try {
					// The overlay is removed as soon as any response arrives, even one whose
					// status is not 200. The error listener removes it too.
					removeLoad();
					JSONObject jo = JSON.parseObject(response);
					String resultCode = jo.getString("status");
					if ("200".equals(resultCode)) {
						tv_source.setText(jo.getString("name"));
						tv_phone.setText(jo.getString("phone"));
						// When list is absent, no tracking rows are added, the status label keeps
						// its layout text, and the local milestones decide which row is marked
						// current.
						JSONObject list = JSONObject.parseObject(jo.getString("list"));
						if (list != null) {
							String state = list.getString("state");
							// "0", "1" and "3" each get their own label; any other value,
							// including a missing state, gets the fallback label.
							if ("0".equals(state)){
								tv_status.setText("在途中");
							}else if ("1".equals(state)){
								tv_status.setText("已揽收");
							}else if ("3".equals(state)){
								tv_status.setText("已签收");
							}else {
								tv_status.setText("疑难");
							}
							JSONArray jsonArray = list.getJSONArray("data");
							// Rows are appended in the array's order, and only index 0 is marked
							// current.
							for (int i = 0; i < jsonArray.size(); i++) {
								JSONObject object = jsonArray.getJSONObject(i);
								addView(i == 0, object.getString("context"), object.getString("time"));
							}
						}
						// Local milestones follow the tracking rows: shipping time, then
						// production time, then upload time. The first two are added only when
						// present, while the upload row is always added. A milestone is marked
						// current only when no tracking list came back and every milestone above
						// it is missing, e.g. with no list and an empty stime but a ctime present,
						// the production row is marked.
						boolean cEmpty = TextUtils.isEmpty(oi.getCtime());
						boolean sEmpty = TextUtils.isEmpty(oi.getStime());
						if (!sEmpty){
							addView(list == null, "正在通过物流公司发出", oi.getStime());
						}
						if (!cEmpty){
							addView(sEmpty && (list == null), "正在制作", oi.getCtime());
						}
						addView(cEmpty && sEmpty && (list == null), "图片上传成功", oi.getPtime());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();
				removeLoad();
				Toast.makeText(Express.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Inflates one timeline row and appends it to ll_info; the current step shows the green circle
	 * and the v_line connector, while other rows show the grey circle and leave v_line as the
	 * layout sets it.
	 */
	private void addView(boolean isFirst, String context, String time) {
		View view = View.inflate(this, R.layout.item_express, null);
		ImageView iv_circle_gray = (ImageView) view.findViewById(R.id.iv_circle_gray);
		ImageView iv_circle_green = (ImageView) view.findViewById(R.id.iv_circle_green);
		TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
		TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
		View v_line = view.findViewById(R.id.v_line);
		View v_bottom = view.findViewById(R.id.v_bottom);
		if (isFirst) {
			v_line.setVisibility(View.VISIBLE);
			iv_circle_gray.setVisibility(View.GONE);
			iv_circle_green.setVisibility(View.VISIBLE);
		} else {
			iv_circle_gray.setVisibility(View.VISIBLE);
			iv_circle_green.setVisibility(View.GONE);
		}
		tv_info.setText(context);
		tv_time.setText(time);
		ll_info.addView(view);
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		iv_header = (SimpleDraweeView) findViewById(R.id.iv_header);
		tv_header = (TextView) findViewById(R.id.tv_header);
		ll_fat = (LinearLayout) findViewById(R.id.ll_fat);
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_source = (TextView) findViewById(R.id.tv_source);
		tv_id = (TextView) findViewById(R.id.tv_id);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		ll_info = (LinearLayout) findViewById(R.id.ll_info);
		iv_like = (ImageView) findViewById(R.id.iv_like);
		// The cover is loaded from a fixed base URL joined with coverurl; tv_header appears only
		// when the order has more than one item, e.g. size 3 puts 3 in the count text.
		iv_header.setImageURI(Uri.parse("http://cdn.example/" + coverurl));
		if (size > 1) {
			tv_header.setVisibility(View.VISIBLE);
			tv_header.setText("共" + size + "件商品");
		}
		tv_id.setText(trans_method);
	}

	/**
	 * Same overlay handling as initLoad and removeLoad in Discount: a new Load fragment replaces
	 * the one in R.id.fl_load, and removeLoad drops the one held in load.
	 */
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			finish();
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
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
