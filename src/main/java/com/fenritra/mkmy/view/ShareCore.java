package com.fenritra.mkmy.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenritra.mkmy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Share panel held by Share and PaySuccess. Arguments "shareId" and "shareType": a work's json id
 * and product type, or the user's phone with type "recommend" (an invitation). The button sends a
 * text with a link to it on the shop server through the system share sheet.
 */
public class ShareCore extends Fragment implements View.OnClickListener {

	TextView tv_share_info, tv_share_submit;

	String shareId;
	String shareType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sharecore, container, false);
		shareId = getArguments().getString("shareId");
		shareType = getArguments().getString("shareType");

		tv_share_info = (TextView) view.findViewById(R.id.tv_share_info);
		tv_share_info.setText(isRecommend() ? "推荐好友注册，好友可获得30元优惠券" : "把您的作品分享给好友");
		tv_share_submit = (TextView) view.findViewById(R.id.tv_share_submit);
		tv_share_submit.setOnClickListener(this);
		return view;
	}

	private boolean isRecommend() {
		return "recommend".equals(shareType);
	}

	/** The shared link: <server_url>share?type=<shareType>&id=<shareId>. */
	String getShareUrl() {
		try {
			return getString(R.string.server_url) + "share?type=" + URLEncoder.encode(shareType, "UTF-8")
					+ "&id=" + URLEncoder.encode(shareId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_share_submit:
			String text = isRecommend() ? "我在用美刻美印定制照片书，注册就送30元优惠券：" : "看看我在美刻美印做的作品：";
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, text + getShareUrl());
			startActivity(Intent.createChooser(send, "分享到"));
			break;
		default:
			break;
		}
	}
}
