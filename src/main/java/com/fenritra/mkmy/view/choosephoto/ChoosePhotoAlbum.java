package com.fenritra.mkmy.view.choosephoto;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.ChoosePhotoAlbumAdapter;
import com.fenritra.mkmy.model.Folder;
import com.fenritra.mkmy.model.Image;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the device's photo folders; a tap opens ChoosePhotoImage on that folder with this screen's
 * extras (work, isChange, year, month). With isChange set the picked image ("image" extra) is
 * handed back to the caller; otherwise this screen closes once ChoosePhotoImage opens the editor.
 */
public class ChoosePhotoAlbum extends FragmentActivity implements View.OnClickListener {

	LinearLayout ll_titlebar_left;
	ListView lv_cp_album;

	List<Folder> folders;
	boolean isChange = false;

	// ChoosePhotoImage finishes itself after starting the editor (or MakeGuide) without a result,
	// so any other screen created on top means the picking is over and this one goes too.
	private final Application.ActivityLifecycleCallbacks editorWatcher = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (activity != ChoosePhotoAlbum.this && !(activity instanceof ChoosePhotoImage)
					&& !(activity instanceof WatchPhoto)) {
				finish();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosephoto_album);
		PushAgent.getInstance(this).onAppStart();
		isChange = getIntent().getBooleanExtra("isChange", false);
		if (!isChange) {
			getApplication().registerActivityLifecycleCallbacks(editorWatcher);
		}

		initView();
		folders = loadFolders();
		lv_cp_album.setAdapter(new ChoosePhotoAlbumAdapter(this, folders));
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		lv_cp_album = (ListView) findViewById(R.id.lv_cp_album);
		lv_cp_album.setEmptyView(findViewById(R.id.tv_cp_none));
		lv_cp_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The extras this screen got (work, isChange, year, month) go on unchanged, so
				// ChoosePhotoImage keeps its own defaults for the missing ones.
				Intent intent = new Intent(ChoosePhotoAlbum.this, ChoosePhotoImage.class);
				intent.putExtras(getIntent());
				intent.putExtra("folder", folders.get(position));
				if (isChange) {
					startActivityForResult(intent, 0);
				} else {
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Reads every image in MediaStore and groups them by their folder, newest first; the first
	 * image of a folder is its cover. Entries whose file is gone are skipped.
	 */
	private List<Folder> loadFolders() {
		LinkedHashMap<String, Folder> map = new LinkedHashMap<>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			try {
				int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataIndex);
					if (path == null || !new File(path).isFile()) {
						continue;
					}
					String dir = new File(path).getParent();
					Image image = new Image();
					image.setPath(path);
					Folder folder = map.get(dir);
					if (folder == null) {
						folder = new Folder();
						String name = cursor.getString(nameIndex);
						folder.setName(name != null ? name : new File(dir).getName());
						folder.setCover(image);
						folder.setImages(new ArrayList<Image>());
						map.put(dir, folder);
					}
					folder.getImages().add(image);
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<>(map.values());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Change mode: ChoosePhotoImage answers setResult(0, {image}); it is passed on as is. Back
		// from ChoosePhotoImage brings no data and leaves the folder list open.
		if (data != null && data.getSerializableExtra("image") != null) {
			setResult(0, data);
			finish();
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
	protected void onDestroy() {
		super.onDestroy();
		if (!isChange) {
			getApplication().unregisterActivityLifecycleCallbacks(editorWatcher);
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
