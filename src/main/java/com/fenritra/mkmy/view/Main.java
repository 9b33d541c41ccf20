package com.fenritra.mkmy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.BannerHolderView;
import com.fenritra.mkmy.model.Tetui;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.VersionModel;
import com.fenritra.mkmy.ui.AutoScrollViewPager;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.MainScrollView;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.center.Discount;
import com.fenritra.mkmy.view.center.Login;
import com.fenritra.mkmy.view.center.MineWorks;
import com.fenritra.mkmy.view.center.Order;
import com.fenritra.mkmy.view.center.Recommend;
import com.fenritra.mkmy.view.center.about.About;
import com.fenritra.mkmy.view.deskcalendar.DeskCalendarList;
import com.fenritra.mkmy.view.lightalbum.LightAlbumList;
import com.fenritra.mkmy.view.lomocard.LomoCardList;
import com.fenritra.mkmy.view.magazine.MagazineListImage;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumList;
import com.fenritra.mkmy.view.mug.MugListDetail;
import com.fenritra.mkmy.view.photobook.PhotoBookListImage;
import com.fenritra.mkmy.view.photoprint.PhotoprintList;
import com.fenritra.mkmy.view.photowall.PhotoWallList;
import com.fenritra.mkmy.view.rahmen.RahmenList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Main extends FragmentActivity implements View.OnClickListener {

	SimpleDraweeView dv_userIcon;// 用户头像
	TextView tv_username;

	LinearLayout ll_menu_logout, ll_my_production, ll_titlebar_left,
			ll_shopping_trolley, ll_about_us, ll_coupons, ll_historical_orders,
			ll_recommend;
	MainScrollView sv_main;
	FrameLayout fl_load;
	RelativeLayout rl_main_book, rl_main_magazine, rl_main_photo_shell,
			rl_main_rahmen, rl_main_mug, rl_main_magnet_rahmen,
			rl_main_photo_wall, rl_main_deskCalendar, rl_main_lomo_card,
			rl_main_light_album, rl_main_photoprint;
	TextView tv_main_book, tv_main_magazine, tv_main_photo_shell,
			tv_main_rahmen, tv_main_mug, tv_main_magnet_rahmen,
			tv_main_photo_wall, tv_main_deskCalendar, tv_main_lomo_card,
			tv_main_light_album, tv_main_photoprint;
	List<android.widget.ImageView> images;
	ImageView img_main_deskCalendar, img_main_lomo_card, img_main_book,
			img_main_magazine, img_main_rahmen, img_main_magnet_rahmen,
			img_main_light_album, img_main_photo_shell, img_main_mug,
			img_main_photo_wall, img_main_photoprint;
	List<String> list_item_name;

	SlidingMenu menu;
	ConvenientBanner cb_main_banner;
	AutoScrollViewPager vp_main_banner;
	RadioGroup rg_main_point;
	List<Tetui> items;
	int[] location;

	RequestUtil ru;

	/**
	 * Holds the activity itself so that the download callback can pass a Context to autoInstall.
	 */
	private Context mContext;
	Load load;

	/**
	 * Time in milliseconds of the last back press that showed the exit hint; 0 means the first
	 * press always shows the hint.
	 */
	long mExitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: initView finds cb_main_banner and fl_load, initLoad creates
		// load, and initBanner needs all three plus ru. initBanner's error path calls
		// load.showFailed.
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.main);
		// The two values are used later: index 0 sizes the parallax margin and image loads, and
		// index 1 divided by 4 is each tile image's height.
		location = UIUtil.getScreenSize(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// Push registration only logs the id it receives; nothing else here reads it.
		mPushAgent.enable(new IUmengRegisterCallback() {

			@Override
			public void onRegistered(String registrationId) {
				LogUtils.e("registrationId = " + registrationId);
			}
		});
		PushAgent.getInstance(this).onAppStart();
		ru = new RequestUtil();
		initView();
		initLoad();
		initBanner();
		initMenu();
		if (!LogUtils.allowE) {
			checkVersion();
		}
	}

	/**
	 * Handed to ru.getFile on each confirm tap and set to true on the UI thread once a download
	 * has finished; how getFile uses it is decided inside RequestUtil.
	 */
	boolean exists = false;
	private void checkVersion() {
		// Tagged with TAG, so onDestroy cancels this request if it is still pending.
		ru.getVersion(TAG, new Response.Listener<String>() {

			private ScDialog dialog;

			@Override
			public void onResponse(String response) {
				LogUtils.e("version = " + response);
				final VersionModel version = JSONObject.parseObject(response,
						VersionModel.class);
				// The installed version code is compared with the server's android_versionCode
				// string, parsed as an int. The dialog appears only when the server value is
				// strictly greater, so an equal or lower value shows nothing.
				int versionCode = ScApplication.getInstance().getVersionCode();
				// Each release-note line is followed by a newline, so the dialog shows one entry
				// per line.
				StringBuilder infoBuilder = new StringBuilder();
				for (String info : version.getAndroid_info()) {
					infoBuilder.append(info);
					infoBuilder.append("\n");
				}
				if (versionCode < Integer.parseInt(version.getAndroid_versionCode())) {
					dialog = ScApplication.getInstance().showDialogInfos(
							Main.this,
							infoBuilder.toString(),
							-1,
							1, null,
							new ScDialog.OnTriggerlistener() {
								@Override
								public void onTrigger() {
									// Picks the first download URL that contains this build's
									// channel name and keeps only the text after its last slash as
									// the file name. For example, a/b/x.apk gives x.apk.
									String name = null;
									for (String url : version.getAndroid_urls()) {
										String channelName = ScApplication
												.getInstance().getChannelName();
										if (url.contains(channelName)) {
											name = url;
											name = name.substring(name
													.lastIndexOf("/") + 1);
											break;
										}
									}
									ru.getFile(name, exists, new RequestUtil.OnDonelistener() {
										@Override
										public void onDone(File file) {
											// onDone may arrive off the main thread, so installing
											// is posted to the UI thread.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													exists = true;
													autoInstall(mContext, file);
												}
											});
										}
									}, new RequestUtil.OnDonelistener() {
										@Override
										public void onDone(File file) {
											// The failure callback relabels the dialog's confirm
											// button so the user can start the download again.
											dialog.changeConfimText("重新下载");
										}
									}, new UIProgressResponseListener() {
										@Override
										public void onUIResponseProgress(long bytesRead,
												long contentLength, boolean done) {
											// Percentage of bytes read, capped at 100. For
											// example, 512 of 2048 bytes gives (int)(100.0 × 512 /
											// 2048) = 25.
											int progress = (int) (100.0f * bytesRead / contentLength);
											if (progress >= 100)
												progress = 100;
											if (done) {
												dialog.changeConfimText("下载完成");
											} else {
												dialog.changeConfimText("正在下载("
														+ progress + "%)");
											}
										}
									});
								}
							});
					// The server's version name is shown in parentheses next to the dialog text.
					dialog.setVersionText("(" + version.getAndroid_versionName()
							+ ")");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
	}
	
	/**
	 * Opens the downloaded file with ACTION_VIEW and the APK MIME type so the system installer
	 * handles it. FLAG_ACTIVITY_NEW_TASK lets the intent start from any Context, not only an
	 * Activity.
	 */
	public void autoInstall(Context context, File file){
	Intent intent = new Intent();
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.setAction(Intent.ACTION_VIEW);
	intent.setDataAndType(Uri.fromFile(file),
	"application/vnd.android.package-archive");
	context.startActivity(intent);
	}

	public void initBanner() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int padding = UIUtil.getInstance(this).convertDIP2PX(5);
		// Banner height is the display width minus 5 dp of padding on each side, divided by a
		// fixed aspect ratio. For example, a 1080 px width with 15 px padding gives (1080 − 30) /
		// 1.5202702 ≈ 690.7, cast to 690.
		float height = (wm.getDefaultDisplay().getWidth() - padding * 2)
				/ 1.5202702f;
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) (height));
		cb_main_banner.setLayoutParams(rlp);
		// The loading container gets the same size as the banner, so the Load fragment covers
		// exactly the banner area until removeLoad.
		fl_load.setLayoutParams(rlp);
		ru.getTetui(TAG, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.e("response = " + response);
				// The response is parsed as a JSON array of Tetui. Each element becomes one banner
				// page built by BannerHolderView, with the blur and focus drawables as the page
				// dots.
				items = JSON.parseArray(response, Tetui.class);
				cb_main_banner
						.setPages(new CBViewHolderCreator<BannerHolderView>() {

							@Override
							public BannerHolderView createHolder() {
								return new BannerHolderView();
							}
						}, items)
						.setPageIndicator(
								new int[] { R.drawable.cicle_banner_dian_blur,
										R.drawable.cicle_banner_dian_focus });
				// The banner advances every 5000 ms, and the loading overlay is removed only after
				// the pages are set.
				cb_main_banner.startTurning(5000);
				removeLoad();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// On failure the overlay switches to a failed state. Tapping it shows loading
				// again and re-runs initBanner, which recomputes the layout and repeats the
				// request.
				load.showFailed(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						load.showLoading();
						initBanner();
					}
				});
			}
		});
	}

	private void initLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The Load fragment placed in fl_load here is the same instance that removeLoad later
		// removes and the banner error path reuses, so it must exist before initBanner runs.
		load = new Load(0);
		transaction.replace(R.id.fl_load, load);
		// commitAllowingStateLoss does not throw if the activity state has already been saved,
		// which matters when removeLoad runs from a late network response.
		transaction.commitAllowingStateLoss();
	}

	private void removeLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}

	private void initMenu() {
		// The menu layout is inflated separately and given to SlidingMenu. Its rows get this
		// activity as click listener, so they are handled in onClick.
		final RelativeLayout home_settings = (RelativeLayout) View.inflate(
				this, R.layout.menu_main, null);

		dv_userIcon = (SimpleDraweeView) home_settings
				.findViewById(R.id.dv_userIcon);

		ll_my_production = (LinearLayout) home_settings
				.findViewById(R.id.ll_my_production);
		ll_my_production.setOnClickListener(this);

		tv_username = (TextView) home_settings.findViewById(R.id.tv_username);
		tv_username.setOnClickListener(this);

		ll_menu_logout = (LinearLayout) home_settings
				.findViewById(R.id.ll_menu_logout);
		ll_menu_logout.setOnClickListener(this);

		ll_shopping_trolley = (LinearLayout) home_settings
				.findViewById(R.id.ll_shopping_trolley);
		ll_shopping_trolley.setOnClickListener(this);

		ll_historical_orders = (LinearLayout) home_settings
				.findViewById(R.id.ll_historical_orders);
		ll_historical_orders.setOnClickListener(this);

		ll_coupons = (LinearLayout) home_settings
				.findViewById(R.id.ll_coupons);
		ll_coupons.setOnClickListener(this);

		ll_about_us = (LinearLayout) home_settings
				.findViewById(R.id.ll_about_us);
		ll_about_us.setOnClickListener(this);
		
		ll_recommend = (LinearLayout) home_settings
				.findViewById(R.id.ll_recommend);
		ll_recommend.setOnClickListener(this);

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// TOUCHMODE_MARGIN opens the menu only by dragging from the screen edge, which leaves the
		// vertical tile scroll free.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		// SLIDING_CONTENT attaches the menu to the activity content area rather than the whole
		// window.
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(home_settings);
		ViewTreeObserver vto2 = home_settings.getViewTreeObserver();
		// The menu width is known only after layout. The listener removes itself on its first call
		// and then sets the sliding width to the measured width of the menu.
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				home_settings.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				menu.setBehindWidth(home_settings.getWidth());
			}
		});
	}

	@SuppressLint("NewApi")
	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		rl_main_book = (RelativeLayout) findViewById(R.id.rl_main_book);
		rl_main_magazine = (RelativeLayout) findViewById(R.id.rl_main_magazine);
		rl_main_rahmen = (RelativeLayout) findViewById(R.id.rl_main_rahmen);
		rl_main_magnet_rahmen = (RelativeLayout) findViewById(R.id.rl_main_magnet_rahmen);
		rl_main_photo_wall = (RelativeLayout) findViewById(R.id.rl_main_photo_wall);
		rl_main_photo_shell = (RelativeLayout) findViewById(R.id.rl_main_photo_shell);
		rl_main_mug = (RelativeLayout) findViewById(R.id.rl_main_mug);
		rl_main_deskCalendar = (RelativeLayout) findViewById(R.id.rl_main_deskCalendar);
		rl_main_lomo_card = (RelativeLayout) findViewById(R.id.rl_main_lomo_card);
		rl_main_light_album = (RelativeLayout) findViewById(R.id.rl_main_light_album);
		rl_main_photoprint = (RelativeLayout) findViewById(R.id.rl_main_photoprint);

		sv_main = (MainScrollView) findViewById(R.id.sv_main);
		fl_load = (FrameLayout) findViewById(R.id.fl_load);

		img_main_book = (ImageView) findViewById(R.id.img_main_book);
		img_main_magazine = (ImageView) findViewById(R.id.img_main_magazine);
		img_main_rahmen = (ImageView) findViewById(R.id.img_main_rahmen);
		img_main_magnet_rahmen = (ImageView) findViewById(R.id.img_main_magnet_rahmen);
		img_main_photo_wall = (ImageView) findViewById(R.id.img_main_photo_wall);
		img_main_photo_shell = (ImageView) findViewById(R.id.img_main_photo_shell);
		img_main_mug = (ImageView) findViewById(R.id.img_main_mug);
		img_main_deskCalendar = (ImageView) findViewById(R.id.img_main_deskCalendar);
		img_main_lomo_card = (ImageView) findViewById(R.id.img_main_lomo_card);
		img_main_light_album = (ImageView) findViewById(R.id.img_main_light_album);
		img_main_photoprint = (ImageView) findViewById(R.id.img_main_photoprint);

		// Parallel lists: the file name at index i is loaded into the ImageView at the same index
		// of images, so both lists must keep the same order and length when tiles are added.
		list_item_name = new ArrayList<String>();
		list_item_name.add("deskcalendar.png");
		list_item_name.add("photoprint.png");
		list_item_name.add("lomocard.png");
		list_item_name.add("phonecase.png");
		list_item_name.add("mug.png");
		list_item_name.add("photobook.png");
		list_item_name.add("magazine.png");
		list_item_name.add("lightalbum.png");
		list_item_name.add("photoframe.png");
		list_item_name.add("magnetphotoframe.png");
		list_item_name.add("photowall.png");

		images = new ArrayList<ImageView>();
		images.add(img_main_deskCalendar);
		images.add(img_main_photoprint);
		images.add(img_main_lomo_card);
		images.add(img_main_photo_shell);
		images.add(img_main_mug);
		images.add(img_main_book);
		images.add(img_main_magazine);
		images.add(img_main_light_album);
		images.add(img_main_rahmen);
		images.add(img_main_magnet_rahmen);
		images.add(img_main_photo_wall);

		tv_main_book = (TextView) findViewById(R.id.tv_main_book);
		tv_main_book.setOnClickListener(this);
		tv_main_magazine = (TextView) findViewById(R.id.tv_main_magazine);
		tv_main_magazine.setOnClickListener(this);
		tv_main_rahmen = (TextView) findViewById(R.id.tv_main_rahmen);
		tv_main_rahmen.setOnClickListener(this);
		tv_main_magnet_rahmen = (TextView) findViewById(R.id.tv_main_magnet_rahmen);
		tv_main_magnet_rahmen.setOnClickListener(this);
		tv_main_photo_wall = (TextView) findViewById(R.id.tv_main_photo_wall);
		tv_main_photo_wall.setOnClickListener(this);
		tv_main_photo_shell = (TextView) findViewById(R.id.tv_main_photo_shell);
		tv_main_photo_shell.setOnClickListener(this);
		tv_main_mug = (TextView) findViewById(R.id.tv_main_mug);
		tv_main_mug.setOnClickListener(this);
		tv_main_deskCalendar = (TextView) findViewById(R.id.tv_main_deskCalendar);
		tv_main_deskCalendar.setOnClickListener(this);
		tv_main_lomo_card = (TextView) findViewById(R.id.tv_main_lomo_card);
		tv_main_lomo_card.setOnClickListener(this);
		tv_main_light_album = (TextView) findViewById(R.id.tv_main_light_album);
		tv_main_light_album.setOnClickListener(this);
		tv_main_photoprint = (TextView) findViewById(R.id.tv_main_photoprint);
		tv_main_photoprint.setOnClickListener(this);

		// The photo-shell and photo-wall tiles are hidden. Their images are still sized and loaded
		// by the loop below.
		rl_main_photo_shell.setVisibility(View.GONE);
		rl_main_photo_wall.setVisibility(View.GONE);

		cb_main_banner = (ConvenientBanner) findViewById(R.id.cb_main_banner);

		final float scale = 1.2f;
		final float mult = 1.25f;
		// With the parallax constants and a 1080 px screen value, bHeight = (int)(1080 / 2.37 ×
		// 1.25) = 569. margin = (int)(569 × (1 − 1.25) × 1.25) = (int)(−177.8) = −177, so margin
		// is negative whenever mult is above 1.
		final int bHeight = (int) ((location[0] / 2.37f) * mult);
		final float fix = 1.25f;
		final int margin = (int) (bHeight * (1 - mult) * fix);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, location[1] / 4);
		// Every tile image shares one LayoutParams of full width and a quarter of location[1] in
		// height. Each image is scaled by 1.2 so it can shift without showing empty edges, and
		// starts scrolled by 12 px times its index.
		for (int i = 0; i < images.size(); i++) {
			images.get(i).setLayoutParams(p);
			images.get(i).setScaleX(scale);
			images.get(i).setScaleY(scale);
			images.get(i).setScrollY(i * 12);
			getItemBg(list_item_name.get(i), images.get(i));
		}

		// Parallax: shift each item image in proportion to the scroll position
		sv_main.setOnScrollListener(new MainScrollView.OnScrollListener() {
			@Override
			@SuppressLint("NewApi")
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				// a runs from 0 at the top of the content to 1.1 at the bottom of the scroll
				// range. With margin −177, s goes from 0 down to (int)(1.1 × −177 × 0.5) = −97,
				// added to each image's base offset of i × 12.
				final float a = (float) (1.1f * t)
						/ (sv_main.getChildAt(0).getHeight() - sv_main
								.getHeight());
				int s = (int) (a * margin * 0.5f);
				for (int i = 0; i < images.size(); i++) {
					images.get(i).setScrollY((i * 12) + s);
				}
			}
		});
	}

	/**
	 * Loads one tile image from the fixed asset base plus the given file name through Glide. The
	 * image is center-cropped and resized to location[0] by a quarter of location[1]. A malformed
	 * URL is only printed, leaving the view empty.
	 */
	private void getItemBg(String string, android.widget.ImageView imageView) {
		try {
			RequestManager manager = Glide.with(this);
			new RequestUtil();
			manager.load(new URL("http://assets.example/" + string))
					.placeholder(null).centerCrop()
					.override(location[0] * 1, location[1] / 4).into(imageView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("unused")
	private String StrToBinstr(String str) {
		char[] strChar = str.toCharArray();
		String result = "";
		for (int i = 0; i < strChar.length; i++) {
			result += Integer.toHexString(strChar[i]) + " ";
		}
		return result;
	}

	/**
	 * Joins the hexadecimal code of each char, each preceded by a space. For example, "ab" gives "
	 * 61 62", and an empty string gives an empty string.
	 */
	public static String toHexString(String s) {
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			int ch = (int) s.charAt(i);
			String s4 = Integer.toHexString(ch);
			str = str + " " + s4;
		}
		return str;
	}

	@Override
	public void onClick(View v) {
		// The user is read once per click. Only the five account rows branch on it.
		User user = ScApplication.getInstance().getUser_2();
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			menu.showMenu(true);
			break;
		case R.id.tv_main_deskCalendar:
			startActivity(new Intent(Main.this, DeskCalendarList.class));
			break;
		case R.id.tv_main_photoprint:
			startActivity(new Intent(Main.this, PhotoprintList.class));
			break;
		case R.id.tv_main_lomo_card:
			startActivity(new Intent(Main.this, LomoCardList.class));
			break;
		// This tile shows only a toast and opens no screen.
		case R.id.tv_main_photo_shell:
			Toast.makeText(Main.this, "手机壳施工中...", Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_main_mug:
			startActivity(new Intent(Main.this, MugListDetail.class));
			break;
		case R.id.tv_main_book:
			startActivity(new Intent(Main.this, PhotoBookListImage.class));
			break;
		case R.id.tv_main_magazine:
			startActivity(new Intent(Main.this, MagazineListImage.class));
			break;
		case R.id.tv_main_light_album:
			startActivity(new Intent(Main.this, LightAlbumList.class));
			break;
		case R.id.tv_main_rahmen:
			startActivity(new Intent(Main.this, RahmenList.class));
			break;
		case R.id.tv_main_magnet_rahmen:
			startActivity(new Intent(Main.this, MagnetAlbumList.class));
			break;
		case R.id.tv_main_photo_wall:
			startActivity(new Intent(Main.this, PhotoWallList.class));
			break;
		case R.id.ll_menu_logout:
			resetUserInfo();
			break;
		case R.id.tv_username:
			startActivityForResult(new Intent(this, Login.class), 0);
			break;
		case R.id.ll_my_production:
			if (user != null)
				startActivity(new Intent(this, MineWorks.class));
			else {
				todo = 0;
				startActivityForResult(new Intent(this, Login.class), 0);
			}
			break;
		case R.id.ll_shopping_trolley:
			if (user != null)
				startActivity(new Intent(this, Cart.class));
			else {
				todo = 1;
				startActivityForResult(new Intent(this, Login.class), 0);
			}
			break;
		case R.id.ll_historical_orders:
			if (user != null)
				startActivity(new Intent(this, Order.class));
			else {
				todo = 2;
				startActivityForResult(new Intent(this, Login.class), 0);
			}
			break;
		case R.id.ll_coupons:
			if (user != null)
				startActivity(new Intent(this, Discount.class));
			else {
				todo = 3;
				startActivityForResult(new Intent(this, Login.class), 0);
			}
			break;
		case R.id.ll_recommend:
			if (user != null)
				startActivity(new Intent(this, Recommend.class));
			else {
				todo = 4;
				startActivityForResult(new Intent(this, Login.class), 0);
			}
			break;
		case R.id.ll_about_us:
			startActivity(new Intent(this, About.class));
			break;
		default:
			break;
		}
	}

	int todo = -1;

	public void todo() {
		switch (todo) {
		case 0:
			todo = -1;
			startActivity(new Intent(this, MineWorks.class));
			break;
		case 1:
			todo = -1;
			startActivity(new Intent(this, Cart.class));
			break;
		case 2:
			todo = -1;
			startActivity(new Intent(this, Order.class));
			break;
		case 3:
			todo = -1;
			startActivity(new Intent(this, Discount.class));
			break;
		case 4:
			todo = -1;
			startActivity(new Intent(this, Recommend.class));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			String isSuccess = data.getStringExtra("isSuccess");
			if (!TextUtils.isEmpty(isSuccess)) {
				if (isSuccess.equals("true")) {
					updateUserInfo();
					todo();
				}
			}
		}
	}

	/**
	 * Tag for this activity's network requests; onDestroy cancels by it.
	 */
	String TAG = "Main";
	boolean canLoad = true;

	private void updateUserInfo() {
		User user = ScApplication.getInstance().getUser_2();
		if (user != null) {
			// Once a user exists, the name is no longer a login link. The icon is replaced only
			// when the user has a non-empty icon URI.
			tv_username.setClickable(false);
			tv_username.setText(user.getUserName());
			if (!TextUtils.isEmpty(user.getUserIcon())) {
				Uri uri = Uri.parse(user.getUserIcon());
				dv_userIcon.setImageURI(uri);
			}
			ll_menu_logout.setVisibility(View.VISIBLE);
		} else {
			// A null stored user resets the header to the logged-out state, which also clears the
			// saved user and session values.
			resetUserInfo();
		}
	}

	private void resetUserInfo() {
		// Clears the in-memory user, the saved user, and the stored PHPSESSID value, even when
		// called from onStart with no user present.
		ScApplication.getInstance().setUser(null);
		ScApplication.getInstance().clearSaveUser();
		ScApplication.getInstance().setSp("PHPSESSID", "");

		// The null check lets the stored data be cleared even if the menu views have not been
		// created. INVISIBLE hides the logout row but keeps its space in the layout.
		if (tv_username != null) {
			tv_username.setClickable(true);
			tv_username.setText("登录 / 注册");
			Uri uri = Uri.parse("res:///2130837875");
			dv_userIcon.setImageURI(uri);
			ll_menu_logout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back closes the menu if it is open. Otherwise the first press shows a hint and records
		// the time, and a second press within 2000 ms finishes the activity; both paths consume
		// the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MobclickAgent.onKillProcess(this);
			if (menu.isMenuShowing()) {
				menu.toggle();
			} else {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();

				} else {
					finish();
				}
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so a login or logout done on another screen
		// shows in the menu header on return.
		updateUserInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestUtil.cancel(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking is paired in onResume and onPause.
		MobclickAgent.onResume(this);
		canLoad = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
