/*
 * Shows one image, passed as the "image" extra, full screen by loading its local file path with
 * Glide; tapping the picture closes the screen.
 */
package com.fenritra.mkmy.view.choosephoto;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Image;
import com.umeng.message.PushAgent;

public class WatchPhoto extends FragmentActivity {

	ImageView iv_photo; 
	boolean needConfirm = false;
	private Image image;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watchphoto);
		PushAgent.getInstance(this).onAppStart();
		image = (Image) getIntent().getSerializableExtra("image");
		// initView must run first because initPhoto loads into iv_photo.
		initView();
		initPhoto();
	}

	private void initPhoto() { 
		Glide.with(this).load("file://" + image.getPath())
				.placeholder(R.color.black).error(R.color.black)
				.crossFade().into(iv_photo);

	}

	private void initView() {
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
