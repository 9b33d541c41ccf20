/*
 * Shows the user's works as cards in a RecyclerView with a shake mode. While isShake is on, each
 * bound card shows its delete icon and runs an endless, randomly pivoted wobble. The click,
 * long-click and delete listeners are attached in onCreateViewHolder from whatever the fields hold
 * at that moment, so the setters have to run before rows are created. Each running animator is
 * kept on its holder and in the anims list. Rebinding a holder ends its old animator, and
 * setShake(false) ends all of them and clears the list.
 */
package com.fenritra.mkmy.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.MineWorksItem;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.view.center.MineWorks;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MineWorksPhotoBookAdapter extends RecyclerView.Adapter<MineWorksPhotoBookAdapter.InnerViewHolder>{
	RecyclerView recyclerView;
	MineWorks context;
	List<MineWorksItem> list;
	
	View.OnClickListener onItemClickListener;
	View.OnClickListener onDelClickListener;
	View.OnLongClickListener onLongClickListener;
	
	int checkIndex = 0;
	
	public MineWorksPhotoBookAdapter(MineWorks context, RecyclerView recyclerView,
			List<MineWorksItem> list) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.list = list;
	}
	
	/**
	 * Every animator currently running on a bound card, kept so that setShake(false) can stop them
	 * all at once.
	 */
	List<ObjectAnimator> anims = new ArrayList<ObjectAnimator>();
	boolean isShake = false;
	
	@Override
	public InnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View mineworks_item = View.inflate(context, R.layout.mineworks_item, null);
		// The listeners are read at creation time. Setting a listener later does not reach views
		// that already exist.
		mineworks_item.setOnClickListener(onItemClickListener);
		mineworks_item.setOnLongClickListener(onLongClickListener);
		ImageView iv_cp_del = (ImageView) mineworks_item.findViewById(R.id.iv_cp_del);
		iv_cp_del.setOnClickListener(onDelClickListener);
		InnerViewHolder holder = new InnerViewHolder(mineworks_item);
		return holder;
	}

	@Override
	public void onBindViewHolder(InnerViewHolder holder, int position) {
		LogUtils.e("onBindViewHolder");
		MineWorksItem item = list.get(position);
		// The item is stored as the tag so the shared listeners can tell which work was tapped.
		holder.rl_mineworks_item.setTag(item);
		// The cover URL is the item's cover path appended to a fixed base prefix.
		Uri uri = Uri.parse("http://assets.example/" + item.getCoverurl());        
		holder.dv_mineworks.setImageURI(uri);
		
		// A recycled holder may still carry an animator from its previous item. It is ended and
		// dropped from anims so that no two animators rotate one view.
		if(holder.anim != null) {
			holder.anim.end();
			anims.remove(holder.anim);
			holder.anim = null;
		}
		if(isShake) {
			holder.iv_cp_del.setVisibility(View.VISIBLE);
			ObjectAnimator anim = shake(holder.rl_mineworks_item);
			anims.add(anim);
			holder.anim = anim;
		} else {
			holder.iv_cp_del.setVisibility(View.INVISIBLE);
		}	
		
		holder.tv_cp_title.setText(item.getTitle());
	}	
	
	/**
	 * Card size is cached from the first view that reports a non-zero size, and every later pivot
	 * uses it. A view not yet laid out reports 0, so the measurement is tried again on the next
	 * call.
	 */
	int width = 0;
	int height = 0;
	public ObjectAnimator shake(View view) {
		//晃动判断
		if(width == 0 || height == 0) {
			width = view.getWidth();;
			height = view.getHeight();;
		} 
		     
	    // Gives 1..15 with a random sign, which offsets the pivot from the card's center. For
	    // example, 7 shifts the pivot 7 px right and down, and -7 shifts it up and left.
	    int randomAngle = new Random().nextInt(15) + 1;
	    float randomCenter = (Math.random()>0.5?1:-1)*randomAngle;
	    // Rotation amplitude is (nextFloat + 1) * 0.6, which falls in [0.6, 1.2) degrees, with a
	    // random sign. For example, 0.5 gives 0.9.
	    float randomRange = (new Random().nextFloat()+1)*0.6f*(Math.random()>0.5?1:-1);
	    LogUtils.e("randomCenter = " + randomCenter +", randomRange = " + randomRange);
	    ViewHelper.setPivotX(view, width/2 + randomCenter);
	    ViewHelper.setPivotY(view, height/2 + randomCenter);
	    // Rotates 0, r, 0, -r, 0 over 250 ms and restarts forever, so only end() stops it.
	    ObjectAnimator animator = ObjectAnimator.ofFloat(
	        view, "rotation", 0, randomRange, 0, -randomRange, 0).setDuration(250);;
	    animator.setRepeatCount(ObjectAnimator.INFINITE);
	    animator.setRepeatMode(ObjectAnimator.RESTART);
	    animator.start();
	    return animator;
	}
	
	@Override
	public int getItemCount() {
		return list.size();
	}
	
	public void setData(List<MineWorksItem> list) {
		this.list = list;
	}
	
	class InnerViewHolder extends RecyclerView.ViewHolder {

		View rl_mineworks_item;
		RelativeLayout rl_mineworks_wrapper;

		SimpleDraweeView dv_mineworks;
		ImageView iv_cp_del;
		TextView tv_cp_title;
		ObjectAnimator anim;

		public InnerViewHolder(View view) {
			super(view);
			rl_mineworks_item = view.findViewById(R.id.rl_mineworks_item);
			rl_mineworks_wrapper = (RelativeLayout) view.findViewById(R.id.rl_mineworks_wrapper);
			dv_mineworks = (SimpleDraweeView) view.findViewById(R.id.dv_mineworks);
			iv_cp_del = (ImageView) view.findViewById(R.id.iv_cp_del);
			tv_cp_title = (TextView) view.findViewById(R.id.tv_cp_title);
		}
	}
	
	public void setOnItemClickListener(View.OnClickListener listener) {
		this.onItemClickListener = listener;
	}
	
	public void setOnDelClickListener(View.OnClickListener listener) {
		this.onDelClickListener = listener;
	}
	
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		this.onLongClickListener = listener;
	}

	public boolean isShake() {
		return isShake;
	}

	/**
	 * Turning shake on starts no animation by itself. Cards begin wobbling when they are next
	 * bound.
	 */
	public void setShake(boolean isShake) {
		this.isShake = isShake;
		if (!isShake) {			
			for(ObjectAnimator anim : anims) {
				anim.end();
			}
			anims.clear();			
		}
	}
	
	
}
