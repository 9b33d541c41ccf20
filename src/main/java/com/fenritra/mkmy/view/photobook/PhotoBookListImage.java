/*
 * Shows a vertical list of cover images, one per entry of a JSON array fetched from the server. A
 * Load fragment covers the screen while the request runs and is removed once the response has been
 * turned into rows; on failure it offers a retry that repeats the request. Each image is sized to
 * the screen width with a fixed aspect ratio. Tapping an image opens PhotoBookListImageDetail with
 * that entry's details list.
 */
package com.fenritra.mkmy.view.photobook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class PhotoBookListImage extends FragmentActivity implements
		View.OnClickListener {

	LinearLayout ll_titlebar_left;
	LinearLayout ll_pbl_main;
	ScrollView sv_pbl_main;

	Load load;
	RequestUtil ru;

	String TAG = "PhoneBookListImage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobooklist_image);
		PushAgent.getInstance(this).onAppStart();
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
		ru = new RequestUtil();
		// The response listener builds all rows and removes the loader; the error listener leaves
		// the loader showing a retry action.
		ru.getPhotobooklistImage(TAG, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.e("response = " + response);
				List<ListModel1> pblims = JSON.parseArray(response,
						ListModel1.class);
				// A null parse result becomes an empty list, so no rows are built and the loader
				// is still removed.
				if (pblims == null) pblims = new ArrayList<>();
				// Marks the first row so only the rows after it get a top margin.
				boolean isFirst = true;
				for (final ListModel1 pblim : pblims) { // big view
					@SuppressLint("InflateParams")
					RelativeLayout photobooklist_item = (RelativeLayout) View
							.inflate(PhotoBookListImage.this,
									R.layout.pbli_item_download, null);

					RelativeLayout rl_loading = (RelativeLayout) photobooklist_item
							.findViewById(R.id.rl_loading);
					// These rows have nothing to download, so the overlay from the shared layout
					// is hidden.
					rl_loading.setVisibility(View.GONE);

					SimpleDraweeView dv_pbl_item = (SimpleDraweeView) photobooklist_item
							.findViewById(R.id.dv_pbl_item);
					Uri uri = Uri.parse("http://cdn.example/"
							+ pblim.getImgurl());
					dv_pbl_item.setImageURI(uri);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dv_pbl_item
							.getLayoutParams();
					// Width is the screen width minus 10 dp; on a 1080 px screen where
					// convertDIP2PX(10) gives 30, that is 1050.
					layoutParams.width = UIUtil.getScreenSize(PhotoBookListImage.this)[0]
							- UIUtil.getInstance(PhotoBookListImage.this)
									.convertDIP2PX(10);
					// Keeps a 1125 by 905 aspect ratio: width 1050 gives (int)(1050 / 1125f *
					// 905f) = 844.
					layoutParams.height = (int) (layoutParams.width / 1125f * 905f);
					if (isFirst) {
						isFirst = false;
					} else {
						// A 5 dp gap separates each row from the one above it.
						layoutParams.topMargin = UIUtil.getInstance(
								PhotoBookListImage.this).convertDIP2PX(5);
					}
					dv_pbl_item.setLayoutParams(layoutParams);
					dv_pbl_item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(PhotoBookListImage.this,
									PhotoBookListImageDetail.class);
							// Copying into an ArrayList gives a Serializable value for the extra,
							// which the detail screen reads back with
							// getSerializableExtra("details").
							intent.putExtra("details", new ArrayList<ListModel1.DetailsBean>(pblim.getDetails()));
							startActivity(intent);
						}
					});
					ll_pbl_main.addView(photobooklist_item);
				}
				// Runs once all rows are added, including when the list is empty.
				removeLoad();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				load.showFailed(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						load.showLoading();
						// Shows loading again and repeats the request, which also creates a new
						// RequestUtil.
						initData();
					}
				});
			}
		});
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_pbl_main = (LinearLayout) findViewById(R.id.ll_pbl_main);
		sv_pbl_main = (ScrollView) findViewById(R.id.sv_pbl_main);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests filed under TAG, such as the list request, once the activity is
		// destroyed.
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
