/*
 * Shows a header image with three lines of colored HTML text under it, plus a title bar area that
 * closes the screen. Setup runs in the same order as the sibling about screens: layout, push
 * start, back button, image ratio, then text. Analytics timing is bracketed by onResume and
 * onPause.
 */
package com.fenritra.mkmy.view.center.about;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class About_hd extends FragmentActivity implements View.OnClickListener {
	LinearLayout ll_titlebar_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_hd);
		PushAgent mPushAgent = PushAgent.getInstance(this);

		mPushAgent.onAppStart();
		
		initView();

		SimpleDraweeView dv_about = (SimpleDraweeView) findViewById(R.id.dv_about);
		// Width to height is 1.55, so a view 620 px wide is laid out 400 px tall.
		dv_about.setAspectRatio(1.55f);

		TextView tv_about_info1 = (TextView) findViewById(R.id.tv_about_info1);
		// Two font spans share one line: gray lead-in text, then the account name in the highlight
		// color.
		tv_about_info1
				.setText(Html
						.fromHtml("<font color=\"#707070\">请扫上面二维码或搜索</font><font color=\"#FF5C03\">PHOTOPRINTS</font>"));
		TextView tv_about_info2 = (TextView) findViewById(R.id.tv_about_info2);
		tv_about_info2
				.setText(Html
						.fromHtml("<font color=\"#707070\">关注我们的微信公众号</font>"));
		TextView tv_about_info3 = (TextView) findViewById(R.id.tv_about_info3);
		tv_about_info3
				.setText(Html
						.fromHtml("<font color=\"#707070\">每月都有奖品丰厚的活动。</font>"));
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the title bar is the only handled click and simply finishes the activity.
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

		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
