/*
 * Lets the user pick photos from one folder for a work: the folder's images fill a four-column
 * grid and, unless in change mode, a horizontal strip shows the photos chosen so far. The chosen
 * photos live in the shared list from ScApplication, so each toggle through checkThumb, addThumb
 * or deleteThumb updates that list, the check flag on the matching grid item, the count text and
 * the start button's background together. In change mode a tap only stores the image as the right
 * title button's tag, and that button returns it as the activity result. Start saves the work
 * through WorkDao once the minimum count is reached and opens the screen for its type.
 */
package com.fenritra.mkmy.view.choosephoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.ChoosePhotoImageAdapter;
import com.fenritra.mkmy.adapter.ChoosePhotoThumbsAdapter;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.Folder;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.MakeGuide;
import com.fenritra.mkmy.view.deskcalendar.MakeDeskCalendar;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;
import com.fenritra.mkmy.view.magazine.MakeMagazine;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.mug.MakeMug;
import com.fenritra.mkmy.view.photobook.MakePhotoBook;
import com.fenritra.mkmy.view.photoprint.PhotoprintPreview;
import com.fenritra.mkmy.view.photowall.PhotoWallPreview;
import com.fenritra.mkmy.view.rahmen.PhotoFrameMorePreview;
import com.fenritra.mkmy.view.rahmen.PhotoFramePreview;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ChoosePhotoImage extends FragmentActivity implements View.OnClickListener {

	LinearLayout ll_titlebar_left, ll_titlebar_right;
	private RecyclerView rv_cp_grid, rv_cp_scrollview;
	LinearLayout ll_cp_info;
	TextView tv_cp_num_value, tv_cp_num_size, tv_cp_start;

	ChoosePhotoThumbsAdapter cpta;
	ChoosePhotoImageAdapter cpia;

	Folder folder;
	Work work;
	/**
	 * When true, the screen picks one replacement image: the info bar is hidden and the strip
	 * adapter cpta is never created.
	 */
	public boolean isChange = false;
	String TAG = "ChoosePhotoImage";

	/**
	 * Only handed on when the work is a desk calendar; year defaults to the current year and month
	 * to 1.
	 */
	int year, month;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.choosephoto_image);
		PushAgent.getInstance(this).onAppStart();
		folder = (Folder) getIntent().getSerializableExtra("folder");
		work = (Work) getIntent().getSerializableExtra("work");
		isChange = getIntent().getBooleanExtra("isChange", false); 
		year = getIntent().getIntExtra("year", Calendar.getInstance().get(Calendar.YEAR));
		month = getIntent().getIntExtra("month", 1);

		// initView must run first because the other steps use its view fields, and initGrid must
		// come before initInfos because addThumb reads cpia.
		initView();
		initGrid();

		if (isChange) {
			ll_titlebar_right.setVisibility(View.VISIBLE);
			ll_cp_info.setVisibility(View.GONE);
		} else { 
			initInfos();
		}
	}

	private void initInfos() {
		// Min and max sizes are strings that are parsed with Integer.parseInt elsewhere, so a
		// non-numeric value throws there.
		tv_cp_num_size.setText("(" + work.getMinSize() + "-" + work.getMaxSize() + "页)");
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rv_cp_scrollview.setLayoutManager(linearLayoutManager);
		cpta = new ChoosePhotoThumbsAdapter(this, rv_cp_scrollview);
		rv_cp_scrollview.setAdapter(cpta);
		// 把已选图片添加进去
		List<Image> images = ScApplication.getInstance().getChooseImages();
		// Passing false marks the already chosen images as checked in the grid without adding them
		// to the shared list again, and skips the maximum check.
		for (int i = 0; i < images.size(); i++) {
			Image image = images.get(i); 
			addThumb(image, false);
		}
	}

	private void initGrid() {
		rv_cp_grid.setLayoutManager(new GridLayoutManager(this, 4));

		// Collections.copy needs a destination at least as long as the source, so a list of nulls
		// of equal size is made first; the copy holds the same Image objects, so setCheck on grid
		// items changes the folder's images too.
		List<Image> _images = new ArrayList<>(Arrays.asList(new Image[folder.getImages().size()]));
		Collections.copy(_images, folder.getImages());

		cpia = new ChoosePhotoImageAdapter(this, rv_cp_grid, _images);
		rv_cp_grid.setAdapter(cpia);
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);

		rv_cp_grid = (RecyclerView) findViewById(R.id.rv_cp_grid);
		rv_cp_scrollview = (RecyclerView) findViewById(R.id.rv_cp_scrollview);

		ll_cp_info = (LinearLayout) findViewById(R.id.ll_cp_info);
		tv_cp_num_value = (TextView) findViewById(R.id.tv_cp_num_value);
		tv_cp_num_size = (TextView) findViewById(R.id.tv_cp_num_size);
		tv_cp_start = (TextView) findViewById(R.id.tv_cp_start);
		tv_cp_start.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) { 
		case R.id.ll_titlebar_left:
			finish();
			break;
		case R.id.ll_titlebar_right:
			// checkThumb sets this tag in change mode; it stays null until a picture has been
			// tapped, which brings up the prompt dialog.
			Image image = (Image) view.getTag();
			if (image == null) {
				ScApplication.getInstance().showDialogOneButton(this, "请选取一张图片", new ScDialog.OnTriggerlistener() {

					@Override
					public void onTrigger() {
						ScApplication.getInstance().dismissDialog();
					}
				});
			} else { 
				MobclickAgent.onEvent(getApplicationContext(), "changeImage"); 
				Intent change = new Intent();
				change.putExtra("image", image);
				setResult(0, change);
				finish();
			}
			break;
		case R.id.tv_cp_start:
			List<Image> images = ScApplication.getInstance().getChooseImages();
			// Counts the shared list, not this folder: with min "10" and 9 chosen, a toast asks
			// for at least 10.
			if (images.size() >= Integer.parseInt(work.getMinSize())) {
				WorkDao wd = new WorkDao(this);
				// The work returned by addWork replaces the field, and that returned object is
				// what the next screen receives.
				work = wd.addWork(work);
				Intent intent = null;
				LogUtils.i("work.getType(): " + work.getType());
				// 打开制作界面。
				if ("photobook".equals(work.getType())) {
					// The first start for each type stores "entered" under the type's key and
					// opens MakeGuide; later starts open the real editor. photoframe and rahmen
					// share one key, and so do magnetphotoframe and magnetalbum; photoprint has no
					// guide.
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("photobook"))) {
						ScApplication.getInstance().setSp("photobook", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, MakePhotoBook.class);
					}
				} else if ("deskcalendar".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("deskcalendar"))) {
						ScApplication.getInstance().setSp("deskcalendar", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, MakeDeskCalendar.class);
					}
					// Year and month are attached whether the guide or the calendar editor is
					// opened.
					intent.putExtra("year", year);
					intent.putExtra("month", month);
				} else if ("photoframe".equals(work.getType()) || "rahmen".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("photoframe"))) {
						ScApplication.getInstance().setSp("photoframe", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						// Bindings "7" and "8" open the multi-frame preview; every other binding
						// opens the single-frame one.
						if (work.getBinding().equals("7") || work.getBinding().equals("8")) {
							intent = new Intent(this, PhotoFrameMorePreview.class);
						} else {
							intent = new Intent(this, PhotoFramePreview.class);
						}
					}
				} else if ("magazine".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("magazine"))) {
						ScApplication.getInstance().setSp("magazine", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, MakeMagazine.class);
					}
				} else if ("mug".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("mug"))) {
						ScApplication.getInstance().setSp("mug", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, MakeMug.class);
					}
				} else if ("photowall".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("photowall"))) {
						ScApplication.getInstance().setSp("photowall", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, PhotoWallPreview.class);
					}
				} else if ("magnetphotoframe".equals(work.getType()) || "magnetalbum".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("magnetphotoframe"))) {
						ScApplication.getInstance().setSp("magnetphotoframe", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, MagnetAlbumPreview.class);
					}
				} else if ("lomocard".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("lomocard"))) {
						ScApplication.getInstance().setSp("lomocard", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, LomoCardPreview.class);
					}
				} else if ("lightalbum".equals(work.getType())) {
					if (TextUtils.isEmpty(ScApplication.getInstance().getSp("lightalbum"))) {
						ScApplication.getInstance().setSp("lightalbum", "entered");
						intent = new Intent(this, MakeGuide.class);
					} else {
						intent = new Intent(this, LightAlbumPreview.class);
					}
				} else if ("photoprint".equals(work.getType())) { 
					intent = new Intent(this, PhotoprintPreview.class);
				}
				intent.putExtra("work", work); 
				startActivity(intent);
				// Finishing removes the picker, so back from the editor skips it.
				finish();
			} else {
				ScApplication.getInstance().showToast("需至少选择" + work.getMinSize() + "张");
			}
			break;
		default:
			break;
		}
	}

	// 勾选图片
	public void checkThumb(Image image) {
		// Change mode keeps only the latest tapped image and sets no check marks.
		if (isChange) {
			ll_titlebar_right.setTag(image);
		} else {
			List<Image> images = ScApplication.getInstance().getChooseImages();
			// Toggles: an image already in the shared list is removed, any other is added.
			if (!images.contains(image)) {
				addThumb(image, true);
			} else {
				deleteThumb(image, true);
			}
		}
	}

	// 加载到底部。
	public void addThumb(Image image, boolean isAddTo) {
		List<Image> images = ScApplication.getInstance().getChooseImages();
		// isAddTo false bypasses the limit so restored selections always show. Example: max "20"
		// with 20 chosen makes a new tap show the full toast and change nothing.
		if (!isAddTo || images.size() < Integer.parseInt(work.getMaxSize())) {
			List<Image> _images = cpia.getData();
			int i = 0;
			// i ends at the matching item's index, or at the list size when the image is not in
			// this folder.
			for (Image _image : _images) {
				if (_image.equals(image)) {
					_image.setCheck(true);
					break;
				}
				i++;
			}
			if (isAddTo) {
				images.add(image); 
				// The strip is refreshed only when the shared list actually changed.
				cpta.setData();
				cpta.notifyDataSetChanged();
			}
			cpia.setData(_images);
			cpia.notifyItemChanged(i);
			tv_cp_num_value.setText("" + images.size());
			if (images.size() >= Integer.parseInt(work.getMinSize())) {
				tv_cp_start.setBackgroundResource(R.drawable.shape_cp_button_yes);
			} else {
				tv_cp_start.setBackgroundResource(R.drawable.shape_cp_button_no);
			}
		} else {
			ScApplication.getInstance().showToast("照片已选满");
			// A full selection always meets the minimum, so the button is shown as ready.
			tv_cp_start.setBackgroundResource(R.drawable.shape_cp_button_yes);
		}

	}

	// 移除对应位置
	public void deleteThumb(Image image, boolean isAddTo) {
		// With isAddTo false only the grid mark and counters are updated; the shared list keeps
		// the image.
		List<Image> images = ScApplication.getInstance().getChooseImages();
		if (isAddTo) {
			images.remove(image); 
			cpta.setData();
			cpta.notifyDataSetChanged();
		}
		List<Image> _images = cpia.getData();
		int i = 0;
		for (Image _image : _images) {
			if (_image.equals(image)) {
				_image.setCheck(false);
				break;
			}
			i++;
		}
		cpia.setData(_images);
		cpia.notifyItemChanged(i);
		tv_cp_num_value.setText("" + images.size());
		if (images.size() >= Integer.parseInt(work.getMinSize())) {
			tv_cp_start.setBackgroundResource(R.drawable.shape_cp_button_yes);
		} else {
			tv_cp_start.setBackgroundResource(R.drawable.shape_cp_button_no);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
