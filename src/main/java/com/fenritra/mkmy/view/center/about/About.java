/*
 * Shows an about screen whose tappable rows each open another screen, plus a title bar area that
 * closes this one. onCreate inflates the layout, reports app start to the push agent, binds views
 * through initView, and then fills the header with the app name and the version from
 * ScApplication. initView has to run first because tv_about_info stays null until it is looked up.
 * All clicks go through onClick, which switches on the view id. onResume and onPause mark the
 * visible period for the analytics agent.
 */
package com.fenritra.mkmy.view.center.about;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.ScApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class About extends FragmentActivity implements View.OnClickListener {
	/**
	 * Title bar back area; clicking it finishes this activity and returns to the previous screen.
	 */
	LinearLayout ll_titlebar_left;
	TextView tv_info1, tv_info2, tv_info3, tv_info4, tv_info5, tv_info6,
			tv_info8;
	TextView tv_about_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		PushAgent mPushAgent = PushAgent.getInstance(this);

		mPushAgent.onAppStart();

		initView();

		String vname = ScApplication.getInstance().getVersionName();
		// The version is joined after a single space, so a version name of 2.1 gives the app name
		// followed by " 2.1".
		tv_about_info.setText("美刻美印 " + vname);

	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		tv_info1 = (TextView) findViewById(R.id.tv_info1);
		tv_info1.setOnClickListener(this);

		tv_info2 = (TextView) findViewById(R.id.tv_info2);
		tv_info2.setOnClickListener(this);

		tv_info3 = (TextView) findViewById(R.id.tv_info3);
		tv_info3.setOnClickListener(this);

		tv_info4 = (TextView) findViewById(R.id.tv_info4);
		tv_info4.setOnClickListener(this);

		tv_info5 = (TextView) findViewById(R.id.tv_info5);
		tv_info5.setOnClickListener(this);

		tv_info6 = (TextView) findViewById(R.id.tv_info6);
		tv_info6.setOnClickListener(this);

		tv_info8 = (TextView) findViewById(R.id.tv_info8);
		tv_info8.setOnClickListener(this);

		tv_about_info = (TextView) findViewById(R.id.tv_about_info);
	}

	@Override
	public void onClick(View v) {
		// Each handled id starts exactly one target activity; ids without a case reach default and
		// do nothing.
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			finish();
			break;
		case R.id.tv_info1:
			startActivity(new Intent(this, About_hd.class));
			break;
		case R.id.tv_info8:
			startActivity(new Intent(this, About_td.class));
			break;
		case R.id.tv_info2:
			startActivity(new Intent(this, About_cp.class));
			break;
		case R.id.tv_info3:
			startActivity(new Intent(this, About_ps.class));
			break;
		case R.id.tv_info4:
			startActivity(new Intent(this, About_cjwt.class));
			break;
		case R.id.tv_info5:
			startActivity(new Intent(this, About_lxwm.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume call so the analytics session for this screen closes when it
		// leaves the foreground.
		MobclickAgent.onPause(this);
	}

}
