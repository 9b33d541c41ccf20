/*
 * Feeds a RecyclerView with preview images that follow one header row, so adapter position p maps
 * to list index p-1. The constructor fixes one image size for every row, using the screen width
 * minus 64 dp and the given ratio. onBindViewHolder applies that size, loads each thumbnail
 * through Glide, and sends a tap to the hosting LomoCardPreview through toMake. The header is
 * hidden once the static LomoCardPreview.work reports a state of 1 or more. setData only swaps the
 * list reference, so rows are not redrawn until the adapter is notified.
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
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;

import java.util.List;

public class LomoCardPreviewAdapter extends RecyclerView.Adapter<LomoCardPreviewAdapter.InnerViewHolder> {
	Context context;
	RecyclerView recyclerView;
	List<PreviewImageItem> items;
	RequestUtil ru = new RequestUtil();
	
	double width;
	double height;
	/**
	 * Width-to-height ratio of a card image. The row height is width divided by this value.
	 */
	double ratio = 0;
	
	/**
	 * View-type codes returned by getItemViewType and used by onCreateViewHolder to pick the
	 * layout.
	 */
	private final int HEADER = 1;
	private final int ITEM = 2;
	
	public LomoCardPreviewAdapter(Context context, RecyclerView recyclerView,
			List<PreviewImageItem> items, double ratio) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.items = items;
		this.ratio = ratio;
		// Cell width is the display width less 64 dp, and height is width / ratio. For example, on
		// a 1080 px screen where 64 dp converts to 192 px, width is 888, and a ratio of 1.5 gives
		// a height of 592. A ratio of 0 makes the height infinite.
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		width -= UIUtil.getInstance(context).convertDIP2PX(64);
		height = width / ratio;		
	}
	@Override
	public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		InnerViewHolder holder = null;
		if (viewType == HEADER) {
			View headerView = View.inflate(context,
					R.layout.photobookpreview_header, null);
			holder = new InnerViewHolder(headerView, true);
			// The header text is set once here, at creation, not on each bind.
			holder.headerView.setText("您可以点击照片调整照片的剪裁区域");
		} else { 
			RelativeLayout preview_image_item = (RelativeLayout) View
					.inflate(context, R.layout.dcpreview_image_item, null);			
			holder = new InnerViewHolder(preview_image_item);
		}
		
		return holder;

	}

	@Override
	public void onBindViewHolder(InnerViewHolder holder, final int position) {	
		if (isHeader(position)) {
			if(context instanceof LomoCardPreview){
				if (LomoCardPreview.work.getState() >= 1) {
					holder.headerView.setVisibility(View.GONE);
				}
			}
		} else {
			// Index 0 of the list sits at adapter position 1, because the header takes position 0.
			final PreviewImageItem item = items.get(position - 1);
			// A null entry keeps its slot in the grid but is drawn invisible.
			if(item == null) {			
				holder.rl_pre_item.setVisibility(View.INVISIBLE);
			} else {				
				holder.rl_pre_item.setVisibility(View.VISIBLE);		
				// The listener captures the list index from this bind, and that index is what
				// toMake receives. The cast requires the context to be a LomoCardPreview.
				holder.rl_pre_item.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {					
						((LomoCardPreview) context).toMake(position-1);
					}
				});
				// The tag lets other code read back which item this row shows.
				holder.rl_pre_item.setTag(item);
				if (item.isCheck()) {
					holder.rl_pre_mask.setVisibility(View.VISIBLE);
				} else {
					holder.rl_pre_mask.setVisibility(View.INVISIBLE);
				}			
				
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)width, (int)height);		
				holder.iv_pre_image_item.setLayoutParams(rlp);
				String thumb = item.getThumb();
				// A null or empty thumb goes to Glide unchanged, without passing through
				// getFileLoadPath.
				if(!TextUtils.isEmpty(thumb)) {
					thumb = ru.getFileLoadPath(item.getThumb());
				}
				// Decodes as ARGB_8888 and uses the placeholder drawable both while loading and on
				// failure.
				Glide.with(context)
						.load(thumb)
						.asBitmap()
						.format(DecodeFormat.ALWAYS_ARGB_8888)
						.placeholder(R.drawable.placeholder_pbli)
						.error(R.drawable.placeholder_pbli)
						.into(holder.iv_pre_image_item);
		}
		}
	}
	
	@Override
	public int getItemCount() {
		// position 0 is the header
		return items.size() + 1;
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

		/**
		 * Header constructor. It requires the inflated header root to be a TextView, and it leaves
		 * the item fields null.
		 */
		public InnerViewHolder(View view, boolean isHeader) {
			super(view);
			headerView = (TextView) view;
		}
	}

}
