/*
 * Fills the three guide pages with a top image and a foot image chosen by page position. On the
 * last page, the foot image opens the main screen and closes the guide. Views are built once in
 * createView and then reused by UpdateUI.
 */
package com.fenritra.mkmy.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.view.Main;

public class GuideHolderLayout implements Holder<View> {

    private View view;
    private ImageView iv_top;
    private ImageView iv_foot;

    @Override
    public View createView(final Context context) {

        view = View.inflate(context, R.layout.rl_guide_item, null);
        iv_top = (ImageView) view.findViewById(R.id.iv_top);
        iv_foot = (ImageView) view.findViewById(R.id.iv_foot);

        return view;
    }

    @Override
    public void UpdateUI(final Context context, int position, View subject) {

        // Positions outside 0 to 2 leave the views unchanged.
        switch (position) {
            case 0:
                iv_top.setImageResource(R.drawable.iv_guide_top1);
                iv_foot.setImageResource(R.drawable.iv_guide_foot1);
                break;
            case 1:
                iv_top.setImageResource(R.drawable.iv_guide_top2);
                iv_foot.setImageResource(R.drawable.iv_guide_foot2);
                break;
            case 2:
                iv_top.setImageResource(R.drawable.iv_guide_top3);
                iv_foot.setImageResource(R.drawable.iv_guide_foot3);
                iv_foot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Finishing the guide activity removes it from the back stack, so pressing
                        // Back from the main screen does not return to it; the context must be an
                        // Activity for the cast.
                        context.startActivity(new Intent(context, Main.class));
                        ((Activity) context).finish();
                    }
                });
                break;

        }
    }
}
