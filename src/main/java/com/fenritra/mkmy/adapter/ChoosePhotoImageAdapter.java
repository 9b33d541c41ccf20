/*
 * Shows device photos in a RecyclerView grid for picking, marks each cell selected or not, and
 * flags files by size once Glide has loaded them. Each bound cell keeps its Image in rl_cp_item's
 * tag. The size check clears that tag for oversize files, and the mask click handler acts only
 * when the tag is set, passing the image to the hosting ChoosePhotoImage through checkThumb. When
 * that activity's isChange is true, lastChecked and lastCheckedImage track one highlighted cell,
 * and onBindViewHolder re-points them as holders are recycled. The context must be that activity,
 * since it is cast to both ChoosePhotoImage and FragmentActivity.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.choosephoto.ChoosePhotoImage;
import com.fenritra.mkmy.view.choosephoto.WatchPhoto;

import java.io.File;
import java.util.List;

public class ChoosePhotoImageAdapter extends RecyclerView.Adapter<ChoosePhotoImageAdapter.InnerViewHolder> {

    Context context;
    RecyclerView recyclerView;
    List<Image> images;

    /**
     * Mask view currently drawn as the single highlighted cell, or null when that cell is not
     * bound to any holder.
     */
    ImageView lastChecked;

    /**
     * Photo whose cell lastChecked belongs to, so the mask can follow it across recycled holders.
     */
    Image lastCheckedImage;

    public ChoosePhotoImageAdapter(Context context, RecyclerView recyclerView, List<Image> images) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.images = images;
    }

    public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RelativeLayout choosephoto_image_item = (RelativeLayout) View.inflate(context, R.layout.choosephoto_image_item, null);

        InnerViewHolder holder = new InnerViewHolder(choosephoto_image_item);

        return holder;
    }

    public void onBindViewHolder(final InnerViewHolder holder, int position) {

        LogUtils.e("path = " + images.get(position).getPath());
        Image image = images.get(position);
        // Tag links this bind to the click handlers below, which read the image back from it
        // rather than from position.
        holder.rl_cp_item.setTag(image);

        // A recycled holder may now show a different photo. If it holds the highlighted image,
        // lastChecked moves to its mask. If its mask was lastChecked but now shows another image,
        // the reference is dropped while lastCheckedImage is kept, so the highlight returns when
        // that photo is bound again.
        if (image == lastCheckedImage) {
            lastChecked = holder.iv_cp_mask;
        } else if (lastChecked == holder.iv_cp_mask) {
            lastChecked = null;
        }

        // Selected icon shows either for a photo the model marks checked or for the single
        // highlighted photo.
        if (image.isCheck() || image == lastCheckedImage) {
            holder.iv_cp_mask.setImageResource(R.drawable.icon_pic_selected);
        } else {
            holder.iv_cp_mask.setImageResource(R.drawable.icon_pic_normal);
        }

        Glide.with(context)
                .load("file://" + image.getPath())
                .centerCrop()
                .placeholder(R.drawable.placeholder_small)
                .error(R.drawable.placeholder_small)
                .override(100, 100)
                .crossFade()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        // Indicators are reset first because the holder may be recycled from a
                        // cell that showed them.
                        holder.iv_cp_i.setVisibility(View.INVISIBLE);
                        holder.iv_cp_cover.setVisibility(View.GONE);
                        holder.iv_cp_cover.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the cover over an oversize photo shows a one-button
                                // notice that the image size does not meet print requirements, but
                                // only when checkFirstB returns true.
                                if (ScApplication.getInstance().checkFirstB()) {
                                    ScApplication.getInstance().showDialogOneButton((FragmentActivity) context, "图片尺寸过大或过小不符合印刷要求", new ScDialog.OnTriggerlistener() {
                                        @Override
                                        public void onTrigger() {
                                            ScApplication.getInstance().dismissDialog();
                                        }
                                    });
                                }
                            }
                        });
                        // model is "file://" + path
                        File file = new File(model.substring(7));
                        long length = file.length();
                        LogUtils.e("file = " + file.getName() + ",length = " + length);

                        holder.iv_cp_mask.setVisibility(View.VISIBLE);

                        // For a file over 6 MiB (6,291,456 bytes), such as a 7 MB file, the cover
                        // blocks the cell and the cleared tag makes the mask handler ignore taps.
                        // The mask is also hidden and the image stops taking clicks.
                        if (length > 6 * 1024 * 1024) {
                            LogUtils.e("照片不可选err file = " + file.getName());
                            holder.iv_cp_cover.setVisibility(View.VISIBLE);
                            holder.rl_cp_item.setTag(null);

                            holder.iv_cp_mask.setVisibility(View.INVISIBLE);
                            holder.iv_cp_image_item.setClickable(false);
                        } else if (length < 100 * 1024) {
                            LogUtils.e("照片叹号err file = " + file.getName());
                            holder.iv_cp_i.setVisibility(View.VISIBLE);
                        }

                        // Returning false lets Glide go on to put the drawable into the target
                        // view.
                        return false;
                    }
                })
                .into(holder.iv_cp_image_item);

        holder.iv_cp_image_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Image comes from the tag, which follows the latest bind of this holder.
                Image image = (Image) holder.rl_cp_item.getTag();
                Intent intent = new Intent(context, WatchPhoto.class);
                intent.putExtra("image", image);
                context.startActivity(intent);
            }
        });

        holder.iv_cp_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null tag means the photo was flagged oversize, so taps are ignored.
                if (holder.rl_cp_item.getTag() != null) {
                    ImageView iv_cp_i = (ImageView) holder.rl_cp_item.findViewById(R.id.iv_cp_i);

                    // A photo showing the warning icon gets a one-button notice that small images
                    // may print poorly and is not passed to checkThumb, but only when checkFirstI
                    // returns true; otherwise it is passed on as usual.
                    if (iv_cp_i.getVisibility() == View.VISIBLE) {
                        if (ScApplication.getInstance().checkFirstI()) {
                            ScApplication.getInstance().showDialogOneButton((FragmentActivity) context, "有小叹号的图片为尺寸较小图片,可能会影响打印效果哟~", new ScDialog.OnTriggerlistener() {
                                @Override
                                public void onTrigger() {
                                    ScApplication.getInstance().dismissDialog();
                                }
                            });
                            return;
                        } else {
                            Image image = (Image) holder.rl_cp_item.getTag();
                            ((ChoosePhotoImage) context).checkThumb(image);
                        }
                    } else {
                        Image image = (Image) holder.rl_cp_item.getTag();
                        ((ChoosePhotoImage) context).checkThumb(image);
                    }

                    // In single-highlight mode, tapping the highlighted mask clears it, and
                    // tapping another mask moves the highlight there, resetting the previous
                    // mask's icon if it is still bound.
                    if (((ChoosePhotoImage) context).isChange) {
                        if (view == lastChecked) {
                            lastChecked.setImageResource(R.drawable.icon_pic_normal);
                            lastChecked = null;
                            lastCheckedImage = null;
                        } else {
                            if (lastChecked != null) {
                                lastChecked.setImageResource(R.drawable.icon_pic_normal);
                            }
                            ((ImageView) view).setImageResource(R.drawable.icon_pic_selected);
                            lastChecked = holder.iv_cp_mask;
                            lastCheckedImage = (Image) holder.rl_cp_item.getTag();
                        }
                    }
                }
            }
        });

        holder.rl_cp_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView iv = (ImageView) v.findViewById(R.id.iv_cp_mask);
                // Forwards taps on the surrounding layout to the mask, so both run the same
                // handler; iv_cp_mask must sit inside rl_cp_mask for this lookup to find it.
                iv.performClick();
            }
        });


    }

    @Override
    public int getItemCount() {
        return images.size();
    }


    class InnerViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl_cp_item;
        ImageView iv_cp_i;
        ImageView iv_cp_cover;
        ImageView iv_cp_image_item;
        ImageView iv_cp_mask;
        RelativeLayout rl_cp_mask;

        public InnerViewHolder(View view) {
            super(view);
            rl_cp_item = (RelativeLayout) view.findViewById(R.id.rl_cp_item);
            iv_cp_i = (ImageView) view.findViewById(R.id.iv_cp_i);
            iv_cp_cover = (ImageView) view.findViewById(R.id.iv_cp_cover);
            iv_cp_image_item = (ImageView) view.findViewById(R.id.iv_cp_image_item);
            iv_cp_mask = (ImageView) view.findViewById(R.id.iv_cp_mask);
            rl_cp_mask = (RelativeLayout) view.findViewById(R.id.rl_cp_mask);
        }
    }

    public void setData(List<Image> images) {
        // Does not notify the adapter; callers must call a notify method after replacing the list.
        this.images = images;
    }

    public List<Image> getData() {
        return images;
    }
}
