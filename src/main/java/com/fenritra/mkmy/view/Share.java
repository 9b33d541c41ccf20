package com.fenritra.mkmy.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.fenritra.mkmy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Share screen opened from the previews (a work: its json id and type) and from Recommend (the
 * user's phone, type "recommend"). It holds the ShareCore panel with the extras "shareId" and
 * "shareType" as arguments.
 */
public class Share extends FragmentActivity implements View.OnClickListener {

	LinearLayout ll_titlebar_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		PushAgent.getInstance(this).onAppStart();

		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		if (savedInstanceState == null) {
			ShareCore sc = new ShareCore();
			Bundle data = new Bundle();
			data.putString("shareId", getIntent().getStringExtra("shareId"));
			data.putString("shareType", getIntent().getStringExtra("shareType"));
			sc.setArguments(data);
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_share_panel, sc, "sc").commit();
		}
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
