/*
 * Lists photo folders for a picker, with each row showing a cover thumbnail, the folder name and
 * how many images the folder holds. getView reuses recycled rows through a ViewHolder kept in the
 * row's tag, and setData swaps the folder list and redraws.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Folder;

import java.util.List;

public class ChoosePhotoAlbumAdapter extends BaseAdapter {

    Context context;
    List<Folder> resultFolder;

    public ChoosePhotoAlbumAdapter(Context context, List<Folder> resultFolder) {
        this.context = context;
        this.resultFolder = resultFolder;
    }

    @Override
    public int getCount() {
        return resultFolder.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Folder, so callers must index resultFolder
        // to get the folder.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(List<Folder> resultFolder) {
        this.resultFolder = resultFolder;
        // Needed because getCount and getView read the field directly; without the notify the list
        // keeps showing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // Only a fresh row pays for inflation and findViewById; a recycled row gets its holder
        // back from the tag set below.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = View.inflate(context, R.layout.choosephoto_album_item, null);
            viewHolder.iv_cp_item = (ImageView) convertView.findViewById(R.id.iv_cp_item);
            viewHolder.tv_cp_name = (TextView) convertView.findViewById(R.id.tv_cp_name);
            viewHolder.tv_cp_num = (TextView) convertView.findViewById(R.id.tv_cp_num);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Folder folder = resultFolder.get(position);

        // Cover is loaded from local storage through a file URI, cropped and scaled to 100 by 100
        // px, with the same placeholder shown while loading and on error.
        Glide.with(context)
                .load("file://" + folder.getCover().getPath())
                .centerCrop()
                .placeholder(R.drawable.placeholder_small)
                .error(R.drawable.placeholder_small)
                .override(100, 100)
                .crossFade()
                .into(viewHolder.iv_cp_item);

        viewHolder.tv_cp_name.setText(folder.getName());
        // Count is turned into text by concatenation so setText does not treat the int as a
        // resource id.
        viewHolder.tv_cp_num.setText(folder.getImages().size() + "");

        return convertView;
    }

    private class ViewHolder {
        ImageView iv_cp_item;
        TextView tv_cp_name;
        TextView tv_cp_num;
    }

}
