/*
 * Shows one photo-wall template, passed in the "info" extra, as an endlessly looping image pager
 * with a dot indicator, a table of key/value rows and a start button. onCreate reads the model
 * before initView and initInfos run, and initInfos relies on the views that initView looks up.
 * Pressing start downloads the template zip, reads the main.json beside it into a Work and opens
 * ChoosePhotoAlbum with it. If that parse fails, the download folder is deleted and the user is
 * sent back to PhotoWallList.
 */
package com.fenritra.mkmy.view.photowall;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.ListModel;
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
import java.util.Map;

public class PhotoWallInfo extends FragmentActivity implements View.OnClickListener {

	String TAG = "PhotoWallInfo";
	LinearLayout ll_titlebar_left;
	LinearLayout ll_rahmen_info;
	AutoScrollViewPager vp_rahmen_images;
	RadioGroup rg_rahmen_point;
	TextView tv_rahmen_start;
	ListModel model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photowalllist_info);
		PushAgent.getInstance(this).onAppStart();
		model = (ListModel) getIntent().getSerializableExtra("info");
		initView();
		initInfos();
	}

	private void initInfos() {
		// datas holds one entry per image and sets the number of dots and the modulo for the
		// current dot; views may hold copies and sets the pager's wraparound.
		final List<String> datas = new ArrayList<String>();
		final List<LinearLayout> views = new ArrayList<LinearLayout>();
		for (String content : model.getContent()) {
			LinearLayout ll = (LinearLayout) View.inflate(PhotoWallInfo.this,
					R.layout.photobooklist_info_item, null);
			SimpleDraweeView dv = (SimpleDraweeView) ll
					.findViewById(R.id.dv_pbl_item);
			dv.setAspectRatio(1.2f);
			Uri uri = Uri.parse("http://cdn.example/" + content);
			dv.setImageURI(uri);
			views.add(ll);
			datas.add(content);
		}
		// With a single image, the touch listener consumes every event, so the pager cannot be
		// swiped.
		if (views.size() == 1) {
			vp_rahmen_images.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		} else if (views.size() == 2 || views.size() == 3) {
			// Two or three images get a second set of page views, so views grows to 4 or 6.
			// instantiateItem detaches a view from its parent before adding it, so with so few
			// views one instance could be needed at two neighbouring positions at once. The copies
			// give those positions distinct views and keep the same image order.
			for (String content : model.getContent()) {
				LinearLayout ll = (LinearLayout) View.inflate(
						PhotoWallInfo.this, R.layout.photobooklist_info_item,
						null);
				SimpleDraweeView dv = (SimpleDraweeView) ll
						.findViewById(R.id.dv_pbl_item);
				dv.setAspectRatio(1.2f);
				Uri uri = Uri.parse("http://cdn.example/" + content);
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
				// The huge count makes paging look endless; instantiateItem folds every position
				// back into views.
				return Integer.MAX_VALUE;
			}

			// Nothing is removed here; a view stays attached until instantiateItem moves it to a
			// new position.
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

				// For example, with 4 views, position 1073741822 maps to index 2, the copy of the
				// first image.
				position = position % views.size();
				if (position < 0) {
					position = views.size() + position;
				}
				LinearLayout view = views.get(position);
				ViewParent vp = view.getParent();
				if (vp != null) {
					ViewGroup parent = (ViewGroup) vp;
					parent.removeView(view);
				}
				container.addView(view);
				return view;
			}
		});
		if (views.size() == 1) {
			vp_rahmen_images.setCurrentItem(0);
		} else {
			// Starts near the middle of the int range at a multiple of datas.size(), so the first
			// image shows and the user can swipe both ways. With 2 images, 1073741823 % 2 is 1,
			// giving 1073741822; with 3 images the remainder is 0.
			vp_rahmen_images.setCurrentItem(1073741823 - 1073741823
					% datas.size());
		}
		for (int i = 0; i < datas.size(); i++) {
			RadioButton rb_main_banner_item = (RadioButton) View.inflate(
					PhotoWallInfo.this, R.layout.rb_main_banner_item, null);
			rg_rahmen_point.addView(rb_main_banner_item);
			if (i == 0) {
				rb_main_banner_item.setChecked(true);
			}
		}
		vp_rahmen_images.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// When a swipe settles, getCurrentItem holds the target page. Taking it modulo
				// datas.size() picks the matching dot, which works because the copied views repeat
				// with the same period.
				if (arg0 == ViewPager.SCROLL_STATE_SETTLING) {
					((RadioButton) rg_rahmen_point.getChildAt(vp_rahmen_images
							.getCurrentItem() % datas.size())).setChecked(true);
				}
			}
		});

		for (Map.Entry<String, String> entry : model.getInfo().entrySet()) {
			View view = View
					.inflate(PhotoWallInfo.this, R.layout.list_info_item, null);
			TextView tv_key = (TextView) view.findViewById(R.id.tv_key);
			TextView tv_value = (TextView) view.findViewById(R.id.tv_value);
			tv_key.setText(entry.getKey());
			tv_value.setText(entry.getValue());
			ll_rahmen_info.addView(view);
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
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Empties the application-wide list of chosen images each time this screen starts.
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
			// Downloads the zip named by the model's detail; onDone expects main.json to sit in
			// the same folder as the returned file.
			ru.getFile(false, detail, "zip", null, new RequestUtil.OnDonelistener() {

				@Override
				public void onDone(File file) {
					try {
						File jsonFile = new File(file.getParent()
								+ "/main.json");
						String json = RequestUtil.getJson(jsonFile);
						LogUtils.e("load json = " + json);
						Work work = JSON.parseObject(json, Work.class);
						// Stamps the zip name and the current time in milliseconds on the Work
						// before handing it to the album picker.
						work.setFatherzip(file.getName());
						work.setTime(String.valueOf(System.currentTimeMillis()));
						Intent intent = new Intent(PhotoWallInfo.this,
								ChoosePhotoAlbum.class);
						intent.putExtra("work", work);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						// 模板文件已损坏，已删除。
						ScApplication.getInstance().showToast("模板文件已损坏,请重新下载此模板");
						// Deletes the whole template folder so the next attempt downloads it
						// again. It then returns to PhotoWallList with FLAG_ACTIVITY_CLEAR_TOP,
						// which clears the activities above an existing instance.
						RequestUtil ru = new RequestUtil();
						ru.deleteFolderSafely(file.getParentFile());
						Intent intent = new Intent(PhotoWallInfo.this,
								PhotoWallList.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			}, null);

			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session reporting; this call is paired with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
