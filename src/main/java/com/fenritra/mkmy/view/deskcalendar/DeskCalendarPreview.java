package com.fenritra.mkmy.view.deskcalendar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.DeskCalendarPreviewImageAdapter;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.ui.ScDialog.OnTriggerlistener;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.UIUtil.OnLoadlistener;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.utils.net.RequestUtil.OnDonelistener;
import com.fenritra.mkmy.utils.net.RequestUtil.OnFinishlistener;
import com.fenritra.mkmy.utils.net.RequestUtil.onCheckDone;
import com.fenritra.mkmy.utils.net.RequestUtil.onUploadDone;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.Share;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.center.Login;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener so the title-bar buttons, the share icon and the popup entries all go
 * through the single onClick switch.
 */
public class DeskCalendarPreview extends FragmentActivity implements OnClickListener{
	LinearLayout ll_titlebar_left;
	LinearLayout ll_titlebar_right;
	TextView tv_titlebar_right_text;
	RecyclerView rv_preview_grid;
	View v_preview_struct;
	Load load;
	RelativeLayout rl_titlebar;
	PopupWindow popupWindow;
	DeskCalendarPreviewImageAdapter pia;
	Work work;
	WorkDao wd;
	ScDialog dialog;

	RequestUtil ru;
	ImageView iv_preview_share;
	/**
	 * Glide targets created while rendering the current page, kept so the handler can clear each
	 * of them once the page bitmap has been written out.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();

	/**
	 * Preview entries in page order, filled one per finished page (or one per stored thumbnail),
	 * and the list whose thumb paths become the work's thumbnails after upload.
	 */
	List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();

	/**
	 * Paths of the JPEGs written to the cache directory; these are the files uploadThumbs sends,
	 * and their count sizes the progress bar.
	 */
	List<String> thumbs = new ArrayList<String>();
	/**
	 * SHA values of original images confirmed on the server; only uploadOrigins' chain adds to it,
	 * and failure or pause clears it.
	 */
	List<String> origins = new ArrayList<String>();

	/**
	 * Shared drawing surface for the page being rendered; rootCanvas is reset to null after each
	 * page so the next make call allocates a new bitmap.
	 */
	Bitmap rootBitmap = null;
	Canvas rootCanvas = null;
	List<Model> models;
	/**
	 * Holds copies of the one or two items the user has tapped for a page swap; it is cleared
	 * after each completed swap.
	 */
	List<PreviewImageItem> check_items = new ArrayList<PreviewImageItem>();
	
	/**
	 * Position in models of the page currently being rendered; the handler increments it after
	 * each page is saved.
	 */
	int index = 0;
	/**
	 * Scale factor applied to all model coordinates and sizes while rendering, so a 1000x800 model
	 * renders to a 500x400 bitmap.
	 */
	float ratio = 0.5f;
	/**
	 * True until the first group background of a page has been drawn; that background is placed at
	 * the origin instead of its stored offset, and the flag is set back to true for each new page.
	 */
	boolean isSkipFirstGroupPosition = true;
	/**
	 * Shared paint for background and image drawing; its alpha and transfer mode are changed
	 * temporarily and restored, so those steps must stay paired.
	 */
	Paint paint;
	
	/**
	 * Set to false when the work is opened with already-made thumbnails; doFinish then just closes
	 * instead of reopening the list screen.
	 */
	boolean isEdit = true;
	
	String workId;
	
	/**
	 * Number of progress steps expected in the current upload run; zero means not yet set, which
	 * is why each state only sets it when it is still 0.
	 */
	int uploadTotal = 0;
	int uploadedNum = 0;
	/**
	 * Index of the last file started in the thumbnail or original upload chain; -1 means no chain
	 * is in progress, and each chain resets it to -1 when it finishes.
	 */
	int uploadIndex = -1;
	/**
	 * Action to run once processing reaches the submitted state: 0 save, 1 add to cart, 2 go home,
	 * 3 share, 4 open PreBuy, -1 none.
	 */
	int todo = -1;
	String TAG = "DeskCalendarPreview";
	
