/*
 * Displays seven fixed question-and-answer pairs as HTML-styled text under a header image, plus a
 * title bar area that closes the screen. onCreate inflates the layout, reports app start to the
 * push agent, wires the back button through initView, sets the image's aspect ratio and then
 * renders the text. Html.fromHtml turns the font tags into colored spans and the br tags into line
 * breaks, so questions show in orange and answers in gray. onResume and onPause report the visible
 * period to the analytics agent.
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

public class About_cjwt extends FragmentActivity implements View.OnClickListener {
	LinearLayout ll_titlebar_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_cjwt);
		PushAgent mPushAgent = PushAgent.getInstance(this);

		mPushAgent.onAppStart();
		
		initView();
		
		SimpleDraweeView dv_about = (SimpleDraweeView) findViewById(R.id.dv_about);
		// The drawee's height follows its width divided by 1.55, so a view 310 px wide is laid out
		// 200 px tall.
		dv_about.setAspectRatio(1.55f);

		TextView tv_about_info1 = (TextView) findViewById(R.id.tv_about_info1);
		// Each question ends with one br and each answer with two, which leaves a blank line
		// between pairs. Contact values inside an answer reuse the question color so they stand
		// out from the gray text.
		tv_about_info1
				.setText(Html
						.fromHtml("<font color=\"#FF5C03\">Q1.美刻美印的产品是什么材质的？</font><br/><font color=\"#707070\">我们的产品全部使用环保材料，纸制品均采用进口环保纸张，相框产品采用原木制成，手机壳采用国际环保pc，印刷工艺及制作流程全部符合国际安全环保标准，精选高档环保包装，无污染，对人体无伤害。</font><br/><br/><font color=\"#FF5C03\">Q2.下单后什么时候可以收到?</font><br/><font color=\"#707070\">我们的产品每件均是个性化定制，通常2-7日之内（港澳台及边远地区除外）可以送达到您的手上。如需加快配送速度，请选择顺丰快递，通常1-3日内可送达。</font><br/><br/><font color=\"#FF5C03\">Q3.我能查询发货状态么？</font><br/><font color=\"#707070\">我们在发出产品的时候会把快递单号以短信形式发送到您的手机上，您可以随时查询订单状态。美好的事物需要时间等待。</font><br/><br/><font color=\"#FF5C03\">Q4.如果有特殊需求比如特定礼物可以加急制作么？</font><br/><font color=\"#707070\">美刻美印尽心满足您。请关注微信公众号PHOTOPRINTS，留言您的注册手机号和需求，我们的工作人员会及时跟您沟通处理。</font><br/><br/><font color=\"#FF5C03\">Q5.我同时订购了几件产品是一起发货么？</font><br/><font color=\"#707070\">如果您同时订购了两件以上产品，我们一般会为您一起寄出，如果您需要尽快收到可以选择单独发货，请关注微信公众号PHOTOPRINTS，留言您的注册手机号和需求，我们会尽力为您服务。</font><br/><br/><font color=\"#FF5C03\">Q6.收到产品后有任何问题要怎么处理？</font><br/><font color=\"#707070\">如果有任何质量问题，请随时与我们的客服联系。我们的客服电话是</font><font color=\"#FF5C03\">010-12345678</font><font color=\"#707070\">，微信公众号PHOTOPRINTS，或者通过电子邮件</font><font color=\"#FF5C03\">support@mail.example</font><br/><font color=\"#707070\">与我们联系，我们会及时解决您的问题。如果您有任何意见和建议，也请和我们沟通。</font><br/><br/><font color=\"#FF5C03\">Q7.客服的工作时间？</font><br/><font color=\"#707070\">我们的工作时间是周一至周五9：30-6：30，欢迎您在工作时间向我们咨询。</font><br/>"));
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the title bar has a case; any other clicked view falls to default and is ignored.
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
		// Must mirror the onResume call, or the analytics agent would not see this screen leave
		// the foreground.
		MobclickAgent.onPause(this);
	}
}
