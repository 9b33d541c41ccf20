/*
 * Lays out photo book or magazine preview pages in a RecyclerView with one header row at position
 * 0, so list indices are shifted by one. The constructor computes a single cell size: half of the
 * screen width left after 48 dp, with the height taken from the width-to-height ratio. The host is
 * identified by its class name. A tap on a non-cover page goes to MagazinePreview.checkItem or
 * PhotoBookPreview.checkItem, and the header is hidden when that host's work state is 1 or more.
 * Bind stores each item as the row's tag, which the tap handler reads back.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.magazine.MagazinePreview;
import com.fenritra.mkmy.view.photobook.PhotoBookPreview;

import java.util.List;

public class PhotoBookPreviewImageAdapter extends
		RecyclerView.Adapter<PhotoBookPreviewImageAdapter.InnerViewHolder> {
	Context context;
	RecyclerView recyclerView;
	List<PreviewImageItem> items;
	RequestUtil ru = new RequestUtil();
	
	double width;
	double height;
	double ratio = 0;
	
	private final int HEADER = 1;
	private final int ITEM = 2;
	
	public PhotoBookPreviewImageAdapter(Context context, RecyclerView recyclerView,
			List<PreviewImageItem> items, double ratio) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.items = items;
		this.ratio = ratio;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		// Worked example: on a 1080 px screen where 48 dp converts to 144 px, the width is (1080 -
		// 144) / 2 = 468. A ratio of 0.75 then gives a height of 624.
		width = (width - UIUtil.getInstance(context).convertDIP2PX(48))/2;		
		height = width / ratio;		
	}
	@Override
	public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		InnerViewHolder holder = null;
		if(viewType == HEADER) {
			View headerView = View.inflate(context, R.layout.photobookpreview_header, null);
			holder = new InnerViewHolder(headerView, true);
		} else { 
			RelativeLayout preview_image_item = (RelativeLayout) View
					.inflate(context, R.layout.pbpreview_image_item, null);
			// One listener is attached per created view. It reads the item from the tag at click
			// time, so a recycled view acts on the item it currently shows.
			preview_image_item.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					PreviewImageItem item = (PreviewImageItem) v.getTag();
					// Pages whose model type is "cover" ignore taps. A null model or a null model
					// type counts as a non-cover page.
					if(!(item.getModel() != null && item.getModel().getModeltype() != null
							&& item.getModel().getModeltype().equals("cover")) ) {
						LogUtils.i("contextClassName: "+UIUtil.getClassName(context));
						// The host is matched by simple class name. Any other host class makes the
						// tap do nothing.
						if(UIUtil.getClassName(context).equals("MagazinePreview")) {
							((MagazinePreview)context).checkItem(item);
						} else if (UIUtil.getClassName(context).equals("PhotoBookPreview")){
							((PhotoBookPreview)context).checkItem(item);
						}					
					}
				}
			});
			holder = new InnerViewHolder(preview_image_item);
		}
		
		return holder;

	}

	@Override
	public void onBindViewHolder(InnerViewHolder holder, int position) {	
		if(isHeader(position)) {
			// The same class-name dispatch decides whose work state hides the header. Other hosts
			// leave the header visible.
			if(UIUtil.getClassName(context).equals("MagazinePreview")) {
				if (((MagazinePreview)context).work.getState() >= 1) {
					holder.headerView.setVisibility(View.GONE);
				}
			} else if (UIUtil.getClassName(context).equals("PhotoBookPreview")){
				if (((PhotoBookPreview)context).work.getState() >= 1) {
					holder.headerView.setVisibility(View.GONE);
				}
			}
						
		} else {
			// The header occupies position 0, so list index = position - 1.
			final PreviewImageItem item = items.get(position - 1);
			// A null entry keeps its grid slot but is drawn invisible.
			if(item == null) {			
				holder.rl_pre_item.setVisibility(View.INVISIBLE);
			} else {				
				holder.rl_pre_item.setVisibility(View.VISIBLE);					
				// The click listener set in onCreateViewHolder reads this tag.
				holder.rl_pre_item.setTag(item);
				if (item.isCheck()) {
					holder.rl_pre_mask.setVisibility(View.VISIBLE);
				} else {
					holder.rl_pre_mask.setVisibility(View.INVISIBLE);
				}			
				
				// Every cell gets the size computed in the constructor.
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)width, (int)height);		
				holder.iv_pre_image_item.setLayoutParams(rlp);
				String thumb = item.getThumb();
				if(!TextUtils.isEmpty(thumb)) {
					thumb = ru.getFileLoadPath(item.getThumb());
				}
				// Decodes as ARGB_8888 and shows the small placeholder while loading and on error.
				Glide.with(context)
						.load(thumb)
						.asBitmap()
						.format(DecodeFormat.ALWAYS_ARGB_8888)
						.placeholder(R.drawable.placeholder_small)
						.error(R.drawable.placeholder_small)
						.into(holder.iv_pre_image_item);
		}
		}
	}

	@Override
	public int getItemCount() {
		return items.size()+1;
	}
	
	public void setData(List<PreviewImageItem> items) {
		this.items = items;
	}
	
	public List<PreviewImageItem> getData() {
		return items;
	}
	
	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? HEADER : ITEM;
	}

	public boolean isHeader(int position) {
		return position == 0;
	}


	class InnerViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout rl_pre_item, rl_pre_mask;
		ImageView iv_pre_image_item;
		TextView headerView;

		public InnerViewHolder(View view) {
			super(view);
			rl_pre_item = (RelativeLayout) view.findViewById(R.id.rl_pre_item);
			rl_pre_mask = (RelativeLayout) view.findViewById(R.id.rl_pre_mask);
			iv_pre_image_item = (ImageView) view
					.findViewById(R.id.iv_pre_image_item);
		}

		public InnerViewHolder(View view, boolean isHeader) {
			super(view);
			headerView = (TextView) view;
		}
	}

}
