/*
 * Lists photo print previews in a RecyclerView after one header row. Each image is sized at bind
 * time to half the screen width minus 28 dp, with its height taken from ratio. The header hint is
 * chosen in onCreateViewHolder from binding and isEdit, so setEdit affects only header views
 * created after it is called. The context is cast to PhotoprintPreview, whose work state hides the
 * header once it reaches 1.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.photoprint.PhotoprintPreview;

import java.util.List;

public class PhotoprintPreviewAdapter extends
		RecyclerView.Adapter<PhotoprintPreviewAdapter.InnerViewHolder> {
	Context context;
	RecyclerView recyclerView;
	List<PreviewImageItem> items;
	RequestUtil ru = new RequestUtil();
	
	/**
	 * Width-to-height ratio applied to each print image.
	 */
	double ratio = 0;
	
	private final int HEADER = 1;
	private final int ITEM = 2;
	/**
	 * Binding code that picks which print size the header hint names. "31" selects one size, and
	 * any other value selects the other.
	 */
	String binding;
	boolean isEdit;
	
	public PhotoprintPreviewAdapter(Context context, RecyclerView recyclerView,
			List<PreviewImageItem> items, double ratio, String binding) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.items = items;
		this.ratio = ratio;
		this.binding = binding;
	}
	
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	
	@Override
	public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		InnerViewHolder holder = null;
		if(viewType == HEADER) {
			View headerView = View.inflate(context, R.layout.photobookpreview_header, null);
			TextView tv_preview_hint = (TextView) headerView.findViewById(R.id.tv_preview_hint);
			String str;
			// Calling equals on the literal keeps a null binding from throwing, so null falls to
			// the else branch.
			if("31".equals(binding)) {
				str = "五";
			} else {
				str = "六";
			}
			
			// Outside edit mode, the hint is left empty instead of describing the crop or padding.
			if(isEdit) {
				tv_preview_hint.setText("根据"+str+"寸照片的冲洗规格\n我们将对照片进行裁剪或补白");
			} else {
				tv_preview_hint.setText("");
			}
			holder = new InnerViewHolder(headerView, true);
		} else { 
			RelativeLayout preview_image_item = (RelativeLayout) View
					.inflate(context, R.layout.photoprint_preview_item, null);			
			holder = new InnerViewHolder(preview_image_item);
		}
		
		return holder;

	}

	@Override
	public void onBindViewHolder(InnerViewHolder holder, int position) {	
		if(isHeader(position)) {
			// The cast requires the context to be a PhotoprintPreview.
			if (((PhotoprintPreview)context).work.getState() >= 1) {
				holder.headerView.setVisibility(View.GONE);
			}
		} else {
			// The header occupies position 0, so list index = position - 1.
			final PreviewImageItem item = items.get(position - 1);
			String thumb = item.getThumb();
			if(!TextUtils.isEmpty(thumb)) {
				thumb = ru.getFileLoadPath(item.getThumb());
			}
			
			// Changes the existing layout params in place, so the item layout has to give this
			// view RelativeLayout params. For example, a 1080 px screen where 28 dp converts to 84
			// px gives a width of 540 - 84 = 456, and a ratio of 1.5 gives a height of 304.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.sdv_photoprint.getLayoutParams();	
			layoutParams.width = (int) (UIUtil.getScreenSize(context)[0]/2.f - UIUtil.getInstance(context).convertDIP2PX(28));
			layoutParams.height = (int) (layoutParams.width / ratio);
			holder.sdv_photoprint.setLayoutParams(layoutParams);
			
			Glide.with(context)
					.load(thumb)
					.dontAnimate()
					.crossFade()					
					.into(holder.sdv_photoprint);	
		}
	}
	
	@Override
	public int getItemCount() {
		// One extra slot for the header.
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
		
		ImageView sdv_photoprint;
		TextView headerView;

		public InnerViewHolder(View view) {
			super(view);
			sdv_photoprint = (ImageView) view.findViewById(R.id.sdv_photoprint);
		}

		/**
		 * Header constructor. It requires the header root to be a TextView, and it leaves
		 * sdv_photoprint null.
		 */
		public InnerViewHolder(View view, boolean isHeader) {
			super(view);
			headerView = (TextView) view;
		}
	}

}
