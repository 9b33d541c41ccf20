/*
 * Shows the details of one frame template passed in the "info" extra. The screen has a looping
 * image pager with indicator dots, a key/value list built from the template's JSON info, and a
 * start button. onCreate binds the views before initInfos fills the pager, dots and list. The
 * start button downloads the template zip, builds a Work from the main.json beside it and passes
 * it to ChoosePhotoAlbum. If that file cannot be read, its folder is deleted and the user is sent
 * back to RahmenList.
 */
package com.fenritra.mkmy.view.rahmen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.AutoScrollViewPager;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoAlbum;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RahmenInfo extends FragmentActivity implements View.OnClickListener {
	String TAG = "RahmenInfo";

	AutoScrollViewPager vp_rahmen_images;
	RadioGroup rg_rahmen_point;
	LinearLayout ll_rahmen_info;
	/**
	 * Template being shown, read once from the "info" intent extra in onCreate.
	 */
	ListModel1.DetailsBean model;
	LinearLayout ll_titlebar_left;
	TextView tv_rahmen_start;
	private TextView tv_title_center;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.photowalllist_info);
		PushAgent.getInstance(this).onAppStart();

		model = (ListModel1.DetailsBean) getIntent().getSerializableExtra(
				"info");
		// Must run before initInfos, which writes into the views bound here.
		initView();
		initInfos();
	}

	/**
	 * 初始化页面信息
	 */
	private void initInfos() {
		// datas holds one entry per image and drives the dot count and dot index, while views may
		// hold duplicate pages.
		final List<String> datas = new ArrayList<String>();
		final List<LinearLayout> views = new ArrayList<LinearLayout>();
		for (String content : model.getContent()) {

			LinearLayout ll = (LinearLayout) View.inflate(RahmenInfo.this,
					R.layout.photobooklist_info_item, null);

			SimpleDraweeView dv = (SimpleDraweeView) ll
					.findViewById(R.id.dv_pbl_item);
			dv.setAspectRatio(6f / 5);
			Uri uri = Uri.parse("http://static.photoprint.example/" + content);
			dv.setImageURI(uri);
			views.add(ll);
			datas.add(content);
		}
		// With a single page the touch listener returns true, so every touch is consumed and the
		// pager cannot be swiped.
		if (views.size() == 1) {
			vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}

			});
		} else if (views.size() == 2 || views.size() == 3) {
			// With two or three images a second set of pages is inflated, so views holds 4 or 6
			// pages while datas keeps 2 or 3. Neighbouring pager positions then map to different
			// View objects.
			for (String content : model.getContent()) {

				LinearLayout ll = (LinearLayout) View.inflate(RahmenInfo.this,
						R.layout.photobooklist_info_item, null);

				SimpleDraweeView dv = (SimpleDraweeView) ll
						.findViewById(R.id.dv_pbl_item);
				dv.setAspectRatio(6f / 5);
				Uri uri = Uri.parse("http://static.photoprint.example/" + content);
				dv.setImageURI(uri);
				views.add(ll);
			}
		}
		vp_rahmen_images.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				// A near-endless count makes the pager loop; instantiateItem maps each position
				// back onto views by modulo.
				return Integer.MAX_VALUE;
			}

			// Pages are never removed here; instantiateItem detaches a page from its old parent
			// before adding it again.
			@Override
			public void destroyItem(ViewGroup container, int position,
									Object object) {

			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Guards against a negative remainder, which Java's % gives for a negative left
				// operand.
				int i = position % views.size();
				if (i < 0) {
					i += views.size();
				}
				LinearLayout view = views.get(i);
				ViewParent vp = view.getParent();
				if (vp != null) {
					ViewGroup parent = (ViewGroup) vp;
					parent.removeView(view);
				}
				container.addView(view);

				return view;
			}
		});
		// The start position is a multiple of datas.size(), so the first dot matches. With 4
		// images: MAX_VALUE/2 = 1073741823, 1073741823 % 4 = 3, so it starts at 1073741820 and
		// 1073741820 % 4 = 0.
		if (views.size() == 1) {
			vp_rahmen_images.setCurrentItem(0);
		} else
			vp_rahmen_images.setCurrentItem(Integer.MAX_VALUE / 2
					- Integer.MAX_VALUE / 2 % datas.size());
		// Dots are added only when there is more than one image, and the first one starts checked.
		if (datas.size() > 1) {
			for (int i = 0; i < datas.size(); i++) {
				RadioButton rb_main_banner_item = (RadioButton) View.inflate(
						this, R.layout.rb_main_banner_item, null);
				rg_rahmen_point.addView(rb_main_banner_item);
				if (i == 0) {
					rb_main_banner_item.setChecked(true);
				}
			}
			vp_rahmen_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
										   int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// The dot is updated when the pager starts settling, using the current item
					// modulo the image count (not the page count).
					if (state == ViewPager.SCROLL_STATE_SETTLING) {
						((RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images.getCurrentItem() % datas.size())).setChecked(true);
					}

				}
			});
		}
		// Rows follow the order of RequestUtil.infoNames, and names whose value is empty or
		// missing get no row.
		JSONObject object = JSONObject.parseObject(model.getInfo());
		for (String name : RequestUtil.infoNames) {
			String value = object.getString(name);
			if (!TextUtils.isEmpty(value)) {

				View infoLayout = View.inflate(this, R.layout.list_info_item,
						null);
				TextView text = (TextView) infoLayout.findViewById(R.id.tv_key);
				TextView info = (TextView) infoLayout
						.findViewById(R.id.tv_value);
				text.setText(name);
				info.setText(value);
				ll_rahmen_info.addView(infoLayout);
			}
		}
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_rahmen_info = (LinearLayout) findViewById(R.id.ll_rahmen_info);
		vp_rahmen_images = (AutoScrollViewPager) findViewById(R.id.vp_rahmen_images);
		rg_rahmen_point = (RadioGroup) findViewById(R.id.rg_rahmen_point);
		tv_rahmen_start = (TextView) findViewById(R.id.tv_rahmen_start);
		tv_rahmen_start.setOnClickListener(this);
		tv_title_center = (TextView) findViewById(R.id.tv_title_center);
		tv_title_center.setText("相框");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The shared chosen-image list is cleared every time this screen becomes visible,
		// including on return from the album picker.
		ScApplication.getInstance().getChooseImages().clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_titlebar_left:
				finish();
				break;
			case R.id.tv_rahmen_start:
				String detail = model.getDetail();
				LogUtils.e("detail = " + detail);
				RequestUtil ru = new RequestUtil();
				// Requests the template zip for this template's detail value with the first flag
				// set to false.
				ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {

					@Override
					public void onDone(File file) {
						try {
							// The template's description is read from main.json in the same folder
							// as the downloaded file.
							File jsonFile = new File(file.getParent()
									+ "/main.json");
							String json = RequestUtil.getJson(jsonFile);
							LogUtils.e("load json = " + json);
							Work work = JSON.parseObject(json, Work.class);
							// The Work records the zip's file name, the current time in
							// milliseconds and this template's binding before it is handed on.
							work.setFatherzip(file.getName());
							work.setTime(String.valueOf(System
									.currentTimeMillis()));
							work.setBinding(model.getBinding());
							Intent intent = new Intent(RahmenInfo.this,
									ChoosePhotoAlbum.class);
							intent.putExtra("work", work);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
							// Any failure while reading or parsing deletes the template's whole
							// folder, so the next attempt downloads it again.
							RequestUtil ru = new RequestUtil();
							ru.deleteFolderSafely(file.getParentFile());
							Intent intent = new Intent(RahmenInfo.this,
									RahmenList.class);
							// CLEAR_TOP returns to an existing RahmenList in the task and finishes
							// the activities above it, including this one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				},null);

				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking: onResume and onPause must be called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
