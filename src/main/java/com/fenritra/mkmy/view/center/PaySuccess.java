/*
 * Confirms a payment. It shows the order number from the "pid" extra, sizes the picture to one
 * third of the screen width, and embeds a share panel fragment that gets the shareId and shareType
 * extras. The fragment is added under the tag "sc" so that onActivityResult can find it and pass
 * it results from screens started for sharing. The title-bar buttons lead to the order list or to
 * the main screen, and both finish this screen.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.ShareCore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class PaySuccess extends FragmentActivity implements View.OnClickListener {
	
	LinearLayout ll_titlebar_left;
	LinearLayout ll_titlebar_right;
	
	TextView tv_order_id;
	ImageView iv_pic; // 文字下方的图片	

	String TAG = "Share";
	
	String shareId;
	String shareType;
	String orderId;
	
	ShareCore sc; // 分享面板
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paysuccess);
		PushAgent.getInstance(this).onAppStart();
		
		shareId = getIntent().getStringExtra("shareId");
		shareType = getIntent().getStringExtra("shareType");
		orderId = getIntent().getStringExtra("pid");
		
		initView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Found by the "sc" tag given in initView rather than through the sc field, then given the
		// result unchanged.
		ShareCore sc = (ShareCore)getSupportFragmentManager().findFragmentByTag("sc");
		sc.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initView(){
		ll_titlebar_left = (LinearLayout)findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout)findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		
		tv_order_id = (TextView)findViewById(R.id.tv_order_id);
		tv_order_id.setText("订单编号: " + orderId);
		
		iv_pic = (ImageView)findViewById(R.id.iv_pic);
		// 图片高度为屏幕宽度的1/3
		int width = UIUtil.getScreenSize(this)[0];
		// Height is a third of the screen width: a width of 1080 px gives a 1080×360 picture.
		int height = (int)(width/3f);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		iv_pic.setLayoutParams(layoutParams);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		sc = new ShareCore();
		Bundle data = new Bundle();
		data.putString("shareId", shareId);
		data.putString("shareType", shareType);
		sc.setArguments(data);
		
		// Replaces whatever is in the share container and registers the fragment under "sc", which
		// onActivityResult relies on.
		transaction.replace(R.id.ll_share_wrapper, sc, "sc");
		transaction.commitAllowingStateLoss();	
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ll_titlebar_left: // 查看订单
				// Opens the order list and finishes this screen; back from the order list then
				// leads to Main.
				startActivity(new Intent(this,Order.class));
				finish();
				break;
			case R.id.ll_titlebar_right: // 完成-主页
				startActivity(new Intent(this,Main.class));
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
