/*
 * Lists the available photo-wall templates as image cards fetched from the server, showing a
 * loading fragment until the list arrives and a retry button if the request fails. A card whose
 * zip is not yet stored locally gets an overlay that downloads it with a progress bar. Tapping a
 * card's image fetches the zip, parses its main.json into a Work and opens PhotoWallInfo with that
 * Work and the card's model. A corrupt template is deleted and the whole list is rebuilt through
 * initLoad and initData. When the activity is destroyed, the requests sent under TAG are
 * cancelled.
 */
package com.fenritra.mkmy.view.photowall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.ListModel;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.progress.UIProgressResponseListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.List;

public class PhotoWallList extends FragmentActivity implements View.OnClickListener {

	String TAG = "PhotoWallList";
	LinearLayout ll_titlebar_left;
	LinearLayout ll_rah_main;
	ScrollView sv_rah_main;
	Load load;
	RequestUtil ru;
	/**
	 * Holds the detail of the most recent download attempt, whether it succeeded or not. A new
	 * attempt on the same detail passes true as getFile's first argument.
	 */
	String lastFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photowalllist);
		PushAgent.getInstance(this).onAppStart();
		initView();
		initLoad();
		initData();
	}

	private void initData() {
		ru = new RequestUtil();
		ru.getPhotoWalllist(TAG, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogUtils.e("response = " + response);
				List<ListModel> lms = JSON
						.parseArray(response, ListModel.class);
				// The null check covers a response that parses to null: no cards are built, but
				// the loader is still removed.
				for (int i = 0; lms != null && i < lms.size(); i++) {
					final ListModel lm = lms.get(i);

					RelativeLayout dcl_item_download = (RelativeLayout) View
							.inflate(PhotoWallList.this,
									R.layout.rahl_item_download, null);

					// Every card after the first gets a 5dp gap above it.
					if (i > 0) {
						int padding = UIUtil.getInstance(PhotoWallList.this)
								.convertDIP2PX(5);
						dcl_item_download.setPadding(0, padding, 0, 0);
					}

					SimpleDraweeView dv_rahl_item = (SimpleDraweeView) dcl_item_download
							.findViewById(R.id.dv_rahl_item);

					// The model is stored in the view's tag so the click handler can read it back
					// from v.
					dv_rahl_item.setTag(lm);
					dv_rahl_item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							ListModel lm = ((ListModel) v.getTag());
							String detail = lm.getDetail();
							LogUtils.e("detail = " + detail);
							RequestUtil ru = new RequestUtil();
							ru.getFile(false, detail, "zip", null,
									new RequestUtil.OnDonelistener() {

										@Override
										public void onDone(File file) {
											try {
												File jsonFile = new File(
														file.getParent()
																+ "/main.json");
												String json = RequestUtil
														.getJson(jsonFile);
												LogUtils.e("load json = "
														+ json);
												Work work = JSON.parseObject(
														json, Work.class);
												work.setFatherzip(file.getName());
												work.setTime(String
														.valueOf(System
																.currentTimeMillis()));
												// The card's model is sent as "info", which
												// PhotoWallInfo reads in onCreate.
												Intent intent = new Intent(
														PhotoWallList.this,
														PhotoWallInfo.class);
												intent.putExtra("work", work);
												intent.putExtra("info",
														(ListModel) v.getTag());
												startActivity(intent);
											} catch (Exception e) {
												e.printStackTrace();
												// 模板文件已损坏，已删除。
												ScApplication
														.getInstance()
														.showToast("模板文件已损坏,请重新下载此模板");
												// Deletes the broken template folder, clears all
												// cards and rebuilds the list from a fresh request,
												// with the loader shown again.
												RequestUtil ru = new RequestUtil();
												ru.deleteFolderSafely(file
														.getParentFile());
												ll_rah_main.removeAllViews();
												initLoad();
												initData();
											}
										}
									}, null);
						}
					});

					dv_rahl_item.setAspectRatio(1.49f);
					Uri uri = Uri.parse("http://cdn.example/"
							+ lm.getImgurl());
					dv_rahl_item.setImageURI(uri);

					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					// Sizes the overlay to the image's 1.49 aspect ratio; on a 1080px-wide display
					// that is (int)(1080 / 1.49) = 724px.
					int height = (int) (width / 1.49f);

					final RelativeLayout rl_loading = (RelativeLayout) dcl_item_download
							.findViewById(R.id.rl_loading);

					final RoundCornerProgressBar rcpb_dialog = (RoundCornerProgressBar) rl_loading
							.findViewById(R.id.rcpb_dialog);
					rcpb_dialog.setVisibility(View.INVISIBLE);

					// An empty path means the zip is not stored locally, so the overlay stays
					// visible and acts as the download button; otherwise the overlay is hidden.
					String filePath = ru.checkFileLocal(lm.getDetail());
					if (TextUtils.isEmpty(filePath)) {
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, height);
						rl_loading.setLayoutParams(rlp);
						rl_loading.setTag(lm);
						rl_loading.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								// Disabled at once so repeated taps cannot start parallel
								// downloads; each completion path below either re-enables the
								// overlay or hides it.
								v.setClickable(false);
								final ListModel lm = (ListModel) v.getTag();
								boolean isOss = false;
								if (lastFile.equals(lm.getDetail())) {
									isOss = true;
								}
								rcpb_dialog.setVisibility(View.VISIBLE);
								rcpb_dialog.setProgress(0f);
								ru.getFile(isOss, lm.getDetail(), "zip", null,
										new RequestUtil.OnDonelistener() {

											@Override
											public void onDone(final File file) {
												// View changes are posted to the main thread,
												// whatever thread getFile calls back on.
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														// A null file counts as a failed download, so the
														// overlay stays and can be tapped again.
														if (file != null) {
															v.setVisibility(View.GONE);
															lastFile = lm
																	.getDetail();
														} else {
															ScApplication
																	.getInstance()
																	.showToast(
																			"下载文件失败，请稍后重试");
															v.setClickable(true);
															rcpb_dialog
																	.setVisibility(View.INVISIBLE);
															lastFile = lm
																	.getDetail();
														}
													}
												});

											}
										}, new RequestUtil.OnDonelistener() {

											// Only returns the overlay to an idle, tappable state.
											@Override
											public void onDone(File file) {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														v.setClickable(true);
														rcpb_dialog
																.setVisibility(View.INVISIBLE);
														lastFile = lm
																.getDetail();
													}
												});

											}
										}, new UIProgressResponseListener() {

											@Override
											public void onUIResponseProgress(
													long bytesRead,
													long contentLength,
													boolean done) {
												// Without a known positive length there is no
												// percentage to show. Otherwise, 512 of 2048 bytes
												// gives 25, and anything above 100 is clamped.
												if (contentLength <= 0) {
													return;
												}
												float progress = (float) (bytesRead * 100f)
														/ contentLength;
												if (progress >= 100) {
													progress = 100;
												}
												rcpb_dialog.setProgress(progress);
											}
										});
							}
						});
					} else {
						rl_loading.setVisibility(View.GONE);
					}
					ll_rah_main.addView(dcl_item_download);
				}
				// Runs after every card has been added.
				removeLoad();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				load.showFailed(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retry shows the spinner again and repeats the same request.
						load.showLoading();
						initData();
					}
				});
			}
		});
	}

	private void initLoad() {
		// Load
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// A new Load is created on each call, and removeLoad removes whichever instance the field
		// holds at that moment.
		load = new Load(0);
		transaction.replace(R.id.fl_load, load);
		// commitAllowingStateLoss lets this run from network callbacks even after the activity's
		// state has been saved.
		transaction.commitAllowingStateLoss();
	}

	private void removeLoad() {
		// Load
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_rah_main = (LinearLayout) findViewById(R.id.ll_rah_main);
		sv_rah_main = (ScrollView) findViewById(R.id.sv_rah_main);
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
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same TAG that getPhotoWalllist was called with.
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
