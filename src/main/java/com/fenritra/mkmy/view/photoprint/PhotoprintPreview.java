package com.fenritra.mkmy.view.photoprint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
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
import com.fenritra.mkmy.adapter.PhotoprintPreviewAdapter;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.PreviewImageItem;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.PreBuy;
import com.fenritra.mkmy.view.Share;
import com.fenritra.mkmy.view.center.Cart;
import com.fenritra.mkmy.view.center.Login;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PhotoprintPreview extends FragmentActivity implements View.OnClickListener {
	String TAG = "PhotoprintPreview";
	private final int LOGIN  = 0x101;

	/**
	 * Aspect ranges (long side over short side) for binding codes "31" and "32". A photo whose
	 * ratio falls inside the range for the work's binding is scaled to fill the canvas and
	 * cropped. Any other photo is shrunk to fit inside it, leaving white margins.
	 */
	private final float CUT5_MIN = 1.33f;
	private final float CUT5_MAX = 1.52f;
	private final float CUT6_MIN = 1.39f;
	private final float CUT6_MAX = 1.78f;

	RelativeLayout rl_titlebar;
	LinearLayout ll_titlebar_left, ll_titlebar_right;
	RecyclerView rv_preview_grid;
	PhotoprintPreviewAdapter pia;
	
	View v_preview_struct;
	RequestUtil ru;
	WorkDao wd;
	
	public Work work;
	List<Image> images;
	List<Model> models;

	int tWidth,tHeight;
	float workRatio;
	ScDialog dialog;
	Load load;
	
	Paint paint;

	/**
	 * Glide targets of the model being drawn. They are kept so handler can clear them once the
	 * model's bitmap is saved.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * One entry per fully drawn model, in drawing order. makeAll hands the list to the adapter,
	 * and checkWorkState later copies its thumb paths into the work.
	 */
	List<PreviewImageItem> items = new ArrayList<PreviewImageItem>();	
	/**
	 * Paths of the JPEG previews written to the cache folder, in drawing order. uploadThumbs
	 * uploads them by position.
	 */
	List<String> thumbs = new ArrayList<String>();
	
	/**
	 * False for a submitted work. It is passed to the adapter, and doFinish uses it to decide
	 * whether leaving goes back to PhotoprintList.
	 */
	boolean isEdit = true;
	
	/**
	 * Action to take after a successful submission, read in resetUploadInfos; -1 means nothing.
	 * The right button sets 4, which opens the purchase screen.
	 */
	int todo = -1;
	String workId;
	boolean isCart = false;
	
	/**
	 * Canvas for the model being drawn. make creates it on first use, and handler sets it to null
	 * after saving, so each model starts from a new white bitmap.
	 */
	Bitmap rootBitmap = null;
	Canvas rootCanvas = null;
	
	/**
	 * Scale applied to a source file's pixel size to get the Glide target size; for example, a
	 * 4000x3000 photo is requested at 2000x1500.
	 */
	float ratio = 0.5f;
	TextView tv_titlebar_right_text;
	
	/**
	 * Position of the model being drawn in models. It is also the position of its photo in images,
	 * because initModels builds one model per photo in the same order.
	 */
	int index = 0;
	/**
	 * Set in onPause while an upload runs. While it is true, upload callbacks and every
	 * handler_upload message are ignored.
	 */
	boolean isPause = false;
	/**
	 * True from processWork until submission ends or the user gives up on a failure dialog. It
	 * keeps repeated taps from starting a second upload.
	 */
	boolean isProcessing = false;

	/**
	 * Maximum of the progress bar. Zero means not set yet, so checkWorkState sets it only on the
	 * first pass of a run.
	 */
	private int uploadTotal = 0;
	private int uploadedNum = 0;		//已经成功上传的数量
	/**
	 * Position in thumbs of the thumbnail being uploaded, -1 before the first. uploadThumbs
	 * increments it before use.
	 */
	int uploadIndex = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoprintpreview);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ru = new RequestUtil();
		wd = new WorkDao(this);
		try {
			// Empties the preview cache folder before new previews are written into it; a failure
			// here is only logged.
			File folder = new File(Environment.getExternalStorageDirectory().getCanonicalPath()+ "/mkmy/user/cache/");
			ru.deleteFolderSafely(folder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		images = ScApplication.getInstance().getChooseImages();
		isCart = getIntent().getBooleanExtra("isCart",false);
		workId = getIntent().getStringExtra("workId");
		// With a workId the work is read from the database; otherwise the serialized work extra
		// must be present, because its id is read at once.
		if (!TextUtils.isEmpty(workId)){
			work = wd.queryOneById(workId);
		}else{
			work = (Work)getIntent().getSerializableExtra("work");
			workId = work.getMid();
		}
		// Turns the ratio into short side over long side, so workRatio is at most 1 and the canvas
		// is at least as tall as it is wide. For example, a 1800x1200 work gives 0.667, and a
		// 1080-pixel-wide screen gives a 1080x1620 canvas.
		workRatio = Float.parseFloat(work.getHeight()) / Float.parseFloat(work.getWidth());
		if (workRatio > 1){
			workRatio = 1/workRatio;
		}
		tWidth = UIUtil.getScreenSize(this)[0];
		tHeight = (int)(tWidth / workRatio);
		// A submitted work (reopened from the cart, orders or my works) keeps its prints.
		if (work.getState() < Work.STATE_SUBMITED){
			initModels();
		}else{
			models = work.getDetail();
		}
		initLoad();
		initView();
		
		// The adapter starts with one empty placeholder per model, so the grid shows its slots
		// while drawing runs. makeAll later replaces them with the drawn items.
		List<PreviewImageItem> temp_items = new ArrayList<PreviewImageItem>();
		for (int i=0;i<models.size();i++){
			PreviewImageItem item = new PreviewImageItem();
			temp_items.add(item);
		}
		final GridLayoutManager manager = new GridLayoutManager(this,2);
		rv_preview_grid.setLayoutManager(manager);
		pia = new PhotoprintPreviewAdapter(this,rv_preview_grid,temp_items,workRatio,work.getBinding());


        // Positions the adapter reports as headers span both grid columns; every other cell takes
        // one of the two.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return pia.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
		rv_preview_grid.setAdapter(pia);

		if (work.getState() < Work.STATE_SUBMITED){
			// The paint is only needed for drawing. make also uses it to fill each new canvas
			// white, so any area a photo leaves uncovered stays white.
			paint = new Paint();
	        paint.setFilterBitmap(false);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(Color.WHITE);
	        
	        makeAll(models);
		}else{
			// A submitted work is read-only. Its stored thumbnails are shown as they are, and the
			// right button is enabled at once.
			isEdit = false;
			for (String thumb:work.getThumbs()){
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
		pia.setEdit(isEdit);
		
	}
	/**
	 * Draws models strictly one at a time. After each model is saved, handler increments index and
	 * calls back here; once index reaches the size, the collected items replace the placeholders
	 * and the right button is enabled. An empty list finishes at once.
	 */
	private void makeAll(List<Model> models){
		if (index < models.size()){
			make(models.get(index));
		}else{
			LogUtils.e("全部完成");
			ll_titlebar_right.setClickable(true);
			pia.setData(items);
			pia.notifyDataSetChanged();
			removeLoad();
		}
	}
	/**
	 * Draws one model onto the shared canvas. A group walks its children by makeIndex, an image
	 * model places the photo, and a picture model stretches a downloaded asset over the whole
	 * canvas. Every finished image or picture is reported by posting message 0x00 with the model
	 * in objs[0].
	 */
	private void make(final Model model){
		if (rootCanvas == null){
			rootBitmap = Bitmap.createBitmap(tWidth, 
	        		   tHeight, Bitmap.Config.ARGB_8888);  
			rootCanvas = new Canvas(rootBitmap); 
			rootCanvas.drawRect(new RectF(0, 0, tWidth, tHeight), paint);  
		}
		if (model.getType().equals("group")){
			// The first visit marks the group and starts its first child. Later visits come from
			// handler after a child has finished; once makeIndex has passed the last child, the
			// group itself is posted as done.
			if (model.isMaked()){
				if (model.getMakeIndex() < model.getGroup_children().size()){
					Model _model = model.getGroup_children().get(model.getMakeIndex());
					// The child records its parent, so that handler advances the group rather than
					// saving the canvas.
					_model.setModel(model);
					make(_model);
				}else{
					Object[] objs = new Object[2];
					objs[0] = model;
					Message msg = handler.obtainMessage();
					msg.what = 0x00;
					msg.obj = objs;
					handler.sendMessage(msg);
				}
			}else{
				model.setMaked(true);
				if (model.getMakeIndex() < model.getGroup_children().size()){
					Model _model = model.getGroup_children().get(model.getMakeIndex());
					_model.setModel(model);
					make(_model);
				}
			}
		}else if (model.getType().equals(BaseItemAttrs.TYPE_IMAGE)){
			String url = images.get(index).getPath();
			BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inScaled = false;
			// Decodes only the bounds, which gives the file's pixel size without loading the
			// pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(url, options);
			int outWidth,outHeight;
			// When UIUtil.isRotate reports the file as rotated, width and height are swapped so
			// the target size matches the displayed orientation.
			if (UIUtil.isRotate(url)){
				outWidth =  (int)(options.outHeight * ratio);
				outHeight = (int)(options.outWidth * ratio);
			}else{
				outWidth =  (int)(options.outWidth * ratio);
				outHeight = (int)(options.outHeight * ratio);
			}
			SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth,outHeight) {
				@Override
				public void onLoadFailed(Exception e, Drawable errorDrawable) {
					Object[] objs = new Object[2];
					objs[0] = model;
					Message msg = handler.obtainMessage();
					msg.what = 0x00;
					msg.obj = objs;
					handler.sendMessage(msg);
				}

	            @Override
	            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
	            	float rW = resource.getWidth();
        			float rH = resource.getHeight();
        			
        			PointF point = new PointF(rW / 2, rH / 2);
        			
        			Matrix matrix = new Matrix();
        			
        			// A landscape bitmap is turned 90 degrees about its centre so every photo lies
        			// upright, and rW and rH are swapped to match.
        			if (rW > rH){	
        				matrix.postRotate(90f, point.x, point.y);
        				rW = resource.getHeight();
        				rH = resource.getWidth();
        			}
        			// kgb is long side over short side, so it is at least 1. For example, with a
        			// 1000x1500 bitmap on a 500x700 canvas, min picks 2 and gives 500x750 (fills
        			// and crops), while max picks 2.14 and gives 467x700 (fits with margins).
        			float kgb = rH / rW;
        			float dRatio;
        			if (("31".equals(PhotoprintPreview.this.work.getBinding()) && (kgb >= CUT5_MIN && kgb <= CUT5_MAX)) ||
        					("32".equals(PhotoprintPreview.this.work.getBinding()) && (kgb >= CUT6_MIN && kgb <= CUT6_MAX))){
        				dRatio = Math.min(rH / tHeight, rW / tWidth);
        			}else{
        				dRatio = Math.max(rH / tHeight, rW / tWidth);
        			}
        			// The post-concatenated steps run in order: rotate about the bitmap centre,
        			// move that centre onto the canvas centre, then scale about the canvas centre.
        			float px = tWidth / 2f - point.x;
        	        float py = tHeight / 2f - point.y;
        	        matrix.postTranslate(px, py);
        	        matrix.postScale(1f / dRatio, 1f / dRatio, tWidth / 2f, tHeight / 2f);
        	        rootCanvas.drawBitmap(resource, matrix, paint);
        	        // Stores the placement matrix as text on the model; changeAffine reformats it
        	        // before upload.
        	        model.setImage_affine(UIUtil.getInstance(PhotoprintPreview.this).matrixToString(matrix));
        	        model.setMaked(true);
        	        
        	        Object[] objs = new Object[2];
        			objs[0] = model;
					Message msg = handler.obtainMessage();
					msg.what = 0x00;
					msg.obj = objs;
					handler.sendMessage(msg);
	            }
	        };
	        // The target size is the scaled file size from above, so Glide decodes a reduced
	        // bitmap that is then center-cropped to that size.
	        Glide.with(this).load("file://"+url).asBitmap().centerCrop().into(target_image);
	        targets.add(target_image);
		}else if (model.getType().equals(BaseItemAttrs.TYPE_PICTURE)){
			// The copy name is preferred and the source name is the fallback; the file is fetched
			// from the work's fatherzip package.
			String name = model.getPicture_copy();
			if (TextUtils.isEmpty(name)){
				name = model.getPicture_src();
			}
			
			RequestUtil ru = new RequestUtil();
			ru.getFile(false,name,"image",work.getFatherzip(),new RequestUtil.OnDonelistener() {
				@Override
				public void onDone(File file) {
					BitmapFactory.Options options = new BitmapFactory.Options();
			    	options.inScaled = false;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					int outWidth =  (int)(options.outWidth * ratio);
					int outHeight = (int)(options.outHeight * ratio);
					Glide.with(PhotoprintPreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(outWidth,outHeight) {
						@Override
						public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
							 	// The asset is stretched to the full canvas on top of whatever is
							 	// already drawn there. Completion is posted even when the bitmap
							 	// or canvas is missing, so the chain never stops here.
							 	if (bitmap != null && rootCanvas != null){
						        rootCanvas.drawBitmap(bitmap, null, new RectF(0,0,tWidth,tHeight), null);
						        model.setMaked(true);}
						        Object[] objs = new Object[2];
								objs[0] = model;
								Message msg = handler.obtainMessage();
								msg.what = 0x00;
								msg.obj = objs;
								handler.sendMessage(msg);
						}
					 });
				}
			},null);
		}
	}
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00:
				Object[] objs = (Object[])msg.obj;
				final Model model = (Model)objs[0];
				
				// For a group child, handler moves the parent's makeIndex on and draws the next
				// sibling without saving. For example, a group with two children goes child 0,
				// makeIndex 1, child 1, makeIndex 2, and then the group posts itself. Only a model
				// with no parent triggers the save.
				Model modelFather = model.getModel();
				if (modelFather != null){
					int index = modelFather.getMakeIndex();
					index++;
					modelFather.setMakeIndex(index);
					make(modelFather);
				}else{
					try {
						File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath()+ "/mkmy/user/cache/");
						if (!basePath.exists()){
							basePath.mkdirs();
						}
						// Each preview gets a timestamp file name in the cache folder and is
						// stored as a JPEG at quality 70.
						File sdFile = new File(basePath,System.currentTimeMillis()+".jpg");
						sdFile.createNewFile();
						//创建好sdFile文件后
						LogUtils.e("sdFile = "+sdFile.getAbsolutePath());
						LogUtils.e("sdFile1 = "+Environment.getDataDirectory());
						LogUtils.e("sdFile2 = "+Environment.getRootDirectory());
						FileOutputStream fos = new FileOutputStream(sdFile);
						try {
							rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
							fos.flush();
						} finally {
							fos.close();
						}
						// Setting the canvas to null makes the next make call create a new white
						// bitmap; the bitmap is recycled only after it has been compressed.
						rootCanvas = null;
						rootBitmap.recycle();
						
						for (SimpleTarget<Bitmap> target:targets){
							if (target != null){
								Glide.clear(target);
					        }
						}
				        targets.clear();
				        
						LogUtils.e("完成1份模型 = "+sdFile.getAbsolutePath());
						RequestUtil ru = new RequestUtil();
						// thumbs keeps the cache path for uploading, while the grid item shows the
						// path returned by saveFileToLocal.
						String newPath = ru.saveFileToLocal(sdFile,false);
						thumbs.add(sdFile.getAbsolutePath());

						PreviewImageItem item = new PreviewImageItem();
						item.setModel(model);
						item.setThumb(newPath);
						item.setCheck(false);
						items.add(item);
						index += 1;
						// Progress percentage after this model; for example, the third of four
						// models gives 75.
						float jd = (float)index * 100 / (float)models.size();
						load.showNum((int)jd);
						makeAll(models);
					} catch (Exception e) {
						// Any failure while saving removes the loading view and stops the chain,
						// so the remaining models are not drawn.
						e.printStackTrace();
						removeLoad();
						ScApplication.getInstance().showToast("缩略图生成失败");
					}
				}
				break;
			}
			return false;
		}
	});
	
	private void initLoad(){
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// The Load fragment goes into the fl_load container; commitAllowingStateLoss lets the
		// commit go ahead even after the activity state has been saved.
		load = new Load(2);
		transaction.replace(R.id.fl_load, load);
		transaction.commitAllowingStateLoss();
	}
	
	private void removeLoad(){
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Rebuilds the work's detail as one copy of its first layout per chosen photo; for example,
	 * three photos give three models. The detail is copied into _models before models is cleared,
	 * so the template at position 0 survives. The copy is pre-filled with nulls because
	 * Collections.copy needs a destination at least as long as the source. The first layout must
	 * contain an image model.
	 */
	private void initModels(){
		models = work.getDetail();
		List<Model> _models = new ArrayList<Model>(Arrays.asList(new Model[work.getDetail().size()]));
		Collections.copy(_models, work.getDetail());
		models.clear();
		for (Image image:images){
			// A JSON round trip gives a deep copy, so each photo's model can be changed without
			// touching the others.
			String json = JSON.toJSONString(_models.get(0));
			Model newModel = JSON.parseObject(json, Model.class);
			Model imageModel = getFirstImage(newModel);
			imageModel.setImage_src(image.getPath());
			imageModel.setImage_local(image.getPath());
			models.add(newModel);
		}
		wd.updateWork(work);
	}
	private void initView(){
		rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
		ll_titlebar_left =  (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		// Disabled until drawing finishes in makeAll or the stored thumbnails are shown.
		ll_titlebar_right.setClickable(false);
		rv_preview_grid = (RecyclerView)findViewById(R.id.rv_preview_grid);
		v_preview_struct = findViewById(R.id.v_preview_struct);
		tv_titlebar_right_text = (TextView) findViewById(R.id.tv_titlebar_right_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.ll_titlebar_right:
			if (!isProcessing){
				if (work.getState() < Work.STATE_SUBMITED){
					todo = 4;
					processWork();
				}else{
					toShare();
				}
			}
			break;
		}
	}
	public void doFinish(){
		if (work.getState() > Work.STATE_INIT && work.getState() < Work.STATE_SUBMITED){
			dialog = ScApplication.getInstance().showDialogTwoButton(this, "是否放弃本次编辑？", 2, new ScDialog.OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					dialog = null;
					WorkDao wd = new WorkDao(PhotoprintPreview.this);
					wd.deleteWorkByID(work.getMid());
					startActivity(new Intent(PhotoprintPreview.this,PhotoprintList.class));
					finish();
				}
			}, new ScDialog.OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					dialog = null;
					todo = Work.STATE_INIT;
					processWork();
				}
			});
			dialog.setCancelText("是");
			dialog.setConfirmText("保存");
		}else if (work.getState() >= Work.STATE_SUBMITED){
			if (isEdit){
				finish();

				startActivity(new Intent(PhotoprintPreview.this,PhotoprintList.class));
			}else{
				finish();
			}
		}else{
			finish();
		}
	}
	public void processWork(){
		// Uploading needs a logged-in user. Without one, Login opens for a result, and
		// onActivityResult restarts this method through message 0x003.
		User user = ScApplication.getInstance().getUser_2();
		if (user != null){
			isProcessing = true;
			ScApplication.getInstance().dismissDialog();
			dialog = ScApplication.getInstance().showDialogNum(this, "正在上传...");
			checkWorkState();
		}else{
			Intent intent = new Intent(this,Login.class);
			startActivityForResult(intent, 0);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a Login result carrying isSuccess "true" restarts processing; the request code is
		// not checked.
		if (data != null){
			String isSuccess = data.getStringExtra("isSuccess");
			if (!TextUtils.isEmpty(isSuccess)){
				if (isSuccess.equals("true")){
					handler_upload.sendEmptyMessage(0x003);
				}
			}
		}	
	}
	public void toShare(){
		Intent intent = new Intent(this,PreBuy.class);
		intent.putExtra("work", work);
		startActivity(intent);
	}
	/**
	 * Builds a single cart entry for this work, keyed by the uploaded JSON id. The page count is
	 * the number of thumbnails, less one when a namemodel is set; for example, 11 thumbnails with
	 * a namemodel give 10.
	 */
	public void addCart(){
		List<CartItem> carts = new ArrayList<CartItem>();
		LogUtils.e("work.getJson() = "+work.getJson());
		LogUtils.e("size = "+work.getThumbs().size());
		HashMap<String, String> params = new HashMap<String, String>();
		CartItem ci = new CartItem();
		ci.setPid(work.getJson());
		ci.setNum("1");
		ci.setFoldid("10");
		int size = work.getThumbs().size();
		if (!TextUtils.isEmpty(work.getNamemodel())){
			size = size-1;
		}
		ci.setPage(String.valueOf(size));
		carts.add(ci);
		String json = JSON.toJSONString(carts);
		LogUtils.e("json = " + json);
		params.put("cart", json);
		ru.cartChange(TAG,params, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ScApplication.getInstance().dismissDialog();
						LogUtils.e("添加订单response = "+ response);
						JSONObject data = JSON.parseObject(response);
						if (data.getString("status").equals("200")){
							Intent intent = new Intent(PhotoprintPreview.this,Cart.class);
							startActivity(intent);
						}else{
							dialog = ScApplication.getInstance().showDialogOneButton(PhotoprintPreview.this, "提交订单失败，请稍后重试", new ScDialog.OnTriggerlistener() {
								@Override
								public void onTrigger() {
									ScApplication.getInstance().dismissDialog();
									dialog = null;
								}
							});
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						ScApplication.getInstance().dismissDialog();
						dialog = ScApplication.getInstance().showDialogTwoButton(PhotoprintPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
							@Override
							public void onTrigger() {
								ScApplication.getInstance().dismissDialog();
								dialog = null;
							}
						}, new ScDialog.OnTriggerlistener() {
							@Override
							public void onTrigger() {
								ScApplication.getInstance().dismissDialog();
								dialog = null;
								// Retrying resends the same cart entry by calling addCart again.
								addCart();
							}
						});
						dialog.setCancelText("放弃");
						dialog.setConfirmText("重新提交");
					}
				});
	}
	//重置上传信息
	public void resetUploadInfos(boolean isSuccess){
		ScApplication.getInstance().dismissDialog();
		dialog = null;
		if (isSuccess){
			switch (todo) {
			case -1:
				break;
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
				Intent intent2 = new Intent(this,Main.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent2);
				break;
			case 3:
				todo = -1;
				Intent intent3 = new Intent(this,Share.class);
				intent3.putExtra("shareId", work.getJson());
				intent3.putExtra("shareType", work.getType());
				startActivity(intent3);
				break;
			case 4:
				todo = -1;
				toShare();
				break;
			default:
				break;
			}
		}else{
			// On failure the work is read again from the database, so a retry resumes from the
			// last saved state; for example, a work saved as THUMBED skips the thumbnail uploads.
			// The counters are zeroed so progress starts over.
			work = wd.queryOneById(workId);

			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			dialog = ScApplication.getInstance().showDialogTwoButton(this, "由于您的网络原因上传中断", 2, new ScDialog.OnTriggerlistener() {
				@Override
				public void onTrigger() {
					ScApplication.getInstance().dismissDialog();
					dialog = null;
					isProcessing = false;
				}
			}, new ScDialog.OnTriggerlistener() {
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
	//更新上传信息
	public void updateUploadInfos(){
		LogUtils.e("共需上传 = "+uploadTotal);
		LogUtils.e("已经上传 = "+uploadedNum);
		// Writes the counters to the progress dialog opened in processWork, which must still be
		// showing.
		dialog.setProgressMax(uploadTotal);
		dialog.setProgress(uploadedNum);
	}

	public void confirmWork(){
		work.setState(Work.STATE_MAKED);
		wd.updateWork(work);
	}
	/**
	 * Each state does one step, saves the next state and calls this method again, so the chain
	 * always resumes from the last state saved. Nothing happens while paused, and STATE_CHECKED
	 * only logs.
	 */
	public void checkWorkState(){
		if (!isPause){
			switch (work.getState()) {
			case Work.STATE_INIT:
				LogUtils.e("当前状态 = STATE_INIT");
				confirmWork();
				checkWorkState();
				break;
			case Work.STATE_MAKED://协议制作完成
				LogUtils.e("当前状态 = STATE_MAKED");
				if (uploadTotal == 0){
					// The total counts every thumbnail plus the JSON file; for example, 4
					// thumbnails give 5. It is set only while the total is 0.
					uploadTotal = thumbs.size()+1;
					handler_upload.sendEmptyMessage(0x02);
				}
				uploadThumbs(new RequestUtil.OnFinishlistener() {
					@Override
					public void onFinish(Object result) {
						// The work's thumbnails are taken from the grid items, and the first one
						// becomes the cover.
						List<String> _thumbs = new ArrayList<String>();
						for (PreviewImageItem pi:items){
							if (pi != null){
								_thumbs.add(pi.getThumb());
							}
						}
						work.setThumbs(_thumbs);
						work.setCoverurl(_thumbs.get(0));
						work.setState(Work.STATE_THUMBED);
						wd.updateWork(work);
						checkWorkState();
					}
				});
				break;
			case Work.STATE_THUMBED:
				LogUtils.e("当前状态 = STATE_THUMBED");
				
				// Every non-cover model has its image source replaced by the local file's byte
				// length, a hyphen and its SHA-256; for example, a 204800-byte file gives
				// "204800-" followed by the hash. image_local must point to an existing file.
				List<Model> models = work.getDetail();
				for (int i=0;i<models.size();i++){
					Model model = models.get(i);
					if (model.getModeltype() != null){
						if (model.getModeltype().equals("cover")){
							continue;
						}
					}
					Model imageModel = getFirstImage(model);
					
					File file = new File(imageModel.getImage_local());
					long length = file.length();
					String sha =ru. encodeSHA256(file);
					String param = String.valueOf(length)+"-"+sha;
					imageModel.setImage_src(param);
				}
				
				handler_upload.sendEmptyMessage(0x02);
						
				// The affines are reformatted before the work is serialized, so the uploaded JSON
				// carries the row form.
				for (Model model:work.getDetail()){
					changeAffine(model);
				}
				// makeJson returns null on failure, and uploadJson then reports failure through
				// message 0.
				File jsonF = makeJson();
				uploadJson(jsonF, new RequestUtil.OnFinishlistener() {
					@Override
					public void onFinish(Object result) {
						work.setState(Work.STATE_JSONED);
						// The listener receives the JSON file's SHA, which becomes the work's json
						// id used by addWork, checkWork, the cart and sharing.
						work.setJson((String)result);
						wd.updateWork(work);
						checkWorkState();
					}
				});
				break;
			case Work.STATE_JSONED:
				LogUtils.e("当前状态 = STATE_JSONED");
				// addWork saves SUBMITED on a 200 status and comes back here.
				addWork();
				break;
			case Work.STATE_SUBMITED:
				LogUtils.e("当前状态 = STATE_SUBMITED");
				// Submission is done: processing is cleared, and message 0x01 runs
				// resetUploadInfos(true).
				isProcessing = false;
				handler_upload.sendEmptyMessage(0x01);
				break;
			case Work.STATE_CHECKED:
				LogUtils.e("当前状态 = STATE_CHECKED");
				break;
			}
		}
	}
	//制作JSON文件
	public File makeJson(){
		File sdFile = null;
		try {
			LogUtils.e("work name = " +work.getName());
			for (Model model:work.getDetail()){
				LogUtils.e("model = "+model.getItem_id());
			}
			String str = JSON.toJSONString(work);
			LogUtils.e("str = "+str);
			File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath()+ "/mkmy/user/json/");
			if (!basePath.exists()){
				basePath.mkdirs();
			}
			sdFile = new File(basePath,System.currentTimeMillis()+".json");
			sdFile.createNewFile();
			//创建好sdFile文件后
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				reader = new BufferedReader(new StringReader(str));
		    	writer = new BufferedWriter(new FileWriter(sdFile));
		    	char[] buf = new char[1024];
		    	int len = 0;
		    	while ((len = reader.read(buf)) != -1) {
		    		writer.write(buf, 0, len);
		    	}
		    	writer.flush();
		    	reader.close();
		    	writer.close();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		throw e;
		    		}finally {
		    			if (writer != null) {
		    				try {
		    					writer.close();
		    				} catch (IOException e) {
		    					e.printStackTrace();
		    				}
		    			}
		    			if (reader != null) {
		    				try {
		    					reader.close(); 
		    				} catch (IOException e) { 
		    					e.printStackTrace(); 
		    				} 
		    			}
		    		}
			LogUtils.e("生成JSON文件 = "+sdFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			sdFile = null;
		}
		return sdFile;
	}
	//校验并上传JSON文件
	public void uploadJson(final File file,final RequestUtil.OnFinishlistener ofl){
		if (!isPause){
			if (file == null) {
				handler_upload.sendEmptyMessage(0);
				return;
			}
			ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
				@Override
				public void onDone(String result,final String sha) {
					if (result.equals("404")){
						ru.uploadFile(file,sha,new RequestUtil.onUploadDone() {
							@Override
							public void onDone(String result) {					
								LogUtils.e("上传result = "+result);
								JSONObject data = JSON.parseObject(result);
								if (data.getString("status").equals("200")){
									LogUtils.e("上传成功"+result);
									handler_upload.sendEmptyMessage(0x06);
									if (!isPause){
										ofl.onFinish(sha);
									}
								}else{
									LogUtils.e("上传失败"+result);
									handler_upload.sendEmptyMessage(0x00);
								}
							}
							@Override
							public void onFailure(String result) {
								Log.e("yz", "上传出错 tryCount = ");
								handler_upload.sendEmptyMessage(0x00);
							}
						});
					}else{
						LogUtils.e("已有文件"+result);
						handler_upload.sendEmptyMessage(0x06);
						if (!isPause){
							ofl.onFinish(sha);
						}
					}
				}
				@Override
				public void onFailure(String result,String sha) {
					LogUtils.e("校验出错 = "+result);
					handler_upload.sendEmptyMessage(0x00);
				}
			});
		}
	}
	
	/**
	 * Uploads the thumbnails one at a time: each call moves uploadIndex on one place, and
	 * doUploadThumbs calls back here after each success. For example, with 3 thumbnails, indices
	 * 0, 1 and 2 are uploaded, then 3 resets the index to -1 and calls the listener.
	 */
	public void uploadThumbs(final RequestUtil.OnFinishlistener ofl){
		if (!isPause){
			uploadIndex += 1;
			if (uploadIndex < thumbs.size()){
				String path = thumbs.get(uploadIndex);
				File file = new File(path);
				doUploadThumbs(file, ofl);
			}else{
				uploadIndex = -1;
				if (ofl != null){ofl.onFinish(null);}
			}
		}
	}
	public void doUploadThumbs(final File file,final RequestUtil.OnFinishlistener ofl){
		// "404" uploads the file and "200" skips it, and both then move on to the next thumbnail.
		// A failed check or upload sends 0x00.
		ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
			@Override
			public void onDone(String result,String sha) {
				LogUtils.e("校验 result = "+result);
				if (result.equals("404")){
					ru.uploadFile(file,sha,new RequestUtil.onUploadDone() {
						@Override
						public void onDone(String result) {					
							LogUtils.e("上传result = "+result);
							JSONObject data = JSON.parseObject(result);
							if (data.getString("status").equals("200")){
								LogUtils.e("上传成功"+result);
								handler_upload.sendEmptyMessage(0x06);
								uploadThumbs( ofl);
							}else{
								LogUtils.e("上传失败"+result);
								handler_upload.sendEmptyMessage(0x00);
							}
						}
						@Override
						public void onFailure(String result) {
							LogUtils.e("上传出错 = "+result);
							handler_upload.sendEmptyMessage(0x00);
						}
					});
				}else if (result.equals("200")){
					LogUtils.e("已有文件"+result);
					handler_upload.sendEmptyMessage(0x06);
					uploadThumbs(ofl);
				}
			}
			@Override
			public void onFailure(String result,String sha) {
				LogUtils.e("校验出错 = "+result);
				handler_upload.sendEmptyMessage(0x00);
			}
		});
	}
	
	/**
	 * Message codes: 0x00 cancels the upload and shows the failure dialog; 0x01 finishes a
	 * successful run; 0x02 refreshes progress; 0x03 restarts processWork; 0x04 offers to resubmit
	 * through addWork; 0x05 offers to check again through checkWork; 0x06 counts one more uploaded
	 * file. All messages are dropped while paused.
	 */
	Handler handler_upload = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!isPause){
				switch (msg.what) {
				case 0x00:
					ru.cancelUpload();
					resetUploadInfos(false);
				break;
				case 0x01:
					resetUploadInfos(true);
				break;
				case 0x02:
					updateUploadInfos();
				break;
				case 0x03:
					processWork();
				break;
				case 0x04:
					ScApplication.getInstance().dismissDialog();
					dialog = ScApplication.getInstance().showDialogTwoButton(PhotoprintPreview.this, "由于您的网络原因提交失败", 2, new ScDialog.OnTriggerlistener() {
						@Override
						public void onTrigger() {
							ScApplication.getInstance().dismissDialog();
							dialog = null;
							isProcessing = false;
						}
					}, new ScDialog.OnTriggerlistener() {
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
				case 0x05:
					ScApplication.getInstance().dismissDialog();
					dialog = ScApplication.getInstance().showDialogTwoButton(PhotoprintPreview.this, "由于您的网络原因校验失败", 2, new ScDialog.OnTriggerlistener() {
						@Override
						public void onTrigger() {
							ScApplication.getInstance().dismissDialog();
							dialog = null;
							isProcessing = false;
						}
					}, new ScDialog.OnTriggerlistener() {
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
				case 0x06:
					uploadedNum += 1;
					updateUploadInfos();
				break;
				}
			}
			return false;
		}
	});
	
	/**
	 * Sends the work's json id and fatherzip to the server. A 200 status saves STATE_CHECKED and
	 * re-enters checkWorkState; anything else shows the check-again dialog through message 0x05.
	 */
	public void checkWork(){
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance().showDialogNoButton(this, "正在校验...");
		LogUtils.e("work.getJson() = "+work.getJson());
		LogUtils.e("work.getFatherzip() = "+work.getFatherzip());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("json", work.getJson());
		params.put("fatherzip", work.getFatherzip());
		RequestUtil ru = new RequestUtil();
		ru.checkWork(TAG,params, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.e("校验作品response = "+response);
						JSONObject data = JSON.parseObject(response);
						if (data.getString("status").equals("200")){
							LogUtils.e("校验作品成功！");
							work.setState(Work.STATE_CHECKED);
							wd.updateWork(work);
							checkWorkState();
						}else{
							LogUtils.e("校验作品错误！");
							handler_upload.sendEmptyMessage(0x05);
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						LogUtils.e("校验作品失败！");
						handler_upload.sendEmptyMessage(0x05);
					}
				});
	}
	
	/**
	 * Sends the same json id and fatherzip as a submission. A 200 status saves SUBMITED and
	 * continues the chain; an error status or network failure sends 0x04.
	 */
	public void addWork(){
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance().showDialogNoButton(this, "正在提交...");
		LogUtils.e("work.getJson() = "+work.getJson());
		LogUtils.e("work.getFatherzip() = "+work.getFatherzip());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("json", work.getJson());
		params.put("fatherzip", work.getFatherzip());
		RequestUtil ru = new RequestUtil();
		ru.addWork(TAG,params, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						LogUtils.e("提交作品response = "+response);
						JSONObject data = JSON.parseObject(response);
						if (data.getString("status").equals("200")){
							LogUtils.e("提交作品成功！");
							work.setState(Work.STATE_SUBMITED);
							wd.updateWork(work);
							checkWorkState();
						}else{
							LogUtils.e("提交作品错误！");
							handler_upload.sendEmptyMessage(0x04);
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						LogUtils.e("提交作品失败！");
						handler_upload.sendEmptyMessage(0x04);
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause sets work to null during processing, so the work is read again by workId, and
		// processing restarts from its last saved state.
		if (work == null){
			work = wd.queryOneById(workId);
		}
		if (isPause && isProcessing){
			isPause = false;
			processWork();
		}else{
			isPause = false;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the file upload and every request tagged with TAG, and zeroes the counters.
		// isPause makes late callbacks and handler messages do nothing.
		if (isProcessing){
			LogUtils.e("isProcessing = "+isProcessing);
			ru.cancelUpload();
			RequestUtil.cancel(TAG);
			isPause = true;
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			
			work = null;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels uploads and requests, and deletes the local preview files listed in thumbs and
		// in the grid items.
		ru.cancelUpload();
		RequestUtil ru = new RequestUtil();
		if (thumbs != null && thumbs.size() != 0){
			for (int i=1;i<thumbs.size();i++){
				ru.deleteFileSafely(new File(thumbs.get(i)));
			}
		}
		if (items != null && items.size() != 0){
			for (PreviewImageItem pi:items){
				if (pi != null){
					ru.deleteFileSafely(new File(pi.getThumb()));
				}
			}
		}
		RequestUtil.cancel(TAG);
	}
	/**
	 * Depth-first search that returns the first image model in child order, or null when the tree
	 * has none.
	 */
	public Model getFirstImage(Model model){
		if (model.getType().equals("group")){
			List<Model> models = model.getGroup_children();
			for (Model _model:models){
				Model imageModel = getFirstImage(_model);
				if (imageModel != null){
					return imageModel;
				}
			}
		}else if (model.getType().equals("image")){
			return model;
		}
		return null;
	}
	// Rewrites the affine as rows separated by "; " (after the 3rd and 6th values)
	public void changeAffine(Model model){
		if (model.getType().equals("group")){
			List<Model> models = model.getGroup_children();
			for (Model _model:models){
				changeAffine(_model);
			}
		}else if (model.getType().equals("image")){
			// For example, the values 1, 0, 5, 0, 1, 7, 0, 0, 1 become "1.0 0.0 5.0; 0.0 1.0 7.0;
			// 0.0 0.0 1.0"; no separator follows the ninth value.
			float[] matrix = UIUtil.stringToFloat(model.getImage_affine());
			String affine = "";
			for (int i =0;i<matrix.length;i++){
				affine += matrix[i];
				if (i == 2 || i == 5){
					affine += "; ";
				}else if (i != 8){
					affine += " ";
				}
			}
			model.setImage_affine(affine);
			LogUtils.e("修改affine = "+affine);
		}
	}
}
