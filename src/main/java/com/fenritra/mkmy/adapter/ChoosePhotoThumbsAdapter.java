/*
 * Shows the photos already chosen, read from ScApplication's getChooseImages, as thumbnails that
 * each have a delete button. Delete clicks are wired once per holder and find their image through
 * the parent layout's tag. onBindViewHolder refreshes that tag on every bind, so a recycled holder
 * deletes the photo it currently shows. setData re-reads the list from ScApplication without
 * notifying the adapter.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;

import java.util.List;

public class ChoosePhotoThumbsAdapter extends RecyclerView.Adapter<ChoosePhotoThumbsAdapter.InnerViewHolder> {

    Context context;
    RecyclerView recyclerView;
    List<Image> images;

    public ChoosePhotoThumbsAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;

        // The list is fetched once here; later changes are seen only if ScApplication hands back
        // the same list object or setData is called.
        images = ScApplication.getInstance().getChooseImages();
    }

    @Override
    public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FrameLayout choosephoto_image_thumb_item = (FrameLayout) View.inflate(context, R.layout.choosephoto_image_thumb_item, null);
        ImageView view1 = (ImageView) choosephoto_image_thumb_item.findViewById(R.id.iv_cp_img);
        ImageView iv_cp_del = (ImageView) choosephoto_image_thumb_item.findViewById(R.id.iv_cp_del);

        iv_cp_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button's parent is expected to be the layout tagged in
                // onBindViewHolder. The image and true are passed to ChoosePhotoImage.deleteThumb,
                // which requires the context to be that activity.
                FrameLayout framelayout = (FrameLayout) v.getParent();
                Image image = (Image) framelayout.getTag();
                ((ChoosePhotoImage) context).deleteThumb(image, true);
            }
        });
        InnerViewHolder holder = new InnerViewHolder(choosephoto_image_thumb_item);

        return holder;
    }

    @Override
    public void onBindViewHolder(InnerViewHolder holder, int position) {

        LogUtils.e("path = " + images.get(position).getPath());
        Image image = images.get(position);
        // Tag is set on every bind so the shared delete listener reads the current image.
        holder.fl_cp_item.setTag(image);

        // Thumbnail loads from the local file, centre-cropped to 100 by 100 px.
        Glide.with(context)
                .load("file://" + image.getPath())
                .centerCrop()
                .placeholder(R.drawable.placeholder_small)
                .error(R.drawable.placeholder_small)
                .override(100, 100)
                .crossFade()
                .into(holder.iv_cp_img);


    }

    @Override
    public int getItemCount() {
        return images.size();
    }


    class InnerViewHolder extends RecyclerView.ViewHolder {
        FrameLayout fl_cp_item;
        ImageView iv_cp_img;
        ImageView iv_cp_del;

        public InnerViewHolder(View view) {
            super(view);
            fl_cp_item = (FrameLayout) view.findViewById(R.id.fl_cp_item);
            iv_cp_img = (ImageView) view.findViewById(R.id.iv_cp_img);
            iv_cp_del = (ImageView) view.findViewById(R.id.iv_cp_del);
        }
    }

    public void setData() {
        // Caller must notify the adapter afterwards for the view to show the new list.
        images = ScApplication.getInstance().getChooseImages();
    }

    public List<Image> getData() {
        return images;
    }
}
