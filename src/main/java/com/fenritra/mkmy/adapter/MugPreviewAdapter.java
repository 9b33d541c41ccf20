/*
 * Backs a ViewPager of mug preview images that looks endless. getCount reports Integer.MAX_VALUE,
 * and instantiateItem folds each page position back into the list with a modulo. Each page is a
 * new ImageView filled through Glide with a center crop, and destroyItem removes it. Because
 * getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every page, for example
 * after setTemp_items.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.utils.net.RequestUtil;

import java.util.List;

/**
 * 马克杯预览
 */
public class MugPreviewAdapter extends PagerAdapter{
	
	Context context;
	List<PreviewImageItem> temp_items;
	double ratio;
	RequestUtil ru;
	public MugPreviewAdapter(Context context,
			List<PreviewImageItem> items, double ratio) {
		this.context = context;
		this.temp_items = items;
		this.ratio = ratio;
		ru = new RequestUtil();
	}

	@Override
	public int getCount() {
		// An effectively unbounded page count lets the user keep swiping in either direction over
		// the same few images.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Maps any page position onto the list. For example, with 3 items, position 7 becomes 1.
		// An empty list makes the modulo throw an ArithmeticException.
		position %= temp_items.size();  
        // A negative remainder is shifted into range. With 3 items, -1 becomes 2.
        if(position < 0) {  
            position = temp_items.size() + position;  
        }   
		PreviewImageItem item = temp_items.get(position);
		ImageView view = new ImageView(context);
		String thumb = item.getThumb();
		if(!TextUtils.isEmpty(thumb)) {
			thumb = ru.getFileLoadPath(item.getThumb());
		}
		Glide.with(context)
			.load(thumb)	
			.placeholder(R.drawable.placeholder_large)
			.error(R.drawable.placeholder_large)			
			.centerCrop()
			.into(view);
		
		if(container!=null)
        {
			container.removeView(view);
        }
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position,
			Object object) {
		if(container!=null)
        {
			container.removeView((View)object);
        }
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Every existing page is treated as stale, so a data change recreates all visible pages.
		return PagerAdapter.POSITION_NONE;
	}

	public List<PreviewImageItem> getTemp_items() {
		return temp_items;
	}

	public void setTemp_items(List<PreviewImageItem> temp_items) {
		this.temp_items = temp_items;
	}

}