	/**
	 * Set while the activity is paused during processing; upload handlers and chain steps check it
	 * and do nothing while it is true.
	 */
	boolean isPause = false;
	/**
	 * Guards the title-bar action against starting a second processing run; it is cleared when
	 * processing reaches state 5 or the user gives up after a failure.
	 */
	boolean isProcessing = false;
	/**
	 * When true the title-bar text is hidden in onStart.
	 */
	boolean isCart = false;
	/**
	 * Loads the work either from the database by workId or from the serialized intent extra, then
	 * either renders fresh previews (state below 2) or lists stored thumbnails. Models must not be
	 * empty, because the first model's size is read directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deskcalendarpreview);
		PushAgent.getInstance(this).onAppStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ru = new RequestUtil();
		wd = new WorkDao(this);
		try {
			// Clears the preview cache so the JPEGs this screen writes there start from an empty
			// folder; a failure only logs.
			ru.deleteFileSafely(new File(Environment.getExternalStorageDirectory().getCanonicalPath()+ "/mkmy/user/cache/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		isCart = getIntent().getBooleanExtra("isCart", false);
		workId = getIntent().getStringExtra("workId");
		// A non-empty workId takes priority over the serialized work extra.
		if(!TextUtils.isEmpty(workId)){
			work = wd.queryOneById(workId);
		}else{
			work = (Work) getIntent().getSerializableExtra("work");
		}
		initView();
		initLoad();
		// Each top-level model is one calendar page, and every page produces exactly one preview
		// item.
		models = work.getDetail();		
		// Placeholder items give the grid one cell per page while rendering runs; makeAll replaces
		// them with the real items at the end.
		List<PreviewImageItem> temp_items = new ArrayList<PreviewImageItem>();
		for(int i=0;i<models.size();i++){
			PreviewImageItem item = new PreviewImageItem();
			temp_items.add(item);
		}
		// This local ratio is the page aspect ratio passed to the adapter, unrelated to the field
		// ratio used as a render scale; e.g. 1200/900 gives about 1.33.
		double ratio = Double.parseDouble(models.get(0).getWidth())/ Double.parseDouble(models.get(0).getHeight());
		rv_preview_grid.setLayoutManager(new GridLayoutManager(this, 1));
		pia = new DeskCalendarPreviewImageAdapter(this, rv_preview_grid,temp_items,ratio);
		rv_preview_grid.setAdapter(pia);
		// States below 2 mean thumbnails have not been uploaded yet, so the pages are rendered
		// again from the model tree.
		if(work.getState()<2){
			paint = new Paint();
			// Opaque white fill; make uses it to paint the page background before any element is
			// drawn.
			paint.setFilterBitmap(false);
			paint.setStyle(Style.FILL);
			paint.setColor(0xffffffff);
			makeAll(models);
		}else{
			isEdit = false;
			for(String thumb:work.getThumbs()){
				PreviewImageItem item = new PreviewImageItem();
				item.setThumb(thumb);
				item.setEdit(false);
				items.add(item);
			}
			pia.setData(items);
			pia.notifyDataSetChanged();
			removeLoad();
			ll_titlebar_right.setClickable(true);
		}
	}
	
	/**
	 * Reloads the work if needed, locks every item against swapping once the work is submitted
	 * (state 5 or higher), and hides the right title text in cart mode.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(work==null){
			work = wd.queryOneById(workId);
		}
		if(work.getState()>=5){
			for(PreviewImageItem item:items){
				if(item!=null){
					item.setEdit(false);
				}
			}
			pia.notifyDataSetChanged();
		}
		if(isCart){
			tv_titlebar_right_text.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the Load fragment in the fl_load container while pages render; removeLoad takes it
	 * away again.
	 */
	private void initLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm
				.beginTransaction();
		load = new Load(2);
		transaction.replace(R.id.fl_load,
				load);
		// commitAllowingStateLoss lets the transaction go through even if the activity state has
		// already been saved, where commit would throw.
		transaction.commitAllowingStateLoss();
	}

	private void removeLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm
				.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Renders the page at index, or when every page is done hands the collected items to the
	 * adapter, hides the loader and enables the title-bar action. The handler calls it again after
	 * each page.
	 */
	private void makeAll(List<Model> models) {
		if (index < models.size()) {
			make(models.get(index));
		} else {
			LogUtils.e("全部完成");
			pia.setData(items);
			pia.notifyDataSetChanged();
			removeLoad();
			ll_titlebar_right.setClickable(true);
		}
	}

	/**
	 * Draws one model into rootCanvas asynchronously. Groups draw their background, then their
	 * children one by one through makeIndex; images and pictures draw once. Every path ends by
	 * posting message 0 with the model to handler, which drives the next step.
	 */
	private void make(final Model model) {

		// The first call for a page creates the scaled bitmap and fills it with the white paint;
		// later calls for the same page reuse it.
		if(rootCanvas == null){
			rootBitmap = Bitmap.createBitmap((int) (Integer.parseInt(model.getWidth())*ratio), (int) (Integer.parseInt(model.getHeight())*ratio),Bitmap.Config.ARGB_8888); 
			rootCanvas = new Canvas(rootBitmap);
			rootCanvas.drawRect(new RectF(0, 0, (int) (Integer.parseInt(model.getWidth())*ratio),(int) (Integer.parseInt(model.getHeight())*ratio)), paint);
		}
		// Type strings select the drawing path; a type other than group, image or picture sends no
		// message, so rendering of that page would stop there.
		if (model.getType().equals("group")) {
			// A group whose background is drawn continues with the child at makeIndex; once
			// makeIndex reaches the child count, the group itself is reported finished.
			if (model.isMaked()) {
				if (model.getMakeIndex() < model.getGroup_children().size()) {
					Model _model = model.getGroup_children().get(
							model.getMakeIndex());
					_model.setModel(model);
					make(_model);
				} else {
					LogUtils.e("完成一个");
					Object[] objs = { model, model.getBitmap() };
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = objs;
					handler.sendMessage(msg);
				}
			} else {
				// The background is requested at the group's scaled size; the callback draws it
				// and then starts the first child.
				UIUtil.loadBitmap(this, model.getGroup_bg(),
						(int) (Integer.parseInt(model.getWidth())*ratio),
						(int) (Integer.parseInt(model.getHeight())*ratio), work.getFatherzip(),
						targets, new OnLoadlistener() {

							@Override
							public void onLoad(Bitmap bitmap) {
								// The absolute position is the sum of the x and y of every
								// ancestor plus the model's own, e.g. a parent at (100, 50) and a
								// child at (20, 10) gives (120, 60), later multiplied by ratio.
								float px = 0;
								float py = 0;
								Model modelParent = model.getModel();
								while (modelParent!=null) {
									px += Float
											.parseFloat(modelParent.getX());
									py += Float
											.parseFloat(modelParent.getY());
									modelParent = modelParent.getModel();
								}
								px += Float.parseFloat(model.getX());
								py += Float.parseFloat(model.getY());
								if (bitmap != null) {
									// The first group background on a page is drawn at the origin
									// whatever its offset.
									if(isSkipFirstGroupPosition){
										rootCanvas.drawBitmap(bitmap, 0, 0, paint);
										isSkipFirstGroupPosition = false;
									}else{
										rootCanvas.drawBitmap(bitmap, (int) (ratio*px),(int) (ratio*py), paint);
									}
								} else {
									// With no background bitmap, a rectangle is drawn with alpha
									// 0, and alpha is set back to 255 afterwards so later draws
									// are not invisible.
									paint.setAlpha(0);
									if(isSkipFirstGroupPosition){
										rootCanvas.drawRect(new RectF(0, 0,(int) (Integer.parseInt(model.getWidth())*ratio) ,
												(int) (Integer.parseInt(model.getHeight())*ratio)), paint);
										isSkipFirstGroupPosition = false;
									}else{
										rootCanvas.drawRect(new RectF((int) (ratio*px), (int) (ratio*py), (int) ((Integer.parseInt(model.getWidth())+px)*ratio),
												(int) ((Integer.parseInt(model.getHeight()) + py)*ratio)), paint);
									}

									paint.setAlpha(255);
								}
								// Marking the group as made before recursing sends the next make
								// call for this group into the children branch instead of
								// reloading the background.
								model.setMaked(true);
								if (model.getMakeIndex() < model.getGroup_children()
										.size()) {
									Model _model = model.getGroup_children().get(
											model.getMakeIndex());
									_model.setModel(model);
									make(_model);
								} else {
									// A group with no children left re-enters make, where the made
									// branch reports it as finished.
									make(model);
								}
							}
						});
			}
		} else if (model.getType().equals("image")) {
			
			// Only the image bounds are decoded here, to size the Glide request without loading
			// the pixels.
			Options options = new BitmapFactory.Options();
	        options.inScaled = false;
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(model.getImage_src(), options);
        	int outWidth;
        	int outHeight;
        	// For a rotated source, width and height are swapped so the requested size matches the
        	// upright image.
        	if(UIUtil.isRotate(model.getImage_src())){
        		outWidth = (int) (options.outHeight*ratio);
        		outHeight = (int) (options.outWidth*ratio);
        	}else{
        		outWidth = (int) (options.outWidth*ratio);
        		outHeight = (int) (options.outHeight*ratio);
        	}
        	
        	// Renders an image element into its own layer so an optional mask can cut it; a load
        	// failure still reports the model, so the page goes on without this image.
        	SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth,outHeight) {
        	    @Override
        	    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        	        Object[] objs = new Object[2];
        	        objs[0] = model;
        	        Message msg = handler.obtainMessage();
        	        msg.what = 0;
        	        msg.obj = objs;
        	        handler.sendMessage(msg);
        	    }

				@Override
				public void onResourceReady(Bitmap imageBitmap, GlideAnimation<? super Bitmap> arg1) {
					LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + ","
							+ imageBitmap.getHeight());
					// Same ancestor offset sum as for groups, giving the element's position in
					// unscaled page coordinates.
					float px = 0;
					float py = 0;
					Model modelParent = model.getModel();
					while (modelParent!=null) {
						px += Float.parseFloat(modelParent.getX());
						py += Float.parseFloat(modelParent.getY());
						modelParent = modelParent.getModel();
					}
					px += Float.parseFloat(model.getX());
					py += Float.parseFloat(model.getY());
					// saveLayer bounds the offscreen layer to the element's scaled rectangle, so
					// the image is clipped to its frame and a mask drawn later only affects this
					// element.
					@SuppressWarnings("deprecation")
					final int sc = rootCanvas.saveLayer(
							(int) (px*ratio), 
							(int) (py*ratio), 
							(int) ((px + Integer.parseInt(model.getWidth()))*ratio),
							(int) ((py + Integer.parseInt(model.getHeight()))*ratio),
							null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
									| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					Matrix matrix_orign = new Matrix();
					String affine = model.getImage_affine();
					LogUtils.e("原始affine = " + affine);
					// The stored affine string is turned into a 3x3 matrix whose entries 2 and 5
					// are the x and y translation.
					matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
					float[] f2 = new float[9];
					matrix_orign.getValues(f2);
					// The translation is divided by the model's ratioW and ratioH; scale entries
					// are left untouched.
					f2[2] *= 1.0/model.getRatioW();
					f2[5] *= 1.0/model.getRatioH();
					matrix_orign.setValues(f2);
					LogUtils.e("改变后affine = " + matrix_orign.toShortString());
					// The adjusted affine is written back into the model, so the JSON built later
					// carries this version.
					model.setImage_affine(UIUtil.matrixToString(matrix_orign));
					// The element's page offset is added to the translation; afterwards only the
					// translation is multiplied by ratio, since the bitmap was already requested
					// at ratio-scaled size.
					matrix_orign.postTranslate(px, py);
					float[] f = new float[9];
					matrix_orign.getValues(f);
					f[2] *= ratio;
					f[5] *= ratio;
					matrix_orign.setValues(f);
					rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);
					// 是否有遮罩
					if (!TextUtils.isEmpty(model.getImage_mask())) {
						// The mask file is fetched first and then loaded through Glide at the
						// element's scaled size.
						RequestUtil ru = new RequestUtil();
						ru.getFile(false, model.getImage_mask(), "image",
								work.getFatherzip(), new OnDonelistener() {
									@Override
									public void onDone(File file) {
										try {
											SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>(
												(int) (Integer.parseInt(model.getWidth())*ratio),
												(int) (Integer.parseInt(model.getHeight())*ratio)) {
												@Override
												public void onResourceReady(
														Bitmap maskBitmap, 
														GlideAnimation<? super Bitmap> arg1) {
													float px = 0;
													float py = 0;
													Model modelParent = model
															.getModel();
													while (modelParent!=null) {
														px += Float
																.parseFloat(modelParent
																		.getX());
														py += Float
																.parseFloat(modelParent
																		.getY());
														modelParent = modelParent
																.getModel();
													}
													px += Float.parseFloat(model.getX());
													py += Float.parseFloat(model.getY());
													// DST_IN keeps the layer's pixels only where the
													// mask has alpha, so the image takes the mask's
													// shape; the mode is cleared right after so later
													// draws are normal.
													paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
													rootCanvas.drawBitmap(maskBitmap, null, new RectF((int) (px*ratio), (int) (py*ratio),
																(int) ((px + Integer.parseInt(model.getWidth()))*ratio),
																(int) (Integer.parseInt(model.getHeight()) + py)*ratio),paint);
													paint.setXfermode(null);
													// Restoring to the saved count composites the masked
													// layer onto the page; the element is only reported
													// finished after this.
													rootCanvas.restoreToCount(sc);
													Object[] objs = { model, null };
													Message msg = handler.obtainMessage();
													msg.what = 0;
													msg.obj = objs;
													handler.sendMessage(msg);
												}
											};
											// The target is added to targets so it is cleared with
											// the others once the page is saved.
											Glide.with(DeskCalendarPreview.this)
											.load(file.getAbsolutePath()).asBitmap()
											.centerCrop().into(target_mask);
											targets.add(target_mask);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, null);
					} else {
						// Without a mask, the layer is composited as drawn and the element is
						// reported finished at once.
						rootCanvas.restoreToCount(sc);
						Object[] objs = { model, null };
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = objs;
						handler.sendMessage(msg);
					}
				}
			};
			Glide.with(this).load("file://"+model.getImage_src()).asBitmap().centerCrop().into(target_image);
			targets.add(target_image);
		}else if(model.getType().equals("picture")){
			// A picture with no source is reported finished at once, so its parent moves on to the
			// next child.
			if(TextUtils.isEmpty(model.getPicture_src())){
				Object[] objs = { model, null };
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = objs;
				handler.sendMessage(msg);
				return;
			}
			// paintText and the options below are not used by the drawing that follows; the
			// picture is drawn with a null paint.
			final Paint paintText = new Paint();
			paintText.setFilterBitmap(false);
			paintText.setStyle(Style.FILL);
			Options options = new BitmapFactory.Options();
			options.inScaled = false;
        	options.inJustDecodeBounds = true;
        	RequestUtil ru = new RequestUtil();
    		ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(),
    				new OnDonelistener() {
    					@Override
    					public void onDone(File file) {
    						Options options = new BitmapFactory.Options();
			                options.inScaled = false;
			            	options.inJustDecodeBounds = true;
			            	// The fetched file's real size is used as the Glide target size, and
			            	// the bitmap is then stretched into the element's scaled rectangle.
			            	BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    						Glide.with(DeskCalendarPreview.this).load(file.getAbsolutePath())
    						.asBitmap().centerCrop()
    						.into(new SimpleTarget<Bitmap>(options.outWidth,options.outHeight) {
    							@Override
    							public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> arg1) {
    								// If rootCanvas has already been released, nothing is drawn,
    								// but the model is still reported so the render chain
    								// continues.
    								if(bitmap!=null&&rootCanvas!=null){
										float px = 0;
										float py = 0;
										Model modelParent = model.getModel();
										while (modelParent!=null) {
											px += Float.parseFloat(modelParent.getX());
											py += Float.parseFloat(modelParent.getY());
											modelParent = modelParent.getModel();
										}
										px += Float.parseFloat(model.getX());
										py += Float.parseFloat(model.getY());
										
										rootCanvas.drawBitmap(bitmap, null, new RectF((int) (px*ratio),(int) (py*ratio),
														(int) ((px + Integer.parseInt(model.getWidth()))*ratio),
														(int) ((py + Integer.parseInt(model.getHeight()))*ratio)),
												null);
    								}
									Object[] objs = { model, null };
									Message msg = handler.obtainMessage();
									msg.what = 0;
									msg.obj = objs;
									handler.sendMessage(msg);
    							}
							});
    					}
    				}, null);
		}
	}

	/**
	 * Receives the finished-element message from make. A model with a parent advances that parent
	 * to its next child; a model without one is a whole page, which is saved as a JPEG preview
	 * before rendering the next page.
	 */
	Handler handler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Object[] objs = (Object[]) msg.obj;
				Model model = (Model) objs[0];
				Model modelFather = model.getModel();
				// Incrementing the parent's makeIndex and calling make on it is what walks
				// siblings in order: e.g. after child 0 finishes, makeIndex becomes 1 and make
				// draws child 1.
				if(modelFather != null){
					int index = modelFather.getMakeIndex();
					index++;
					modelFather.setMakeIndex(index);
					make(modelFather);
				}else{
					// Page root reached: the page bitmap is written to a timestamp-named file in
					// the cache directory.
					try {
						File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath()
								+ "/mkmy/user/cache/");
						if(!basePath.exists()){
							basePath.mkdirs();
						}
						File sdFile = new File(basePath, System.currentTimeMillis()+".jpg");
						sdFile.createNewFile();
						LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
						LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
						LogUtils.e("sdFile2 = " + Environment.getRootDirectory());
						FileOutputStream fos;
						fos = new FileOutputStream(sdFile);
						try {
							// JPEG at quality 70; the stream is closed in finally even if compress
							// or flush throws.
							rootBitmap.compress(CompressFormat.JPEG, 70, fos);
							fos.flush();
						} finally {
							fos.close();
						}
						// The canvas is dropped and the bitmap recycled before the next page, so
						// make allocates a new bitmap for the next page.
						rootCanvas = null;
						rootBitmap.recycle();
						// Clearing the Glide targets releases the bitmaps they hold for this page.
						for(SimpleTarget<Bitmap> target:targets){
							if(target != null){
								Glide.clear(target);
							}	
						}
						targets.clear();
						LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
						// Reset so the next page's first group background is again drawn at the
						// origin.
						isSkipFirstGroupPosition = true;
						RequestUtil ru = new RequestUtil();
						// The saved copy's path is what the grid shows, while the cache path goes
						// into thumbs for upload.
						String newPath = ru.saveFileToLocal(sdFile, false);
						thumbs.add(sdFile.getAbsolutePath());
						PreviewImageItem item = new PreviewImageItem();
						item.setModel(model);
						item.setThumb(newPath);
						item.setCheck(false);
						items.add(item);
						
						// Progress is shown for every page except the last, e.g. with 4 pages,
						// finishing page index 1 shows (1+1)/4 = 50.
						if (index+1 < models.size()) {
							double completePercent = (index+1.0)/models.size();
							int cp = (int) (completePercent*100);
							load.showNum(cp);
						}
						// index moves on before makeAll, which either renders the next page or
						// finishes when index equals the page count.
						index++;
						makeAll(models);
					} catch (Exception e) {
						e.printStackTrace();
						removeLoad();
						ScApplication.getInstance().showToast("生成预览失败");
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
	/**
	 * Binds the title bar, grid and share icon; the right title-bar action starts unclickable and
	 * is enabled only when all previews are ready.
	 */
	private void initView(){
		rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		ll_titlebar_right.setClickable(false);
		
		rv_preview_grid = (RecyclerView) findViewById(R.id.rv_preview_grid);
		v_preview_struct = findViewById(R.id.v_preview_struct);

		iv_preview_share = (ImageView) findViewById(R.id.iv_preview_share);
		iv_preview_share.setOnClickListener(this);
		tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);

	}
	
	/**
	 * The back key goes through doFinish so an unsaved work prompts before leaving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// 点击返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:// 返回
			doFinish();
			break;
		case R.id.iv_preview_share:// 分享
			if(work.getState()<6){
				todo = 3;
				processWork();
			}else{
				Intent intent = new Intent(this, Share.class);
				intent.putExtra("shareId", work.getJson());
				intent.putExtra("shareType", work.getType());
				startActivity(intent);
			}
			break;
		case R.id.ll_titlebar_right:
			if(!isProcessing){
				if(work.getState()<5){
					todo = 4;
					processWork();
				}else{
					toShare();
				}
			}
			break;
		case R.id.tv_popup_save:
			popupWindow.dismiss();
			if(work.getState()<6){
				todo = 0;
				processWork();
			}else{
				ScApplication.getInstance().showToast("无需保存");
			}
			break;
		case R.id.tv_popup_buy:
			popupWindow.dismiss();
			if(work.getState()<6){
				todo = 1;
				processWork();
			}else{
				addCart();
			}
			break;
		case R.id.tv_popup_home:
			popupWindow.dismiss();
			if(work.getState()<6){
				dialog = ScApplication.getInstance().showDialogTwoButton(
						this,
						"是否放弃本次编辑？",
						2,
						new OnTriggerlistener() {

							@Override
							public void onTrigger() {
								ScApplication
										.getInstance()
										.dismissDialog();
								dialog = null;
								WorkDao wd = new WorkDao(
										DeskCalendarPreview.this);
								wd.deleteWorkByID(work.getMid());
								Intent intent = new Intent(DeskCalendarPreview.this, Main.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						},
						new OnTriggerlistener() {

							@Override
							public void onTrigger() {
								ScApplication
										.getInstance()
										.dismissDialog();
								dialog = null;
								todo = 2;
								processWork();
							}
						});
				// The button labels are set on the returned dialog after it has been shown.
				dialog.setCancelText("是");
				dialog.setConfirmText("保存");
			}else{
				Intent intent = new Intent(DeskCalendarPreview.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	
	public void doFinish(){
		if (work.getState()>0&&work.getState()<5) {
			dialog = ScApplication.getInstance().showDialogTwoButton(
					this,
					"是否放弃本次编辑？",
					2,
					new OnTriggerlistener() {

						@Override
						public void onTrigger() {
							ScApplication.getInstance()
									.dismissDialog();
							dialog = null;
							WorkDao wd = new WorkDao(
									DeskCalendarPreview.this);
							wd.deleteWorkByID(work.getMid());
							startActivity(new Intent(
									DeskCalendarPreview.this,
									DeskCalendarList.class));
							DeskCalendarPreview.this.finish();
						}
					},
					new OnTriggerlistener() {

						@Override
						public void onTrigger() {
							ScApplication.getInstance()
									.dismissDialog();
							dialog = null;
							todo = 0;
							processWork();
						}
					});
			dialog.setCancelText("是");
			dialog.setConfirmText("保存");
		}else if(work.getState()>=5){
			if (isEdit) {
				finish();
				startActivity(new Intent(this, DeskCalendarList.class));
			} else {
				finish();
			}
		}else{
			finish();
		}
	}
	
	/**
	 * Requires a logged-in user; it shows a numeric progress dialog and starts the state machine.
	 * Without a user, Login is opened and a successful result restarts processing.
	 */
	public void processWork(){
		User user = ScApplication.getInstance().getUser_2();
		if(user!=null){
			isProcessing = true;
			ScApplication.getInstance().dismissDialog();
			dialog = ScApplication.getInstance().showDialogNum(DeskCalendarPreview.this, "正在上传...");
			checkWorkState();
		}else{
			// The login result is checked in onActivityResult, which only looks at the isSuccess
			// extra, not the request code.
			startActivityForResult(new Intent(this, Login.class), 0);
		}
	}
	

	/**
	 * A successful login posts message 3, which calls processWork again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			String isSuccess = data.getStringExtra("isSuccess");
			if(!TextUtils.isEmpty(isSuccess)&&isSuccess.equals("true")){
				handler_upload.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Handles upload events on the main thread: 0 failure after cancelling uploads, 1 success, 2
	 * progress refresh, 3 restart, 4 submit failure, 5 check failure, 6 one more step done. All
	 * messages are dropped while paused.
	 */
	Handler handler_upload = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Messages from callbacks that finish after onPause are ignored; onResume restarts
			// processing from the saved state instead.
			if(!isPause){
				switch (msg.what) {
				// Any upload or check failure cancels pending uploads and shows the retry dialog
				// through resetUploadInfos(false).
				case 0:
					ru.cancelUpload();
					resetUploadInfos(false);
					break;
				case 1:
					resetUploadInfos(true);
					break;
				case 2:
					updateUploadInfos();
					break;
				case 3:
					processWork();
					break;
				// Submit failed: giving up clears isProcessing, retrying calls addWork again with
				// the same JSON and fatherzip.
				case 4:
					ScApplication.getInstance().dismissDialog();
					dialog = ScApplication.getInstance()
							.showDialogTwoButton(DeskCalendarPreview.this, "由于您的网络原因提交失败", 2,
									new OnTriggerlistener() {

										@Override
										public void onTrigger() {
											ScApplication.getInstance().dismissDialog();
											dialog = null;
											isProcessing = false;
										}
									}, new OnTriggerlistener() {

										@Override
										public void onTrigger() {
											ScApplication.getInstance().dismissDialog();
											dialog = null;
											addWork();
										}
									});
					dialog.setCancelText("放弃");
					dialog.setConfirmText("重新提交");
					break;
				case 5:
					ScApplication.getInstance().dismissDialog();
					dialog = ScApplication.getInstance()
							.showDialogTwoButton(DeskCalendarPreview.this, "由于您的网络原因校验失败", 2,
									new OnTriggerlistener() {

										@Override
										public void onTrigger() {
											ScApplication.getInstance().dismissDialog();
											dialog = null;
											isProcessing = false;
										}
									}, new OnTriggerlistener() {

										@Override
										public void onTrigger() {
											ScApplication.getInstance().dismissDialog();
											dialog = null;
											checkWork();
										}
									});
					dialog.setCancelText("放弃");
					dialog.setConfirmText("重新校验");
					break;
				// Each uploaded or already present file counts as one step, e.g. 3 of 13 after the
				// third thumbnail.
				case 6:
					uploadedNum++;
					updateUploadInfos();
					break;
					default:
						break;
				}
			}
			return false;
		}
	});
	
	/**
	 * Builds the popup once, 135 dp wide and dismissible by touching outside, routes its three
	 * entries to onClick, and shows it below v_preview_struct.
	 */
	private void showPopup(){
		if(popupWindow==null){
			LinearLayout popup = (LinearLayout) View.inflate(this,
					R.layout.popup, null);
			popupWindow = new PopupWindow(popup,
					UIUtil.getInstance(this).convertDIP2PX(135),
					LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			TextView tv_popup_save = (TextView) popup
					.findViewById(R.id.tv_popup_save);
			tv_popup_save.setOnClickListener(this);

			TextView tv_popup_buy = (TextView) popup
					.findViewById(R.id.tv_popup_buy);
			tv_popup_buy.setOnClickListener(this);

			TextView tv_popup_home = (TextView) popup
					.findViewById(R.id.tv_popup_home);
			tv_popup_home.setOnClickListener(this);
		}
		popupWindow.showAsDropDown(v_preview_struct);
	}
	
	/**
	 * Opens PreBuy with the work as a serialized extra.
	 */
	public void toShare(){
		Intent intent = new Intent(this, PreBuy.class);
		intent.putExtra("work", work);
		startActivity(intent);
	}
	
	/**
	 * Sends a cart with one entry for this work: its JSON id as pid, quantity 1, foldid 9 and the
	 * thumbnail count as pages, serialized as a JSON array under the cart parameter.
	 */
	public void addCart(){
		List<CartItem> carts = new ArrayList<CartItem>();
		LogUtils.e("work.getJson() = "+work.getJson());
		LogUtils.e("size = "+work.getThumbs().size());
		HashMap<String, String> params = new HashMap<>();
		CartItem ci = new CartItem();
		ci.setPid(work.getJson());
		ci.setNum("1");
		ci.setFoldid("9");
		ci.setPage(String.valueOf(work.getThumbs().size()));
		carts.add(ci);
		String json = JSON.toJSONString(carts);
		LogUtils.e("json = "+json);
		params.put("cart", json);
		ru.cartChange(TAG, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				ScApplication.getInstance().dismissDialog();
				LogUtils.e("添加订单response = "+response);
				Object obj = JSON.parseObject(response);
				String status = ((JSONObject) obj).getString("status");
				// A status of 200 opens the Cart screen; any other status shows a single-button
				// error dialog.
				if(status.equals("200")){
					Intent intent = new Intent(DeskCalendarPreview.this, Cart.class);
					startActivity(intent);
				}else{
					dialog = ScApplication.getInstance().showDialogOneButton(DeskCalendarPreview.this, "提交订单失败，请稍后重试", new OnTriggerlistener() {
						
						@Override
						public void onTrigger() {
							ScApplication.getInstance().dismissDialog();
							dialog = null;
						}
					});
				}
			}
		}, new Response.ErrorListener() {

			// On a network error the user can give up or retry, which sends the same cart again.
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				ScApplication.getInstance().dismissDialog();
				dialog = ScApplication.getInstance().showDialogTwoButton(
						DeskCalendarPreview.this, "由于您的网络原因提交失败",2, 
						new OnTriggerlistener() {
							@Override
							public void onTrigger() {
								ScApplication
										.getInstance().dismissDialog();
								dialog = null;
							}
						}, new OnTriggerlistener() {
							@Override
							public void onTrigger() {
								ScApplication
										.getInstance().dismissDialog();
								dialog = null;
								addCart();
							}
						});
				dialog.setCancelText("放弃");
				dialog.setConfirmText("重新提交");
			}
		});
	}
	
	public void resetUploadInfos(boolean isSuccess){
		ScApplication.getInstance().dismissDialog();
		dialog = null;
		if (isSuccess) {
			switch (todo) {
			case 0:
				todo = -1;
				ScApplication.getInstance().showToast("保存成功");
				break;
			case 1:
				todo = -1;
				addCart();
				break;
			case 2:
				todo = -1;
				Intent intent = new Intent(this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case 3:
				todo = -1;
				Intent intent1 = new Intent(this, Share.class);
				intent1.putExtra("shareId", work.getJson());
				intent1.putExtra("shareType", work.getType());
				startActivity(intent1);
				break;
			case 4:
				todo = -1;
				toShare();
				break;
			default:
				break;
			}
		} else {
			// When a work id is known, the work is reloaded from the database so its state is the
			// last step that was persisted, and the counters are reset so a retry starts counting
			// from zero.
			if(!TextUtils.isEmpty(workId)){
				work = wd.queryOneById(workId);
			}
			origins.clear();
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			dialog = ScApplication.getInstance().showDialogTwoButton(this, "由于您的网络原因上传中断", 2,
							new OnTriggerlistener() {
								@Override
								public void onTrigger() {
									ScApplication.getInstance().dismissDialog();
									dialog = null;
									isProcessing = false;
								}
							}, new OnTriggerlistener() {
								@Override
								public void onTrigger() {
									ScApplication.getInstance().dismissDialog();
									dialog = null;
									processWork();
								}
							});
			dialog.setCancelText("放弃");
			dialog.setConfirmText("重新上传");
		}
		
	}
	
	/**
	 * Pushes the counters to the progress dialog; the dialog must be the one opened by
	 * processWork, so it must not be called after the dialog is gone.
	 */
	public void updateUploadInfos(){
		LogUtils.e("共需上传 = "+uploadTotal);
		LogUtils.e("已经上传 = "+uploadedNum);
		dialog.setProgressMax(uploadTotal);
		dialog.setProgress(uploadedNum);
	}

	/**
	 * Runs the upload step for the work's current state; each step saves the next state and calls
	 * this method again, so the chain resumes from the last saved state after a pause or failure.
	 * Returns at once while paused.
	 */
	public void checkWorkState(){
		if(isPause){
			return;
		}
		switch (work.getState()) {
		// State 0 only marks the work as made and continues straight into state 1.
		case 0:
			LogUtils.e("当前状态 = STATE_INIT");
			confirmWork();
			checkWorkState();
			break;
		case 1:
			LogUtils.e("当前状态 = STATE_MAKED");
			// One step per thumbnail plus one for the JSON upload in state 2, e.g. 12 pages give
			// 13; state 2 keeps this total because it is no longer 0.
			if(uploadTotal == 0){
				uploadTotal = thumbs.size()+1;
				handler_upload.sendEmptyMessage(2);
			}
			uploadThumbs(new OnFinishlistener() {

				@Override
				public void onFinish(Object result) {
					// The work's thumbnails come from the items' paths in their current order, so
					// page swaps are kept; the first one becomes the cover.
					List<String> _thumbs = new ArrayList<String>();
					for (PreviewImageItem pi : items) {
						if(pi!=null){
							_thumbs.add(pi.getThumb());
						}
					}
					work.setThumbs(_thumbs);
					work.setCoverurl(_thumbs.get(0));
					work.setState(2);
					wd.updateWork(work);
					checkWorkState();
				}
			});
			break;
		case 2:
			LogUtils.e("当前状态 = STATE_THUMBED");
			List<Model> models = work.getDetail();

			// For each page, the first image's source is replaced by an identifier of the local
			// file's length and SHA-256, e.g. a 204800-byte file gives 204800 followed by a dash
			// and the hash.
			for(int i=0;i<models.size();i++) {
				Model model = models.get(i);
				Model imageModel =  getFirstImage(model);
				File file = new File(imageModel.getImage_local());
				long length = file.length();
				String sha = ru.encodeSHA256(file);
				String param = String.valueOf(length)+"-"+sha;
				imageModel.setImage_src(param);
			}
			// Resuming directly in state 2 means only the JSON upload is left, so the total is 1.
			if(uploadTotal == 0){
				uploadTotal = 1;
				handler_upload.sendEmptyMessage(2);
			}
			
			// Affines are reformatted before serialization so the uploaded JSON carries the
			// semicolon-separated matrix text.
			for (Model model : work.getDetail()) {
				changeAffine(model);
			}
			// The SHA returned by the upload becomes the work's JSON id used by submit, check,
			// cart and share.
			uploadJson(makeJson(), new OnFinishlistener() {

				@Override
				public void onFinish(Object result) {
					work.setState(3);
					work.setJson((String)result);
					wd.updateWork(work);
					checkWorkState();
				}
			});
			break;
		// State 3 submits the work; addWork moves it to state 5 on success.
		case 3:
			LogUtils.e("当前状态 = STATE_JSONED");
			addWork();
			break;
		case 4:
			LogUtils.e("当前状态 = STATE_ORIGINED");
			break;
		case 5:
			LogUtils.e("当前状态 = STATE_SUBMITED");
			isProcessing = false;
			handler_upload.sendEmptyMessage(1);
			break;
		case 6:
			LogUtils.e("当前状态 = STATE_CHECKED");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts the work's JSON id and fatherzip for checking; status 200 moves the work to state 6
	 * and saves it, anything else or a network error posts message 5.
	 */
	public void checkWork(){
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance()
				.showDialogNoButton(DeskCalendarPreview.this, "正在校验...");
		LogUtils.e("work.getJson() = "+work.getJson());
		LogUtils.e("work.getFatherzip() = "+work.getFatherzip());
		HashMap<String, String> params = new HashMap<>();
		params.put("json", work.getJson());
		params.put("fatherzip", work.getFatherzip());
		final RequestUtil ru = new RequestUtil();
		ru.checkWork(TAG, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogUtils.e("校验作品response = "+response);
				Object obj = JSON.parseObject(response);
				String status = ((JSONObject) obj).getString("status");
				// State 6 does nothing further in checkWorkState, so the chain stops after saving
				// it.
				if(status.equals("200")){
					LogUtils.e("校验作品成功！");
					work.setState(6);
					wd.updateWork(work);
					checkWorkState();
				}else{
					LogUtils.e("校验作品错误！");
					handler_upload.sendEmptyMessage(5);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtils.e("校验作品失败！");
				handler_upload.sendEmptyMessage(5);
			}
		});
	}
	
	/**
	 * Posts the work's JSON id and fatherzip to submit the work; status 200 moves it to state 5
	 * and continues, anything else or a network error posts message 4.
	 */
	public void addWork(){
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance()
				.showDialogNoButton(DeskCalendarPreview.this, "正在提交...");
		HashMap<String, String> params = new HashMap<>();
		params.put("json", work.getJson());
		params.put("fatherzip", work.getFatherzip());
		final RequestUtil ru = new RequestUtil();
		ru.addWork(TAG, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LogUtils.e("提交作品response = "+response);
				Object obj = JSON.parseObject(response);
				String status = ((JSONObject) obj).getString("status");
				if(status.equals("200")){
					LogUtils.e("提交作品成功！");
					work.setState(5);
					wd.updateWork(work);
					checkWorkState();
				}else{
					LogUtils.e("提交作品错误！");
					handler_upload.sendEmptyMessage(4);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				LogUtils.e("提交作品失败！");
				handler_upload.sendEmptyMessage(4);
			}
		});
	}
	
	/**
	 * Depth-first search returning the first image model under this model, visiting group children
	 * in order; returns null when there is none.
	 */
	public Model getFirstImage(Model model){
		if(model.getType().equals("group")){
			for(Model _model:model.getGroup_children()){
				Model m = getFirstImage(_model);
				if(m!=null){
					return m;
				}
			}
			return null;
		}else{
			if(model.getType().equals("image")){
				return model;
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Uploads, one page after another, the file named by the first image's source in each page,
	 * using uploadIndex as the cursor; after the last page it resets the cursor and calls ofl with
	 * null.
	 */
	public void uploadOrigins(final OnFinishlistener ofl){
		if(isPause){
			return;
		}
		// The cursor is incremented before use, so starting from -1 the first page handled is
		// index 0.
		uploadIndex++;
		List<Model> models = work.getDetail();
		if(uploadIndex<models.size()){
			Model model = models.get(uploadIndex);
			Model imageModel = getFirstImage(model);
			final File file = new File(imageModel.getImage_src());
			doUploadOrigins(file,ofl);
		}else{
			uploadIndex = -1;
			if(ofl!=null){
				ofl.onFinish(null);
			}
		}
	}
	
	/**
	 * Asks the server whether the file is known: 404 uploads it, 200 counts it as present. Either
	 * way its SHA goes into origins and the chain moves on; a failed check or upload posts message
	 * 0.
	 */
	public void doUploadOrigins(final File file,final OnFinishlistener ofl){
		ru.checkFile(TAG, file, new onCheckDone() {
			@Override
			public void onDone(String result,final String sha) {
				LogUtils.e("校验 result = " + result);
				// Only the results 404 and 200 continue the chain; other results go to neither
				// branch.
				if (result.equals("404")) {
					ru.uploadFile(file, sha, new onUploadDone() {
						@Override
						public void onDone(String result) {
							LogUtils.e("上传result = " + result);
							Object obj = JSON.parseObject(result);
							String status = ((JSONObject) obj).getString("status");
							if (status.equals("200")) {
								LogUtils.e("上传成功" + result);
								origins.add(sha);
								handler_upload
										.sendEmptyMessage(6);
								uploadOrigins(ofl);
							} else {
								LogUtils.e("上传失败" + result);
								handler_upload
										.sendEmptyMessage(0);
							}
						}

						@Override
						public void onFailure(String result) {
							LogUtils.e("上传出错 = " + result);
							handler_upload.sendEmptyMessage(0);
						}
					});
				} else if (result.equals("200")) {
					LogUtils.e("已有文件" + result);
					origins.add(sha);
					handler_upload.sendEmptyMessage(6);
					uploadOrigins(ofl);
				}
			}

			@Override
			public void onFailure(String result,String sha) {
				LogUtils.e("校验出错 = " + result);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}
	
	/**
	 * Marks the work as made (state 1) and saves it so a later resume skips this step.
	 */
	public void confirmWork(){
		work.setState(1);
		wd.updateWork(work);
	}
	
	/**
	 * Rewrites every image affine under this model into rows of three values separated by spaces,
	 * with a semicolon and space after the third and sixth value, e.g. the identity becomes "1.0
	 * 0.0 0.0; 0.0 1.0 0.0; 0.0 0.0 1.0".
	 */
	public void changeAffine(Model model){
		if(model.getType().equals("group")){
			for(Model _model:model.getGroup_children()){
				changeAffine(_model);
			}
		}else if(model.getType().equals("image")){
			String affine = "";
			float[] matrix = UIUtil.stringToFloat(model.getImage_affine());
			for(int i=0;i<matrix.length;i++){
				float f = matrix[i];
				affine +=f;
				// Positions 2 and 5 end the first and second rows; position 8 is the last value
				// and gets no separator.
				if(i==2||i==5){
					affine+="; ";
				}else if(i!=8){
					affine +=" ";
				}
			}
			model.setImage_affine(affine);
			LogUtils.e("修改affine = "+affine);
		}
	}
	
	/**
	 * Serializes the whole work with fastjson into a timestamp-named .json file in the json folder
	 * and returns it, or null if anything fails; uploadJson treats null as a failed upload.
	 */
	public File makeJson(){
		File sdFile = null;
		try {
			String str = JSON.toJSONString(work);
			File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath()
					+ "/mkmy/user/json/");
			if(!basePath.exists()){
				basePath.mkdirs();
			}
			sdFile = new File(basePath, System.currentTimeMillis()+".json");
			sdFile.createNewFile();
			BufferedReader bufferedReader = null;
			BufferedWriter bufferedWriter = null;
			try {
				bufferedReader = new BufferedReader(new StringReader(str));
				FileWriter fileWriter = new FileWriter(sdFile);
				bufferedWriter = new BufferedWriter(fileWriter);
				int read = -1;
				// The JSON string is copied to the file in 1024-character chunks; the finally
				// block closes both streams again if the copy throws.
				char[] buf = new char[1024];
				while ((read = bufferedReader.read(buf)) != -1) { 
					bufferedWriter.write(buf, 0, read);
				}
				bufferedWriter.flush();
				bufferedReader.close();
				bufferedWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}finally{
				if(bufferedReader!=null){
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(bufferedWriter!=null){
					try {
						bufferedWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			LogUtils.e("生成JSON文件 = "+sdFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			// A null return is the only sign of failure for the caller.
			sdFile = null;
		}
		return sdFile;
	}
	
	/**
	 * Checks and, if needed, uploads the JSON file, counts one progress step, and hands the file's
	 * SHA to ofl unless the activity paused in the meantime.
	 */
	public void uploadJson(final File file,final OnFinishlistener ofl){
		if(isPause){
			return;
		}
		// A missing file is reported like a failed upload, showing the retry dialog.
		if(file==null){
			handler_upload.sendEmptyMessage(0);
			return;
		}
		ru.checkFile(TAG, file, new onCheckDone() {
			@Override
			public void onDone(String result,final String sha) {
				if (result.equals("404")) {
					ru.uploadFile(file, sha, new onUploadDone() {
						@Override
						public void onDone(String result) {
							LogUtils.e("上传result = " + result);
							Object obj = JSON.parseObject(result);
							String status = ((JSONObject) obj).getString("status");
							if (status.equals("200")) {
								LogUtils.e("上传成功" + result);
								handler_upload
										.sendEmptyMessage(6);
								if(!isPause){
									ofl.onFinish(sha);
								}
							} else {
								LogUtils.e("上传失败" + result);
								handler_upload
										.sendEmptyMessage(0);
							}
						}

						@Override
						public void onFailure(String result) {
							Log.e("yz", "上传出错 tryCount = ");
							handler_upload.sendEmptyMessage(0);
						}
					});
				} else{
					// Any check result other than 404 is treated as the file already being on the
					// server.
					LogUtils.e("已有文件" + result);
					handler_upload.sendEmptyMessage(6);
					if(!isPause){
						ofl.onFinish(sha);
					}
				}
			}

			@Override
			public void onFailure(String result,String sha) {
				LogUtils.e("校验出错 = " + result);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}
	
	/**
	 * Uploads the files in thumbs one after another using uploadIndex as the cursor; each success
	 * calls this method again, and past the last file the cursor goes back to -1 and ofl runs.
	 */
	public void uploadThumbs(final OnFinishlistener ofl){
		if(isPause){
			return;
		}
		// Because the cursor is shared with uploadOrigins, only one chain may run at a time, and a
		// failure must reset it to -1 before a retry.
		uploadIndex++;
		if(uploadIndex<thumbs.size()){
			String path = thumbs.get(uploadIndex);
			final File file = new File(path);
			doUploadThumbs(file,ofl);
		}else{
			uploadIndex = -1;
			if(ofl!=null){
				ofl.onFinish(null);
			}
		}
	}
		
	/**
	 * Same check-then-upload steps as doUploadOrigins for one thumbnail: 404 uploads, 200 skips,
	 * and each success posts message 6 and continues the chain.
	 */
	public void doUploadThumbs(final File file,final OnFinishlistener ofl){
		ru.checkFile(TAG, file, new onCheckDone() {
			@Override
			public void onDone(String result,final String sha) {
				LogUtils.e("校验 result = " + result);
				if (result.equals("404")) {
					ru.uploadFile(file, sha, new onUploadDone() {
						@Override
						public void onDone(String result) {
							LogUtils.e("上传result = " + result);
							Object obj = JSON.parseObject(result);
							String status = ((JSONObject) obj).getString("status");
							if (status.equals("200")) {
								LogUtils.e("上传成功" + result);
								
								handler_upload.sendEmptyMessage(6);
								uploadThumbs(ofl);
							} else {
								LogUtils.e("上传失败" + result);
								handler_upload.sendEmptyMessage(0);
							}
						}

						@Override
						public void onFailure(String result) {
							LogUtils.e("上传出错 = " + result);
							handler_upload.sendEmptyMessage(0);
						}
					});
				} else if(result.equals("200")){
					LogUtils.e("已有文件" + result);
					handler_upload.sendEmptyMessage(6);
					uploadThumbs(ofl);
				}
			}

			@Override
			public void onFailure(String result,String sha) {
				LogUtils.e("校验出错 = " + result);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}
	/**
	 * Cancels running uploads, deletes the files behind every path in thumbs and in items, and
	 * cancels pending requests tagged with TAG.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.ru.cancelUpload();
		RequestUtil ru = new RequestUtil();
		if(thumbs!=null&&thumbs.size()!=0){
			for(String path:thumbs){
				ru.deleteFileSafely(new File(path));
			}
		}
		
		if(items!=null&&items.size()!=0){
			for(PreviewImageItem pi:items){
				if(pi!=null){
					ru.deleteFileSafely(new File(pi.getThumb()));
				}
			}
		}
		RequestUtil.cancel(TAG);
	}
	
	/**
	 * Swaps two pages chosen one after the other; only editable items take part. The first tap
	 * stores a copy and marks the item checked; the second tap exchanges the model and thumbnail
	 * of the two items.
	 */
	public void checkItem(PreviewImageItem item){
		if(item.isEdit()){
			PreviewImageItem newItem = new PreviewImageItem();
			newItem.setModel(item.getModel());
			newItem.setThumb(item.getThumb());
			newItem.setCheck(item.isCheck());
			check_items.add(newItem);
			// The adapter item is located with PreviewImageItem.equals; i counts null entries too,
			// so it equals the adapter position.
			if(check_items.size()==1){
				List<PreviewImageItem> items = pia.getData();
				int i=0;
				for(PreviewImageItem _item:items){
					if(_item!=null){
						if(_item.equals(item)){
							_item.setCheck(true);
							break;
						}
					}
					i++;
				}
				pia.setData(items);
				pia.notifyItemChanged(i);
			}else if(check_items.size()==2){
				// Both picked items are located in the adapter data by comparing with the stored
				// copies.
				List<PreviewImageItem> items = pia.getData();
				PreviewImageItem AItem = null;
				PreviewImageItem BItem = null;
				int i=0;
				for(PreviewImageItem _item:items){
					if(_item!=null){
						if(_item.equals(check_items.get(0))){
							AItem = _item;
							break;
						}
					}
					i++;
				}
				int j=0;
				for(PreviewImageItem _item:items){
					if(_item!=null){
						if(_item.equals(check_items.get(1))){
							BItem = _item;
							break;
						}
					}
					j++;
				}
				// Each item takes the other's model and thumbnail from the copies, e.g. picking
				// page 2 then page 5 leaves page 2 showing page 5's content and the reverse.
				AItem.setModel(check_items.get(1).getModel());
				AItem.setThumb(check_items.get(1).getThumb());
				AItem.setCheck(false);
				
				BItem.setModel(check_items.get(0).getModel());
				BItem.setThumb(check_items.get(0).getThumb());
				BItem.setCheck(false);
				pia.setData(items);
				
				pia.notifyItemChanged(i);
				pia.notifyItemChanged(j);
				check_items.clear();
			}
		}
	}
	
	/**
	 * When processing is running, pending uploads are cancelled, isPause makes every upload step
	 * and message do nothing, and the counters are reset so onResume can start again from the
	 * saved state.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(isProcessing){
			LogUtils.e("isProcessing = "+isProcessing);
			ru.cancelUpload();
			// isPause is set after cancelUpload, so callbacks that arrive later are dropped by
			// handler_upload and the upload methods.
			isPause = true;
			ScApplication.getInstance().dismissDialog();
			dialog = null;
			origins.clear();
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
		}
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Reloads the work if it is gone and, if processing was interrupted by a pause, restarts it;
	 * checkWorkState then continues from the state last saved.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(work==null){
			work = wd.queryOneById(workId);
		}
		// isPause is cleared before processWork, because checkWorkState returns immediately while
		// it is set.
		if(isPause&&isProcessing){
			isPause = false;
			processWork();
		}else{
			isPause = false;
		}
		MobclickAgent.onResume(this);
	}
}
