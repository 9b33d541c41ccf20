/*
 * Lists desk-calendar preview pages in a RecyclerView, drawing each as a thumbnail sized to the
 * screen width minus 64 dp and to the given width-to-height ratio. The size is worked out once in
 * the constructor and applied to every bound image. Null entries keep their slot but are hidden,
 * and checked entries show a mask overlay.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.net.RequestUtil;

import java.util.List;

public class DeskCalendarPreviewImageAdapter extends RecyclerView.Adapter<DeskCalendarPreviewImageAdapter.InnerViewHolder> {

    RequestUtil ru = new RequestUtil();
    /**
     * Width divided by height of a preview page; it sets the height computed from the width.
     */
    double ratio = 0;
    Context context;
    RecyclerView recyclerView;
    List<PreviewImageItem> items;
    double width;
    double height;

    public DeskCalendarPreviewImageAdapter(Context context, RecyclerView recyclerView, List<PreviewImageItem> items, double ratio) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.items = items;
        this.ratio = ratio;

        // For example, a 1080 px wide screen where 64 dp converts to 192 px gives a width of 888;
        // with ratio 1.5 the height is 592.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        width -= UIUtil.getInstance(context).convertDIP2PX(64);
        height = width / ratio;
    }

    public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RelativeLayout preview_image_item = (RelativeLayout) View.inflate(context, R.layout.dcpreview_image_item, null);

        preview_image_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        InnerViewHolder holder = new InnerViewHolder(preview_image_item);

        return holder;
    }

    public void onBindViewHolder(InnerViewHolder holder, int position) {

        PreviewImageItem item = items.get(position);
        if (item == null) {
            // INVISIBLE rather than GONE so the empty slot still takes up its place in the list.
            holder.rl_pre_item.setVisibility(View.INVISIBLE);
        } else {
            holder.rl_pre_item.setVisibility(View.VISIBLE);
            holder.rl_pre_item.setTag(item);

            if (item.isCheck()) {
                holder.rl_pre_mask.setVisibility(View.VISIBLE);
            } else {
                holder.rl_pre_mask.setVisibility(View.INVISIBLE);
            }

            // New params replace any set in the layout file and fix the image to the computed
            // size; the int casts drop fractions, so 592.7 becomes 592.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) width, (int) height);
            holder.iv_pre_image_item.setLayoutParams(rlp);

            String thumb = item.getThumb();

            // Non-empty thumbs are turned into a loadable address by RequestUtil; an empty or null
            // thumb is passed to Glide unchanged.
            if (!TextUtils.isEmpty(thumb)) {
                thumb = ru.getFileLoadPath(item.getThumb());
            }

            // Decoded as a full ARGB_8888 bitmap rather than a lower-colour format.
            Glide.with(context)
                    .load(thumb)
                    .asBitmap()
                    .format(DecodeFormat.ALWAYS_ARGB_8888)
                    .placeholder(R.drawable.placeholder_pbli)
                    .error(R.drawable.placeholder_pbli)
                    .into(holder.iv_pre_image_item);

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class InnerViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl_pre_item;
        RelativeLayout rl_pre_mask;
        ImageView iv_pre_image_item;

        public InnerViewHolder(View view) {
            super(view);
            rl_pre_item = (RelativeLayout) view.findViewById(R.id.rl_pre_item);
            rl_pre_mask = (RelativeLayout) view.findViewById(R.id.rl_pre_mask);
            iv_pre_image_item = (ImageView) view.findViewById(R.id.iv_pre_image_item);
        }
    }

    public void setData(List<PreviewImageItem> items) {
        // Does not notify; the caller must refresh the adapter after swapping items.
        this.items = items;
    }

    public List<PreviewImageItem> getData() {
        return items;
    }
}
