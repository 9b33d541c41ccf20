/*
 * Renders a contact screen: a header image above one HTML block of section titles and contact
 * details, plus a title bar area that closes the screen. onCreate inflates the layout, notifies
 * the push agent, binds the back button through initView, sizes the image and then sets the text.
 * onResume and onPause report the visible time to the analytics agent.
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

public class About_lxwm extends FragmentActivity implements View.OnClickListener {
	LinearLayout ll_titlebar_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_lxwm);
		PushAgent mPushAgent = PushAgent.getInstance(this);

		mPushAgent.onAppStart();
		
		initView();

		SimpleDraweeView dv_about = (SimpleDraweeView) findViewById(R.id.dv_about);
		// This image uses a 1.46 width to height ratio, not the 1.55 of the sibling screens, so a
		// view 730 px wide is laid out 500 px tall.
		dv_about.setAspectRatio(1.46f);

		TextView tv_about_info1 = (TextView) findViewById(R.id.tv_about_info1);
		// Section titles and every phone number or address use the highlight color, while
		// descriptions are gray. A pair of br tags separates each section from the next.
		tv_about_info1.setText(Html
				.fromHtml("<font color=\"#707070\">欢迎大家关注微信公众号：</font><font color=\"#FF5C03\">PHOTOPRINTS</font><font color=\"#707070\">、微博：</font><font color=\"#FF5C03\">美刻美印</font><font color=\"#707070\">获取最新优惠信息。</font><br/><br/><font color=\"#FF5C03\">联系电话</font><br/><font color=\"#707070\">如有任何疑问，请随时致电</font><font color=\"#FF5C03\">010-12345678</font><br/><br/><font color=\"#FF5C03\">客户服务</font><br/><font color=\"#707070\">如果您对产品有任何建议，请联系</font><br/><font color=\"#FF5C03\">support@mail.example</font><br/><br/><font color=\"#FF5C03\">商务合作</font><br/><font color=\"#707070\">商务、媒体及其他事务，请联系</font><br/><font color=\"#FF5C03\">business@mail.example</font><br/><br/><font color=\"#FF5C03\">加入我们</font><br/><font color=\"#707070\">如果您是设计达人或技术大牛，请投简历</font><br/><font color=\"#FF5C03\">jobs@mail.example</font>"));
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the title bar id has a case; clicks on any other view reach default and do nothing.
		switch (v.getId()) {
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
