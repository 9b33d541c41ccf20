/*
 * Shows each guide page as a Fresco image loaded from a drawable resource id, and on the page at
 * position 2 makes a tap open the main screen and finish the guide activity.
 */
package com.fenritra.mkmy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.view.Main;

public class GuideHolderView implements Holder<Integer> {


    private SimpleDraweeView sdv;

    @Override
    public View createView(final Context context) {

        sdv = (SimpleDraweeView) View.inflate(context, R.layout.dv_guide_item, null);
        // A width-to-height ratio of 1.78, close to 16:9.
        sdv.setAspectRatio(1.78f);

        return sdv;
    }

    @Override
    public void UpdateUI(final Context context, int position, Integer data) {

        Uri uri = Uri.parse("res:///" + data);
        sdv.setImageURI(uri);

        if (position == 2) {
            sdv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    context.startActivity(new Intent(context, Main.class));
                    ((Activity) context).finish();

                }
            });
        }

    }
}
