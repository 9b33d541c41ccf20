/*
 * Shows a referral screen that explains the coupon reward and lets the user share an invitation.
 * onCreate inflates the layout, reports app start to the push SDK, binds the views in initView,
 * and then fills the two description lines in initData. The submit button opens Share with the
 * current user's phone as the share id. The back area closes the screen, and onResume and onPause
 * report the page to the analytics SDK.
 */
package com.fenritra.mkmy.view.center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.view.Share;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Recommend extends Activity implements OnClickListener {

	LinearLayout ll_titlebar_left;
	TextView tv_rec_info1;
	TextView tv_rec_info2;
	TextView tv_rec_submit;
	private ImageView iv_pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		PushAgent.getInstance(Recommend.this).onAppStart();
		initView();
		// This must run after initView, because it writes to TextViews that initView looks up.
		initData();
	}

	private void initData() {
		// Html.fromHtml turns the font tags into coloured spans, so the amount 30 shows in the
		// accent colour between grey text.
		tv_rec_info1.setText(Html.fromHtml("<font color=\"#707070\">推荐新朋友，对方可获得</font><font color=\"#FF5C03\">30</font><font color=\"#707070\">元优惠券</font>"));
		tv_rec_info2.setText(Html.fromHtml("<font color=\"#707070\">好友完成首单消费后，自己可获得</font><font color=\"#FF5C03\">30</font><font color=\"#707070\">元优惠券</font>"));
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		tv_rec_info1 = (TextView) findViewById(R.id.tv_rec_info1);
		tv_rec_info2 = (TextView) findViewById(R.id.tv_rec_info2);

		tv_rec_submit = (TextView) findViewById(R.id.tv_rec_submit);
		tv_rec_submit.setOnClickListener(this);
		
		iv_pic = (ImageView) findViewById(R.id.iv_pic);
		//设置宽高比
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_pic.getLayoutParams();
		// The width is the first entry of the array returned by UIUtil.getScreenSize.
		layoutParams.width = UIUtil.getScreenSize(Recommend.this)[0];
		// This keeps a 750:643 width-to-height ratio, and the int cast truncates. For example, a
		// width of 1080 gives 1080/750 × 643 = 925.92, so the height is 925.
		layoutParams.height = (int) ((layoutParams.width/750f)*643);
		iv_pic.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			finish();
			break;
		case R.id.tv_rec_submit:
			User user = ScApplication.getInstance().getUser_2();
			Intent intent = new Intent(this, Share.class);
			// The current user's phone number is sent as the share identifier, with type
			// "recommend" telling Share which kind of content to build.
			intent.putExtra("shareId", user.getPhone());
			intent.putExtra("shareType", "recommend");
			startActivity(intent);
			break;
		}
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
