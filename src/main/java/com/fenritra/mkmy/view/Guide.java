/*
 * Shows a full-screen intro screen built on a ConvenientBanner with three pages and a dot
 * indicator. It starts push and analytics tracking as the activity's lifecycle runs. onCreate
 * looks up the banner before it fills the pages, because the page setup uses that reference.
 */
package com.fenritra.mkmy.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.GuideHolderLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class Guide extends FragmentActivity implements View.OnClickListener{
	String TAG="Guide";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		PushAgent.getInstance(this).onAppStart();

		// initView must run first, or cb_guide is still null when initData calls it.
		initView();
		initData();
	}

	List<Integer> datas = new ArrayList<Integer>();
	private void initData() {
		datas.add(R.drawable.guide1);
		datas.add(R.drawable.guide2);
		datas.add(R.drawable.guide3);

		// Each empty RelativeLayout is the data item for one page, so the banner shows three
		// pages, and GuideHolderLayout builds each page's view.
		ArrayList<View> customViewList = new ArrayList<>();
		customViewList.add(new RelativeLayout(this));
		customViewList.add(new RelativeLayout(this));
		customViewList.add(new RelativeLayout(this));

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT
			);
		cb_guide.setLayoutParams(rlp);
		cb_guide.setPages(
				new CBViewHolderCreator<GuideHolderLayout>() {
					@Override
					public GuideHolderLayout createHolder() {
						return  new GuideHolderLayout();
					}
				}, customViewList)
				.setPageIndicator(new int[]{R.drawable.cicle_banner_dian_blur, R.drawable.cicle_banner_dian_focus});

	}
	ConvenientBanner cb_guide;

	private void initView() {
		cb_guide = (ConvenientBanner) findViewById(R.id.cb_guide);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This call pairs with MobclickAgent.onPause below, so analytics time the session while
		// the screen is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
