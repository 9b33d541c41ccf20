/*
 * Presents a static layout and finishes when the back area in the title bar is tapped;
 * setContentView runs first so initView can find that view, and Umeng analytics is told of each
 * resume and pause.
 */
package com.fenritra.mkmy.view.center.about;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.fenritra.mkmy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Team screen with an image and one block of text, both in the layout. Only the back area reacts to
 * clicks.
 */
public class About_td extends FragmentActivity implements View.OnClickListener {
	LinearLayout ll_titlebar_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_td);
		PushAgent.getInstance(this).onAppStart();

		initView();
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Any other clicked id falls through to default and is ignored, since only the back area
		// is given this listener.
		case R.id.ll_titlebar_left:
			finish();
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
