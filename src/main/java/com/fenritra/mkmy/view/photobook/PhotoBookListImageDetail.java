/*
 * Shows the details list handed over by PhotoBookListImage as a column of downloadable image
 * tiles, without a network request of its own. Each tile opens PhotoBookInfo on tap, and a tile
 * whose file is not on the device has an overlay that starts a zip download and shows progress. A
 * flag shared by all tiles allows only one download at a time across the screen. A tile whose
 * binding has no entry in ScApplication.foldListBeans, or whose entry has num "0", also shows the
 * rl_none overlay.
 */
package com.fenritra.mkmy.view.photobook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.FoldListBean;
import com.fenritra.mkmy.model.ListModel1;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.List;

public class PhotoBookListImageDetail extends FragmentActivity implements
		View.OnClickListener {

	LinearLayout ll_titlebar_left;
	LinearLayout ll_pbl_main;
	ScrollView sv_pbl_main;

	Load load;
	RequestUtil ru;

	/**
	 * Filled in onCreate from the "details" extra before initData reads it.
	 */
	List<ListModel1.DetailsBean> details;

	/**
	 * Holds the detail of the item whose download last reported back, starting empty; a later tap
	 * on that same item passes isOss = true to getFile.
	 */
	String lastFile = "";

	String TAG = "PhotoBookListImageDetail";

	/**
	 * True from the moment a tap starts a download until either download callback runs, and
	 * checked by every tile's overlay.
	 */
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobooklist_imagedetail);
		PushAgent.getInstance(this).onAppStart();
		// Read before initData, which loops over this list to build the tiles.
		details = (List<ListModel1.DetailsBean>) getIntent().getSerializableExtra("details");
		initView();
		initLoad();
		initData();
	}

	private void initLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		load = new Load(0);
		transaction.replace(R.id.fl_load, load);
		transaction.commitAllowingStateLoss();
	}

	private void removeLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Builds all tiles from details at once and removes the loader at the end, since the data is
	 * already in hand.
	 */
	private void initData() {
		ru = new RequestUtil();

		boolean isFirst = true;
		for (final ListModel1.DetailsBean detail : details) {
			@SuppressLint("InflateParams")
			RelativeLayout pbl_item_download = (RelativeLayout) View.inflate(
					PhotoBookListImageDetail.this,
					R.layout.pbli_item_download, null);

			final RelativeLayout rl_loading = (RelativeLayout) pbl_item_download
					.findViewById(R.id.rl_loading);
			final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading
					.findViewById(R.id.rcpb_dialog);
			rcpb_dialog.setVisibility(View.INVISIBLE);

			final SimpleDraweeView dv_pbl_item = (SimpleDraweeView) pbl_item_download
					.findViewById(R.id.dv_pbl_item);
			dv_pbl_item.setTag(detail);
			dv_pbl_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PhotoBookListImageDetail.this,
							PhotoBookInfo.class);
					// Uses the captured detail directly; the tag set above is not read by this
					// handler.
					intent.putExtra("info", detail);
					startActivity(intent);
				}
			});
			Uri uri = Uri.parse("http://cdn.example/"
					+ detail.getImgurl());
			dv_pbl_item.setImageURI(uri);
			int padding = UIUtil.getInstance(this).convertDIP2PX(5);
			int width = UIUtil.getScreenSize(this)[0] - padding * 2;
			// With a 1080 px screen and a 5 dp padding of 15 px, width is 1050 and height is
			// (int)(1050 / 1124f * 603f) = 563.
			int height = (int) (width / 1124f * 603f);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width,
					height);
			dv_pbl_item.setLayoutParams(layoutParams);
			if (isFirst) {
				isFirst = false;
			} else {
				// Tiles after the first grow by the padding and take it as top padding, so the
				// image keeps its full height below a 15 px gap: 563 becomes 578.
				height += padding;
				pbl_item_download.setPadding(0, padding, 0, 0);
			}
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
					width,
					height);
			pbl_item_download.setLayoutParams(layoutParams1);
			String filePath = ru.checkFileLocal(detail.getDetail()); // 如果文件存在就不显示
			// An empty path means no local copy was found for this detail, so the overlay stays
			// and becomes the download trigger.
			if (TextUtils.isEmpty(filePath)) {
				rl_loading.setTag(detail);
				rl_loading.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// A tap while any tile is downloading does nothing.
						if (!isLoading) {
							isLoading = true;
							final ListModel1.DetailsBean pbli = (ListModel1.DetailsBean) v
									.getTag();
							boolean isOss = false;
							if (lastFile.equals(pbli.getDetail())) {
								isOss = true;
							}
							rcpb_dialog.setVisibility(View.VISIBLE);
							rcpb_dialog.setProgress(0);
							// Requests the detail as a "zip" file; both listeners clear isLoading
							// and set lastFile, and the third drives the bar.
							ru.getFile(isOss, pbli.getDetail(), "zip", null,
									new RequestUtil.OnDonelistener() {
										@Override
										public void onDone(final File file) {
											runOnUiThread(new Runnable() { // 主线程执行
												@Override
												public void run() {
													isLoading = false;
													// With a file the overlay is hidden for good; with
													// null it stays, with the bar hidden, so the tile
													// can be tapped again.
													if (file != null) {
														v.setVisibility(View.GONE);
														lastFile = pbli
																.getDetail();
													} else {
														rcpb_dialog
																.setVisibility(View.INVISIBLE);
														lastFile = pbli
																.getDetail();
													}
												}
											});
										}
									}, new RequestUtil.OnDonelistener() {
										@Override
										public void onDone(File file) {
											runOnUiThread(new Runnable() { // 主线程执行
												@Override
												public void run() {
													// Clears the flag and hides the bar, leaving the
													// overlay in place for another try.
													isLoading = false;
													rcpb_dialog
															.setVisibility(View.INVISIBLE);
													lastFile = pbli.getDetail();
												}
											});
										}
									},
									new UIProgressResponseListener() {
										@Override
										public void onUIResponseProgress(
												long bytesRead,
												long contentLength, boolean done) {
											// An unknown or zero length, such as -1, would make
											// the division meaningless, so the bar keeps its last
											// value.
											if (contentLength <= 0) {
												return;
											}
											float progress = bytesRead * 100f
													/ contentLength;
											// Caps the value at 100 in case more bytes are counted
											// than the reported length.
											if (progress >= 100) {
												progress = 100;
											}
											rcpb_dialog.setProgress(progress);
										}
									});
						}
					}
				});
			} else {
				rl_loading.setVisibility(View.GONE);
			}
			RelativeLayout rl_none = (RelativeLayout) pbl_item_download.findViewById(R.id.rl_none);
			// Looks up the entry stored for this detail's binding value.
			FoldListBean foldListBean = ScApplication.foldListBeans.get(detail.getBinding());
			if(foldListBean == null || "0".equals(foldListBean.getNum())){
				rl_none.setVisibility(View.VISIBLE);
				// The empty listener makes the overlay clickable, so taps that land on it are
				// consumed and do nothing.
				rl_none.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			ll_pbl_main.addView(pbl_item_download);
		}
		// Runs after every tile is added, including when details is empty.
		removeLoad();
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_pbl_main = (LinearLayout) findViewById(R.id.ll_pbl_main);
		sv_pbl_main = (ScrollView) findViewById(R.id.sv_pbl_main);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests filed under TAG once the activity is destroyed.
		RequestUtil.cancel(TAG);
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
