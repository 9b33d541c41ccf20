/*
 * Renders each home-banner page as a Fresco image for a Tetui item and sends a tap to the product
 * list screen that matches the item's type. The banner library calls createView to build the view
 * and then UpdateUI to bind data. UpdateUI stores the Tetui in the view's tag, and the click
 * handler reads it back from there, so a tap relies on UpdateUI having run for that view.
 */
package com.fenritra.mkmy.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bigkoo.convenientbanner.holder.Holder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.Tetui;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.deskcalendar.DeskCalendarList;
import com.fenritra.mkmy.view.lightalbum.LightAlbumList;
import com.fenritra.mkmy.view.lomocard.LomoCardList;
import com.fenritra.mkmy.view.magazine.MagazineListImage;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumList;
import com.fenritra.mkmy.view.photobook.PhotoBookListImage;
import com.fenritra.mkmy.view.rahmen.RahmenList;

public class BannerHolderView implements Holder<Tetui> {


    private SimpleDraweeView sdv;

    @Override
    public View createView(final Context context) {

        sdv = (SimpleDraweeView) View.inflate(context, R.layout.dv_banner_item, null);
        // Aspect ratio is width over height, so a 390 px wide banner is drawn 300 px tall.
        sdv.setAspectRatio(1.3f);

        sdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tetui tetui = (Tetui) v.getTag();
                LogUtils.e("aaaaaa = " + tetui.getType());
                // Stays null for any type that no branch below assigns, and then the tap starts
                // nothing.
                Class clzz = null;
                if ("phonecase".equals(tetui.getType())) {
                } else if ("lomocard".equals(tetui.getType())) {
                    clzz = LomoCardList.class;
                } else if ("lightalbum".equals(tetui.getType())) {
                    clzz = LightAlbumList.class;
                } else if ("magnetphotoframe".equals(tetui.getType())) {
                    clzz = MagnetAlbumList.class;
                } else if ("photoframe".equals(tetui.getType())) {
                    clzz = RahmenList.class;
                } else if ("magazine".equals(tetui.getType())) {
                    clzz = MagazineListImage.class;
                } else if ("photobook".equals(tetui.getType())) {
                    clzz = PhotoBookListImage.class;
                } else if ("deskcalendar".equals(tetui.getType())) {
                    clzz = DeskCalendarList.class;
                }
                if (clzz != null) {
                    Intent intent = new Intent(context, clzz);
                    // The whole Tetui is passed on under the key "tetui" for the target screen to
                    // read.
                    intent.putExtra("tetui", tetui);
                    context.startActivity(intent);
                }
            }
        });

        return sdv;
    }

    @Override
    public void UpdateUI(Context context, int position, Tetui data) {
        // The item's image path is appended to a fixed CDN base, so getImgurl must be relative to
        // that base.
        Uri uri = Uri.parse("http://cdn.photoprint.example/" + data.getImgurl());
        sdv.setImageURI(uri);
        sdv.setTag(data);
    }
}
