/*
 * Renders each editor slot of a work into a JPEG thumbnail using the user's chosen photos, then
 * shows the whole work as a live view tree. After the frame's first layout, init gives every image
 * model a chosen photo path, fits each editor's image affines to the screen, and starts makeAll.
 * makeAll walks the top-level models one at a time through index. For each editor, make draws its
 * model tree onto the shared rootBitmap/rootCanvas through recursion and asynchronous Glide loads,
 * and each finished model posts message 0 to handler, which resumes the parent group or, at the
 * top, saves the JPEG and moves on. When every model is done, editors receive their thumbnail
 * paths and resolve builds RenderLayout views inside rl_frame, while processWork and
 * checkWorkState drive the upload state stored in the Work record.
 */
package com.fenritra.mkmy.view.photowall;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.database.dao.WorkDao;
import com.fenritra.mkmy.items.EditorItem;
import com.fenritra.mkmy.items.ImageItem;
import com.fenritra.mkmy.items.PictureItem;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.model.item.BaseItemAttrs;
import com.fenritra.mkmy.model.item.EditorItemAttrs;
import com.fenritra.mkmy.model.item.GroupItemAttrs;
import com.fenritra.mkmy.model.item.ImageItemAttrs;
import com.fenritra.mkmy.model.item.PictureItemAttrs;
import com.fenritra.mkmy.model.item.TextItemAttrs;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.RenderLayout;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.center.Login;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhotoWallPreview extends FragmentActivity implements View.OnClickListener{
	String TAG = "PhotoWallPreview";
	/**
	 * Static: set from the intent's "work" extra in onCreate and reset to null in onDestroy.
	 */
	public static Work work;
	LinearLayout ll_titlebar_left,ll_titlebar_right;
	RelativeLayout rl_frame;
	WorkDao wd;
	ViewStub vs_frame;
	ProgressBar pb_mpb;
	/**
	 * Scale from model units to thumbnail pixels: a 600x400 model gives a 300x200 rootBitmap, and
	 * every offset, size and text size drawn in make is multiplied by it.
	 */
	float ratio = 0.5f;
	RequestUtil ru;
	Paint paint;
	/**
	 * Target of the current thumbnail render; make creates it whenever rootCanvas is null, and
	 * handler nulls the canvas and recycles the bitmap after writing the JPEG, so the next editor
	 * starts on a fresh bitmap.
	 */
	Bitmap rootBitmap = null;
	Canvas rootCanvas = null;
	
	/**
	 * True until the first group background of a render is drawn; that background goes at (0,0)
	 * whatever its computed offset, and handler sets this back to true after each saved thumbnail.
	 */
	boolean isSkipFirstGroupPosition = true;
	/**
	 * Glide targets of pending loads; cleared with Glide.clear after each saved thumbnail and when
	 * resolve rebuilds the root view.
	 */
	List<SimpleTarget<Bitmap>> targets = new ArrayList<SimpleTarget<Bitmap>>();
	/**
	 * Photos the user chose, handed out in order by setImageInfo.
	 */
	List<Image> images;
	/**
	 * One path per editor model, in model order: either an existing editor_src or a freshly
	 * rendered JPEG; the final pass of makeAll relies on this order.
	 */
	List<String> thumbs = new ArrayList<String>();
	List<Model> models = null;
	/**
	 * Position in models that makeAll is processing; onActivityResult resets it to 0 for a full
	 * re-render.
	 */
	int index = 0;
	/**
	 * Cursor shared by setImageInfo (next photo in images) and the final pass of makeAll (next
	 * entry of thumbs), which resets it to 0 first.
	 */
	int addIndex = 0;
	boolean hasMeasured = false;
	boolean isPause = false; 
	boolean isProcessing = false;
	Load load;
	int todo = -1;//当前要做的操作。
	/**
	 * uploadTotal and uploadedNum are pushed into the progress dialog by updateUploadInfos.
	 */
	int uploadTotal = 0;//共需上传
	int uploadedNum = 0;//已经上传
	int uploadIndex = -1;
	ScDialog dialog;
	
	/**
	 * Receives message 0 with the finished model in obj[0] and continues the render chain started
	 * by make.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A model with a parent bumps the parent's makeIndex and calls make on it, so the
			// parent draws its next child or, past the last one, reports itself done; a model with
			// no parent ends one render.
			switch (msg.what) {
			case 0:
				Model model = (Model) ((Object[]) msg.obj)[0];
				Model modelFather = model.getModel();
				if (modelFather != null) {
					int index = modelFather.getMakeIndex();
					index++;
					modelFather.setMakeIndex(index);
					make(modelFather);
				} else {
					try {
						// Writes under mkmy/user/cache on external storage, the directory onCreate
						// empties; the file is named by the current time in milliseconds.
						final File basePath = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/mkmy/user/cache/");
						if (!basePath.exists()) {
							basePath.mkdirs();
						}
						final File sdFile = new File(basePath, System.currentTimeMillis() + ".jpg");
						sdFile.createNewFile();

						LogUtils.e("sdFile = " + sdFile.getAbsolutePath());
						LogUtils.e("sdFile1 = " + Environment.getDataDirectory());
						LogUtils.e("sdFile2 = " + Environment.getRootDirectory());

						FileOutputStream fos = new FileOutputStream(sdFile);
						// JPEG at quality 70; the bitmap is recycled only after the stream is
						// closed, because compress still reads it here.
						rootBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
						fos.flush();
						fos.close();
						
						// With the canvas nulled, the next make call creates a new rootBitmap
						// sized to the next editor's model.
						rootCanvas = null;
						rootBitmap.recycle();

						for (SimpleTarget<Bitmap> target : targets) {
							if (target != null) {
								Glide.clear(target);
							}
						}
						targets.clear();
						LogUtils.e("完成1份模型 = " + sdFile.getAbsolutePath());
						isSkipFirstGroupPosition = true;
						
						RequestUtil ru = new RequestUtil();
						ru.saveFileToLocal(sdFile, false);
						thumbs.add(sdFile.getAbsolutePath());
						
						// Progress shows only before the last model; index + 1 * 1.0 evaluates as
						// index + 1.0, so with index 2 and 5 models it shows 60 percent.
						if(index + 1 < models.size()){
							double completePercent = (index + 1 * 1.0) / models.size();
							int cp = (int) (completePercent * 100);
							load.showNum(cp);
						}
						index++;
						makeAll();
						
					} catch (Exception e) {
						e.printStackTrace();
						removeLoad();
						ScApplication.getInstance().showToast("生成预览失败");
					}
				}
				break;
			}
			return false;
		}
	});
	boolean isCover = false;
	Handler handler_upload = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			return false;
		}
	});
	/**
	 * Empties the thumbnail cache directory before anything renders, reads the work and the chosen
	 * images, and defers init until rl_frame has been laid out, because setup reads its width and
	 * height.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photowallpreview);
		PushAgent.getInstance(this).onAppStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		
		ru = new RequestUtil();
		wd = new WorkDao(this);

		try {
			ru.deleteFileSafely(new File(Environment.getExternalStorageDirectory()
					.getCanonicalPath() + "/mkmy/user/cache/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		work = (Work) getIntent().getSerializableExtra("work");
		images = ScApplication.getInstance().getChooseImages();
		
		
		initView();
		initLoad();
		vs_frame.inflate();
		rl_frame = (RelativeLayout) findViewById(R.id.rl_frame);
		ViewTreeObserver vto2 = rl_frame.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself before calling init, so init runs only on the first
				// layout pass.
				rl_frame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				init(work.getDetail_client().get(0));
			}
		});
	}
	
	/**
	 * Takes as top-level list the children of the first child of the work's first detail_client
	 * model. Photo paths are assigned to every model in the first loop because initAffine reads
	 * the image files' sizes in the second. Each editor gets a GroupItemAttrs fitted by setup,
	 * whose ratioW and ratioH initAffine then uses.
	 */
	private void init(Model model){
		
		models = work.getDetail_client().get(0).getGroup_children().get(0).getGroup_children();
		
		for(int i = 0; i < models.size(); i++){
			final Model _model = models.get(i);
			setImageInfo(_model);
		}
		for(int i = 0; i < models.size(); i++){
			final Model _model = models.get(i);
			if(_model.getType().equals(BaseItemAttrs.TYPE_EDITOR)){
				GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
				globalItemAttrs.setId(_model.getEditor_detail().getItem_id());
				globalItemAttrs.setWidth_origin(Double.parseDouble(_model.getEditor_detail().getWidth()));
				globalItemAttrs.setHeight_origin(Double.parseDouble(_model.getEditor_detail().getHeight()));
		
				setup(globalItemAttrs);
				initAffine(_model.getEditor_detail(),globalItemAttrs);
			}
		}
		makeAll();
	}
	/**
	 * Layout listener for the root view's first child; kept in a field so the next root resolve
	 * can unregister it before registering a new one.
	 */
	ViewTreeObserver.OnGlobalLayoutListener ogll;
	/**
	 * Builds the live view tree for a model. A group with null parentItemAttrs is the root: the
	 * frame is cleared and the root RenderLayout is built on the next layout pass. Any other group
	 * becomes a nested RenderLayout scaled by its parent's ratios. Leaf types become attrs objects
	 * handed to the enclosing RenderLayout. Children are resolved only after the group's
	 * background load returns, so they attach asynchronously.
	 */
	public void resolve(final Model model,final ViewGroup parentLayout,final GroupItemAttrs parentItemAttrs){
		try {
			if(model.getType().equals(BaseItemAttrs.TYPE_GROUP)){
				if(parentItemAttrs == null){
					// Each item view releases its resources through clean before all views are
					// removed.
					for (int i = 0; i < parentLayout.getChildCount(); i++) {
						View view = parentLayout.getChildAt(i);
						if (view instanceof ImageItem) {
							ImageItem imageItem = (ImageItem) view;
							imageItem.clean();
						} else if (view instanceof RenderLayout) {
							RenderLayout renderLayout = (RenderLayout) view;
							renderLayout.clean();
						} else if (view instanceof PictureItem) {
							PictureItem pictureItem = (PictureItem) view;
							pictureItem.clean();
						} else if (view instanceof EditorItem) {
							EditorItem editorItem = (EditorItem) view;
							editorItem.clean();
						}
					}
					parentLayout.removeAllViews();
					for (SimpleTarget<Bitmap> target : targets) {
						if (target != null) {
							Glide.clear(target);
						}
					}
					targets.clear();
					
					if(ogll != null){
						parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
						ogll = null;
					}
					// Runs on every later layout of parentLayout: re-fits the first child with
					// setup and places it at the computed px/py, since a plain
					// ViewGroup.LayoutParams carries no position.
					ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
		                    	//子view调整大小
		                    	View view = parentLayout.getChildAt(0);
		                    	if(view != null){
		                    		BaseItemAttrs attrs = (BaseItemAttrs)parentLayout.getChildAt(0).getTag();
			                    	setup(attrs);
			                    	view.setTag(attrs);
			                    	view.layout((int) attrs.getPx(), (int)attrs.getPy(), (int)attrs.getPx() + (int)attrs.getWidth(), (int)attrs.getPy() + (int)attrs.getHeight());
		                    	}
				        }
					};
					// The progress bar stays visible until the root background load returns; the
					// one-shot listener below removes itself at the end whether or not building
					// threw.
					pb_mpb.setVisibility(View.VISIBLE);
					ViewTreeObserver vto2 = parentLayout.getViewTreeObserver();
			        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						
						@Override
						public void onGlobalLayout() {
							try {
								long t1 = System.currentTimeMillis();
								LogUtils.e("onGlobalLayout");
								final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
								globalItemAttrs.setId(model.getItem_id());
								globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
								globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
								setup(globalItemAttrs);
								
								final RenderLayout renderLayout = new RenderLayout(PhotoWallPreview.this);
								ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int)globalItemAttrs.getWidth(), (int)globalItemAttrs.getHeight());
								renderLayout.setTag(globalItemAttrs);
								renderLayout.setLayoutParams(vlp);
								renderLayout.setModel(model);
								UIUtil.loadBitmap(PhotoWallPreview.this, model.getGroup_bg(), (int)globalItemAttrs.getWidth(), (int)globalItemAttrs.getHeight(),work.getFatherzip(), targets,new UIUtil.OnLoadlistener() {
									
									@Override
									public void onLoad(final Bitmap bitmap) {
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// Children are resolved before the layout is added
												// and ogll is registered, so the first ogll pass
												// finds the finished RenderLayout as child 0.
												renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
												for(Model _mi : model.getGroup_children()){
													resolve(_mi, renderLayout,globalItemAttrs);
												}
												
												ViewTreeObserver vto3 = parentLayout.getViewTreeObserver(); 
										        vto3.addOnGlobalLayoutListener(ogll);
												parentLayout.addView(renderLayout);
												pb_mpb.setVisibility(View.GONE);
											}
										});
									}
								});
								
								long t2 = System.currentTimeMillis();
								LogUtils.e("t = " + (t2 - t1));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							
							parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
					
				}else{
					// Nested groups take the parent's ratioW/ratioH; convert() runs after the
					// ratios and origin values are set, and width and height are read only after
					// it.
					final GroupItemAttrs globalItemAttrs = new GroupItemAttrs();
					globalItemAttrs.setId(model.getItem_id());
					
					globalItemAttrs.setRatioW(parentItemAttrs.getRatioW());
					globalItemAttrs.setRatioH(parentItemAttrs.getRatioH());
					globalItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
					globalItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
					globalItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
					globalItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
					globalItemAttrs.convert();
					final RenderLayout renderLayout = new RenderLayout(this);
					ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams((int)globalItemAttrs.getWidth(), (int)globalItemAttrs.getHeight());
					renderLayout.setTag(globalItemAttrs);
					renderLayout.setModel(model);
					renderLayout.setLayoutParams(vlp);
					UIUtil.loadBitmap(PhotoWallPreview.this, model.getGroup_bg(), (int)globalItemAttrs.getWidth(), (int)globalItemAttrs.getHeight(), work.getFatherzip(), targets,new UIUtil.OnLoadlistener() {
						
						@Override
						public void onLoad(final Bitmap bitmap) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// A missing background is tolerated here; the layout is still
									// added and its children resolved.
									if(bitmap != null){
										renderLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
									}
									parentLayout.addView(renderLayout);
									for(Model _mi : model.getGroup_children()){
										resolve(_mi, renderLayout,globalItemAttrs);
									}
								}
							});
						}
					});
				}
				
				
				
				
			}else if(model.getType().equals(BaseItemAttrs.TYPE_TEXT)){
				// Leaf branches need a non-null parentItemAttrs and a RenderLayout parent, which
				// only the group branches supply; any failure, including a number that does not
				// parse, is caught and printed at the end.
				TextItemAttrs textItemAttrs = new TextItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_TEXT);
				textItemAttrs.setId(model.getItem_id());
				
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				textItemAttrs.convert();
				textItemAttrs.setText(model.getText_text());
				textItemAttrs.setDefaultText(model.getText_defaultText());
				textItemAttrs.setSize(model.getText_size());
				textItemAttrs.setMaxCount(model.getText_maxCount());
				textItemAttrs.setModel(model);
				
				RenderLayout renderLayout = (RenderLayout) parentLayout;
				renderLayout.addView(textItemAttrs);
			}else if(model.getType().equals(BaseItemAttrs.TYPE_IMAGE)){
				ImageItemAttrs imageItemAttrs = new ImageItemAttrs();
				imageItemAttrs.setType(BaseItemAttrs.TYPE_IMAGE);
				imageItemAttrs.setId(model.getItem_id());
					
				imageItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				imageItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				imageItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				imageItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				imageItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				imageItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				imageItemAttrs.convert();
										
				imageItemAttrs.setMaskName(model.getImage_mask());
				imageItemAttrs.setImageName(model.getImage_src());
				imageItemAttrs.setAffine(model.getImage_affine());
				
				imageItemAttrs.setModel(model);
				
				LogUtils.e("item id = " + model.getItem_id() + ",src = " + model.getImage_src());
				RenderLayout renderLayout = (RenderLayout) parentLayout;
				renderLayout.addView(imageItemAttrs);
			}
			else if(model.getType().equals(BaseItemAttrs.TYPE_PICTURE)){
				PictureItemAttrs textItemAttrs = new PictureItemAttrs();
				textItemAttrs.setType(BaseItemAttrs.TYPE_PICTURE);
				textItemAttrs.setPicture_src(model.getPicture_src());
				
				textItemAttrs.setId(model.getItem_id());
				
				textItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				textItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				textItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				textItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				textItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				textItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				textItemAttrs.convert();
				
				textItemAttrs.setModel(model);
				
				RenderLayout renderLayout = (RenderLayout) parentLayout;
				renderLayout.addView(textItemAttrs);
			}else if(model.getType().equals(BaseItemAttrs.TYPE_EDITOR)){
				EditorItemAttrs editorItemAttrs = new EditorItemAttrs();
				editorItemAttrs.setType(BaseItemAttrs.TYPE_EDITOR);
				LogUtils.e("src1 = " + model.getEditor_src());
				editorItemAttrs.setEditor_src(model.getEditor_src());
				
				editorItemAttrs.setId(model.getItem_id());
				
				editorItemAttrs.setRatioW(parentItemAttrs.getRatioW());
				editorItemAttrs.setRatioH(parentItemAttrs.getRatioH());
				editorItemAttrs.setWidth_origin(Double.parseDouble(model.getWidth()));
				editorItemAttrs.setHeight_origin(Double.parseDouble(model.getHeight()));
				editorItemAttrs.setPx_origin(Double.parseDouble(model.getX()));
				editorItemAttrs.setPy_origin(Double.parseDouble(model.getY()));
				editorItemAttrs.convert();
				
				editorItemAttrs.setModel(model);
				
				RenderLayout renderLayout = (RenderLayout) parentLayout;
				renderLayout.addView(editorItemAttrs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Processes models one at a time: check renders or skips models[index], and a render re-enters
	 * makeAll through handler after its JPEG is saved. Once index passes the end, editors receive
	 * thumbs entries in order, the root is resolved into rl_frame and the loader removed. Each
	 * editor, rendered or reused, adds exactly one path, so the counts match when every render
	 * succeeds.
	 */
	private void makeAll(){
		if(index < models.size()){
			check(models.get(index));
		}else{
			LogUtils.e("全部完成");
			addIndex = 0;
			for(int i = 0; i < models.size(); i++){
				final Model _model = models.get(i);
				if(_model.getType().equals("editor")){
					_model.setEditor_src(thumbs.get(addIndex));
					addIndex++;
				}
			}
			resolve(work.getDetail_client().get(0), rl_frame,null);
			removeLoad();
		}
	}
	
	private void check(Model model){
		// An editor with no editor_src is rendered starting from the first child of its
		// editor_detail; one that already has a path reuses it, and other types are skipped.
		if(model.getType().equals("editor")){
			if(TextUtils.isEmpty(model.getEditor_src())){
				make(model.getEditor_detail().getGroup_children().get(0));
			}else{
				thumbs.add(model.getEditor_src());
				index++;
				makeAll();
			}
			
		}else{
			index++;
			makeAll();
		}
	}
	/**
	 * Draws one model onto rootCanvas and reports completion through handler message 0; groups
	 * instead recurse into the child at makeIndex. A group is visited repeatedly: first to draw
	 * its background and set maked, then again after each child finishes, until makeIndex passes
	 * its last child.
	 */
	private void make(final Model model){
		if(rootCanvas == null){
			// The first call of a render sizes the bitmap from this model, the editor's first
			// child, and fills it white with paint.
			rootBitmap = Bitmap.createBitmap((int)(Integer.parseInt(model.getWidth()) * ratio), (int)(Integer.parseInt(model.getHeight()) * ratio), Bitmap.Config.ARGB_8888);
			rootCanvas = new Canvas(rootBitmap);
			rootCanvas.drawRect(new RectF(0,0,(int)(Integer.parseInt(model.getWidth()) * ratio),(int)(Integer.parseInt(model.getHeight()) * ratio)), paint);
		}
		
		
		// Absolute offset: sums the x/y of each ancestor except the top one (the loop stops at the
		// parent that has no parent), then adds the model's own; e.g. own (10,20) under a group at
		// (100,50) whose parent is the top gives (110,70).
		float _x = 0f;
		float _y = 0f;
		Model parentModel = model.getModel();
		while(parentModel != null){
			if(parentModel.getModel() == null){
				break;
			}
			_x += Float.parseFloat(parentModel.getX());
			_y += Float.parseFloat(parentModel.getY());
			parentModel = parentModel.getModel();
		}
		_x += Float.parseFloat(model.getX());
		_y += Float.parseFloat(model.getY());
		LogUtils.e("_x = " + _x);
		LogUtils.e("_y = " + _y);
		final float px = _x;//x坐标
		final float py = _y;//y坐标
		
		if(model.getType().equals("group")){
			// Already drawn: go on with the child at makeIndex, or post completion when none
			// remain.
			if(model.isMaked()){
				if(model.getMakeIndex() < model.getGroup_children().size()){
					final Model _model = model.getGroup_children().get(model.getMakeIndex());
					_model.setModel(model);
					make(_model);
				}else{
					LogUtils.e("完成一个");
					Object[] objs = new Object[2];
					objs[0] = model;
					objs[1] = model.getBitmap();
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = objs;
					handler.sendMessage(msg);
				}
			}else{
				UIUtil.loadBitmap(this, model.getGroup_bg(), (int)(Integer.parseInt(model.getWidth()) * ratio), (int)(Integer.parseInt(model.getHeight()) * ratio), work.getFatherzip(), targets, new UIUtil.OnLoadlistener() {
					
					@Override
					public void onLoad(Bitmap bitmap) {
						if(bitmap != null){
							// The first group of a render fills from the origin; later groups draw
							// at their scaled offset, e.g. px 110 with ratio 0.5 gives x 55.
							if(isSkipFirstGroupPosition){
								rootCanvas.drawBitmap(bitmap, 0, 0, paint);
								isSkipFirstGroupPosition = false;
							}else{
								rootCanvas.drawBitmap(bitmap, (int)(px * ratio), (int)(py * ratio), paint);
							}
							
						}else{
							// With no background the rectangle is drawn at alpha 0, and alpha is
							// put back to 255 because later draws share paint.
							paint.setAlpha(0);
							if(isSkipFirstGroupPosition){
								rootCanvas.drawRect(new RectF(0,0,(int)(Integer.parseInt(model.getWidth()) * ratio),(int)(Integer.parseInt(model.getHeight()) * ratio)), paint);
								isSkipFirstGroupPosition = false;
							}else{
								rootCanvas.drawRect(new RectF((int)(px * ratio), (int)(py * ratio),(int)((px + Integer.parseInt(model.getWidth())) * ratio), (int)((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
							}
							paint.setAlpha(255);
						}
						// After marking maked, a group whose makeIndex is past its children calls
						// make on itself, which reaches the maked branch and posts completion.
						model.setMaked(true);
						if(model.getMakeIndex() < model.getGroup_children().size()){
							Model _model = model.getGroup_children().get(model.getMakeIndex());
							LogUtils.e("_model.getType() = " + _model.getType());
							
							_model.setModel(model);
							make(_model);
						}else{
							make(model);
						}
					}
				});
			}
		}else if(model.getType().equals("image")){
			
			// Only the file's pixel bounds are read; they are swapped for a rotated photo and
			// scaled by ratio to size the Glide request, e.g. 4000x3000 rotated gives 1500x2000.
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inScaled = false;
			options.inJustDecodeBounds = true;   
			BitmapFactory.decodeFile(model.getImage_src(), options);
			
			final int outWidth;
			final int outHeight;
			if(UIUtil.isRotate(model.getImage_src())){
				outWidth = (int)(options.outHeight * ratio);
				outHeight = (int)(options.outWidth * ratio);
			}else{
				outWidth = (int)(options.outWidth * ratio);
				outHeight = (int)(options.outHeight * ratio);
			}
			SimpleTarget<Bitmap> target_image = new SimpleTarget<Bitmap>(outWidth, outHeight) {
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
					LogUtils.e("加载imageBitmap2 = " + imageBitmap.getWidth() + "," + imageBitmap.getHeight());
					
					
					// The layer is bounded to the item's frame so the DST_IN mask below cuts only
					// this image and not what is already on the root canvas. It is merged back by
					// restoreToCount after the mask, if any, is drawn.
					final int sc = rootCanvas.saveLayer(
							(int)(px * ratio),
							(int)(py * ratio),
							(int)((px + Integer.parseInt(model.getWidth())) * ratio),
							(int)((py + Integer.parseInt(model.getHeight())) * ratio),
							null, Canvas.ALL_SAVE_FLAG);
					Matrix matrix_orign = new Matrix();
					String affine = model.getImage_affine();
					LogUtils.e("原始affine = " + affine);

					// The stored affine was set by initAffine in screen units; dividing its
					// translation by ratioW/ratioH returns it to model units, postTranslate adds
					// the absolute offset, and multiplying by ratio maps it into rootBitmap. E.g.
					// tx 100 with ratioW 0.5 gives 200, plus px 50 gives 250, times 0.5 gives 125;
					// the scale entries are left as they are.
					matrix_orign.setValues(UIUtil.stringToFloat(model.getImage_affine()));
					
					float[] f2 = new float[9];
					matrix_orign.getValues(f2);
					f2[2] = f2[2] * (float) (1.0 / model.getRatioW());
					f2[5] = f2[5] * (float) (1.0 / model.getRatioH());
					matrix_orign.setValues(f2);
					LogUtils.e("改变后affine = " + matrix_orign.toShortString());
					
					matrix_orign.postTranslate(px, py);
					
					float[] f = new float[9];
					matrix_orign.getValues(f);
					f[2] = f[2] * ratio;
					f[5] = f[5] * ratio;
					matrix_orign.setValues(f);
					

					rootCanvas.drawBitmap(imageBitmap, matrix_orign, paint);
					
					// With a mask, the layer stays open until the mask bitmap arrives; DST_IN
					// keeps image pixels only where the mask is opaque, and the xfermode is
					// cleared before restoring so later draws with the shared paint blend
					// normally.
					if(!TextUtils.isEmpty(model.getImage_mask())){
						RequestUtil ru = new RequestUtil();
						ru.getFile(false, model.getImage_mask(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
							
							@Override
							public void onDone(File file) {
								try {
									SimpleTarget<Bitmap> target_mask = new SimpleTarget<Bitmap>((int)(Integer.parseInt(model.getWidth()) * ratio), (int)(Integer.parseInt(model.getHeight()) * ratio)) {
										
										@Override
										public void onResourceReady(Bitmap maskBitmap, GlideAnimation<? super Bitmap> arg1) {
											paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
											rootCanvas.drawBitmap(maskBitmap, null, new RectF((int)(px * ratio), (int)(py * ratio),(int)((px + Integer.parseInt(model.getWidth())) * ratio), (int)((py + Integer.parseInt(model.getHeight())) * ratio)), paint);
											paint.setXfermode(null);
											rootCanvas.restoreToCount(sc);
											
											Object[] objs = new Object[2];
											objs[0] = model;
											Message msg = handler.obtainMessage();
											msg.what = 0;
											msg.obj = objs;
											handler.sendMessage(msg);
										}
									};
									Glide.with(PhotoWallPreview.this).load(file.getAbsolutePath()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_mask);
									targets.add(target_mask);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, null);
					}else{
						// No mask: the layer is merged back at once and completion posted.
						rootCanvas.restoreToCount(sc);
						Object[] objs = new Object[2];
						objs[0] = model;
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = objs;
						handler.sendMessage(msg);
					}
					
				}
			};
			
			Glide.with(this).load("file://" + model.getImage_src()).asBitmap().format(DecodeFormat.ALWAYS_ARGB_8888).centerCrop().into(target_image);
			
			targets.add(target_image);
		}else if(model.getType().equals("text")){
			LogUtils.e("make text");
			// Centers the text in its scaled frame: baseline = (top + bottom - fm.bottom - fm.top)
			// / 2, so a frame from 100 to 140 with fm.top -20 and fm.bottom 5 gives 127.5. Empty
			// text draws nothing but still completes.
			if(!TextUtils.isEmpty(model.getText_text())){
				Paint paintText = new Paint();
				paintText.setStyle(Paint.Style.FILL);
				paintText.setTextSize(Float.parseFloat(model.getText_size()) * ratio);
				paintText.setColor(Color.parseColor("#444444"));
				paintText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				paintText.setAntiAlias(true);//设置画笔的锯齿效果
				paintText.setTextAlign(Paint.Align.CENTER);//居中显示
				
				RectF targetRect = new RectF(ratio * px,ratio * py, (Float.parseFloat(model.getWidth()) + px) * ratio, (Float.parseFloat(model.getHeight()) + py) * ratio);
				Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
				float baseline = (targetRect.bottom + targetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
				
				rootCanvas.drawText(model.getText_text(), targetRect.centerX(), baseline, paintText);
			}
			Object[] objs = new Object[2];
			objs[0] = model;
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.obj = objs;
			handler.sendMessage(msg);
		}else if(model.getType().equals("picture")){
			// The picture file is fetched by name through getFile, loaded at its own pixel size
			// and stretched into the item's scaled frame; with no picture_src completion is posted
			// at once.
			if(!TextUtils.isEmpty(model.getPicture_src())){
				Paint paintText = new Paint();
				paintText.setFilterBitmap(false);
				paintText.setStyle(Paint.Style.FILL);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
					
				options.inScaled = false;
				options.inJustDecodeBounds = true;   
				
				RequestUtil ru = new RequestUtil();
				ru.getFile(false, model.getPicture_src(), "image", work.getFatherzip(), new RequestUtil.OnDonelistener() {
					
					@Override
					public void onDone(File file) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						
						options.inScaled = false;
						options.inJustDecodeBounds = true;   
						BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						Glide.with(PhotoWallPreview.this).load(file.getAbsolutePath()).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(options.outWidth, options.outHeight) {
							
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> arg1) {
								
								if(bitmap != null){
									if(rootCanvas != null){
										rootCanvas.drawBitmap(bitmap, null, new RectF((int)(px * ratio), (int)(py * ratio),(int)((px + Integer.parseInt(model.getWidth())) * ratio), (int)((py + Integer.parseInt(model.getHeight())) * ratio)), null);
									}
								}
								
								Object[] objs = new Object[2];
								objs[0] = model;
								Message msg = handler.obtainMessage();
								msg.what = 0;
								msg.obj = objs;
								handler.sendMessage(msg);
								
							}
						});
					}
				}, null);
				
				
			
				
			}else{
				Object[] objs = new Object[2];
				objs[0] = model;
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = objs;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Depth-first over groups and editor details, giving each image model the next chosen photo
	 * path as both src and local path, so traversal order decides which photo fills which slot.
	 * When photos run out, images.get throws, which is caught and logged for that model, leaving
	 * it unchanged.
	 */
	public void setImageInfo(Model model) {
		try {
			if(model.getType().equals("group")){
				
				for (Model _model : model.getGroup_children()) {
					setImageInfo(_model);
				}
				
			}else if(model.getType().equals("image")){
				Image image = images.get(addIndex);
				LogUtils.e("image.getPath() = " + image.getPath());
				model.setImage_src(image.getPath());
				model.setImage_local(image.getPath());
				addIndex++;
			}else if(model.getType().equals("editor")){
				setImageInfo(model.getEditor_detail());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("加载模型数量错误");
		}

	}
	/**
	 * 初始化group下所有image的仿射矩阵
	 * @param attrs
	 */
	public void initAffine(Model _model,BaseItemAttrs attrs){
		// Only image models are changed; groups pass the same attrs down to every descendant.
		if(_model.getType().equals("group")){
			for(Model model_child : _model.getGroup_children()){
				initAffine(model_child, attrs);
			}
		}else if(_model.getType().equals("image")){
			// The ratios are stored on the model because make divides the affine translation by
			// them.
			_model.setRatioW(attrs.getRatioW());
			_model.setRatioH(attrs.getRatioH());
			Matrix matrix = new Matrix();
			
			matrix.setValues(UIUtil.stringToFloat(_model.getImage_affine()));
			
			float width_orign = Float.parseFloat(_model.getWidth());
			float height_orign = Float.parseFloat(_model.getHeight());
			
			// Frame size and center in screen pixels, e.g. a 400x300 model with ratio 0.74 gives
			// 296x222 centered at (148,111).
			float width = (float) (width_orign* attrs.getRatioW());
			float height = (float) (height_orign * attrs.getRatioH());
			float point_w = width / 2;
			float point_h = height / 2;
			LogUtils.d(new StringBuilder().append("tiny initaffine point_w : ").append(point_w).toString());
			LogUtils.d(new StringBuilder().append("tiny initaffine point_w : ").append(point_h).toString());
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inScaled = false;
			options.inJustDecodeBounds = true;   
			BitmapFactory.decodeFile(_model.getImage_src(), options);
			float image_width_orign = options.outWidth;
			float image_height_orign = options.outHeight;

			LogUtils.d("tiny initaffine isRotate : " + UIUtil.isRotate(_model.getImage_src()));
			double image_width;
			double image_height;
			// A rotated photo has its decoded width and height swapped before scaling.
			if(UIUtil.isRotate(_model.getImage_src())){
				image_width = (float) (image_height_orign * attrs.getRatioH());
				image_height = (float) (image_width_orign * attrs.getRatioW());
			}else{
				image_width = (float) (image_width_orign* attrs.getRatioW());
				image_height = (float) (image_height_orign * attrs.getRatioH());
			}
			float image_point_w = (float) (image_width/2);
			float image_point_h = (float) (image_height/2);
			// Centers the image on the frame by translating by the difference between the two
			// centers.
			float dis_w = point_w - image_point_w;
			float dis_h = point_h - image_point_h;
			matrix.postTranslate(dis_w, dis_h);
			LogUtils.e("matrixx   postTranslate    " + matrix.toShortString());

			// Then scales about the frame center so the image covers the frame: the image's
			// shorter side is scaled to the matching frame side, and if the other side still falls
			// short a second uniform scale fills it. E.g. frame 300x400 and image 100x120: scale 3
			// gives 300x360, and 360 < 400, so a second scale of 400/360 gives about 333x400.
			double image_min = Math.min(image_width, image_height);
			LogUtils.d(new StringBuilder().append("tiny image src w: ").append(image_width).toString());
			LogUtils.d(new StringBuilder().append("tiny image src h ").append(image_height).toString());
			
			if(image_min == image_width){

				float side = width;//初始化filter为边框边长
				double image_ratioWH = image_width / image_height;//图片自身w/h比例
				float image_after_scale_w = side,image_after_scale_h = (float) (side / image_ratioWH);//按filter为边框边长同比缩放后尺寸（最小边长为edit边长）
				float sx = (float) (image_after_scale_w / image_width);//第一次scale的w ratio
				float sy = (float) (image_after_scale_h / image_height);//第一次scale的h ratio
				
				matrix.postScale(sx, sy, point_w, point_h);

				if(image_after_scale_h < height){//边长不满足，则另外做一次
					side = height;//初始化filter为边框边长
					float currentW = image_after_scale_w,currentH = image_after_scale_h;
					image_ratioWH = (float)currentW / (float)currentH;//图片自身w/h比例
					image_after_scale_h = side;
					sx = (float) (side * image_ratioWH) / (float)currentW;//第二次scale的w ratio
					sy = (float)image_after_scale_h / (float)currentH;//第二次scale的h ratio
					
					matrix.postScale(sx, sy, point_w, point_h);
				}
			}else{

				float side = height;//初始化filter为边框边长
				double image_ratioWH = image_width / image_height;//图片自身w/h比例
				float image_after_scale_w = (float) (side * image_ratioWH),image_after_scale_h = side;
				float sx = (float) (image_after_scale_w / image_width);//第一次scale的w ratio
				float sy = (float) (image_after_scale_h / image_height);//第一次scale的h ratio
				
				matrix.postScale(sx, sy, point_w, point_h);

				if(image_after_scale_w < width){
					side = width;//初始化filter为边框边长
					float currentW = image_after_scale_w,currentH = image_after_scale_h;
					image_ratioWH = (float)currentW / (float)currentH;//图片自身w/h比例
					image_after_scale_w = side;
					image_after_scale_h = (float) (side / image_ratioWH);//按filter为边框边长同比缩放后尺寸（最小边长为edit边长）
					sx = (float)image_after_scale_w / (float)currentW;//第二次scale的w ratio
					sy = (float)image_after_scale_h / (float)currentH;//第二次scale的h ratio
					matrix.postScale(sx, sy, point_w, point_h);
				}
			}
			LogUtils.e("matrixx    postScale    " + matrix.toShortString());
			// The result replaces the model's affine string; a second run would compose onto the
			// already adjusted matrix, so it runs once per model.
			_model.setImage_affine(UIUtil.matrixToString(matrix));
			LogUtils.e("设置matrix = " + matrix);
		}
	}
	/**
	 * Fits a rectangle with the attrs' origin aspect ratio into rl_frame, which must already be
	 * laid out. Height starts at frame height minus 20dp on each side and drops 20 px at a time
	 * until width is below the frame width. E.g. frame 1080x1600, padding 60 px, origin 1000x2000:
	 * height 1480, width 740, px 170, ratioW = ratioH = 0.74. Size, offset and ratios are written
	 * into the attrs, which are also returned.
	 */
	public BaseItemAttrs setup(BaseItemAttrs baseItemAttrs){
		double ratio = baseItemAttrs.getWidth_origin() / baseItemAttrs.getHeight_origin();
		
		int screenRealHeight = 0;
        try{
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics is called by reflection; if that fails screenRealHeight stays 0 and
            // the fallback branch is used.
            Class c = Class.forName("android.view.Display");
             Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
            method.invoke(display, dm);
            screenRealHeight = dm.heightPixels;
          }
             catch(Exception e)
          {
      	  e.printStackTrace();
          }
		
		int width,height;
		// Fallback: top aligned at the padding and centered horizontally.
		if(screenRealHeight <= 0){
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			
			int padding = UIUtil.getInstance(this).convertDIP2PX(20);
			
			double px,py;
			py = padding;
			
			height = frameHeight - padding * 2;
			width = (int) (height * ratio);
			
			while (width >= frameWidth) {
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}
			
			px = (frameWidth - width) / 2;
			
			double ratioW = width / baseItemAttrs.getWidth_origin();
			double ratioH = height / baseItemAttrs.getHeight_origin();
			
			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}else{
			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int visibleHeight = rect.bottom;
			
			int frameWidth = rl_frame.getWidth();
			int frameHeight = rl_frame.getHeight();
			
			int padding = UIUtil.getInstance(this).convertDIP2PX(20);
			
			double px,py;
			// When the visible frame reaches the real screen bottom, the navigation bar height is
			// taken off the frame height; the vertical offset then centers in the full rl_frame
			// height.
			if(visibleHeight == screenRealHeight){
				int navHeight = getNavigationBarHeight();
				frameHeight = frameHeight - navHeight;
			}
			
			height = frameHeight - padding * 2;
			width = (int) (height * ratio);
			
			while (width >= frameWidth) {
				height = height - 20;
				width = (int) (height * ratio);
				LogUtils.e("setup width = " + width);
				LogUtils.e("setup height = " + height);
			}

			// (frameWidth - width) / 2 is integer division, so an odd difference rounds down.
			px = (frameWidth - width) / 2;
			py = (rl_frame.getHeight() - height) / 2;
			
			double ratioW = width / baseItemAttrs.getWidth_origin();
			double ratioH = height / baseItemAttrs.getHeight_origin();
			
			baseItemAttrs.setWidth(width);
			baseItemAttrs.setHeight(height);
			baseItemAttrs.setRatioW(ratioW);
			baseItemAttrs.setRatioH(ratioH);
			baseItemAttrs.setPx(px);
			baseItemAttrs.setPy(py);
		}
		
		return baseItemAttrs;
	}
	public int getNavigationBarHeight() {
	    // Reads the system dimen navigation_bar_height; 0 when the platform defines none.
	    Resources resources = getResources();
	    int result = 0;
	    int resourceId = resources.getIdentifier("navigation_bar_height",
	                                             "dimen", "android");
	    if (resourceId > 0) {
	        result = resources.getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	private void initLoad() {
		// The Load fragment fills fl_load and receives progress through showNum;
		// commitAllowingStateLoss lets the commit go through even after state has been saved.
		FragmentManager fm = getSupportFragmentManager();  
		FragmentTransaction transaction = fm.beginTransaction();  
		load = new Load(2);
		transaction.replace(R.id.fl_load,load);
		transaction.commitAllowingStateLoss();  
	}
	private void removeLoad(){
		// Called when all thumbnails are done or when saving one fails.
		FragmentManager fm = getSupportFragmentManager();  
		FragmentTransaction transaction = fm.beginTransaction();  
		transaction.remove(load);
		transaction.commitAllowingStateLoss();  
	}
	private void initView() {
		ll_titlebar_left = (LinearLayout)findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout)findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		
		pb_mpb = (ProgressBar) findViewById(R.id.pb_mpb);
		vs_frame = (ViewStub)findViewById(R.id.vs_frame);
	}
	@Override
	public void onClick(View view) {
		// Only the left title bar button has an action: it finishes the activity.
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
			finish();
			break;
		}
	}
	
	public void processWork(){
		// Without a user, Login is opened for a result with request code 0; onActivityResult
		// reacts only to a returned "model" extra.
		User user = ScApplication.getInstance().getUser_2();
		if(user != null){
			isProcessing = true;
			ScApplication.getInstance().dismissDialog();
			dialog = ScApplication.getInstance().showDialogNum(PhotoWallPreview.this, "正在上传...");
			checkWorkState();
		}else{
			startActivityForResult(new Intent(this,Login.class), 0);
		}
	}
	

	public void confirmWork(){
		// Moves the work to state 1 and saves it through WorkDao; checkWorkState needs this to
		// leave state 0.
		isCover =  true;
		work.setState(1);//STATE_MAKED
		wd.updateWork(work);
	}
	
	
	public void resetUploadInfos(boolean isSuccess){
	}
	
	public void updateUploadInfos(){
		LogUtils.e("共需上传 = " + uploadTotal);
		LogUtils.e("已经上传 = " + uploadedNum);
		// dialog is created in processWork, so this runs only after it.
		dialog.setProgressMax(uploadTotal);
		dialog.setProgress(uploadedNum);
	}
	
	
	public void checkWorkState(){
		// Does nothing while isPause is true. State 0 confirms the work and re-enters, reaching
		// state 1, which sets uploadTotal once to the thumbnail count plus one (3 thumbnails give
		// 4) and signals handler_upload with 2; state 5 ends processing and signals 1.
		if(!isPause){
			switch (work.getState()) {
			case 0://初始状态
				LogUtils.e("当前状态 = STATE_INIT");
				confirmWork();
				checkWorkState();
				break;
			case 1://制图完成状态
				LogUtils.e("当前状态 = STATE_MAKED");
				if(uploadTotal == 0){
					uploadTotal = thumbs.size() + 1;
					handler_upload.sendEmptyMessage(2);
				}
				break;
			case 2:
				LogUtils.e("当前状态 = STATE_THUMBED");
				break;
			case 3:
				LogUtils.e("当前状态 = STATE_JSONED");
				break;
			case 5://确认上传完成
				LogUtils.e("当前状态 = STATE_SUBMITED");
				isProcessing = false;
				handler_upload.sendEmptyMessage(1);
				break;
			case 6://审核完成
				LogUtils.e("当前状态 = STATE_CHECKED");
				break;
			default:
				break;
			}
		}
	}
	
	
	public void toShare(){
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Cancels requests tagged with TAG and drops pending handler messages, which stops any
		// render chain still running; the static work is cleared.
		super.onDestroy();
		RequestUtil.cancel(TAG);
		handler.removeCallbacksAndMessages(null);
		work = null;
	}
	
	/**
	 * 替换models中的子model
	 * 
	 * @param newModel
	 */
	private void replaceModleById(Model newModel) {
		// Matches by item_id and swaps the first match in place, keeping the list order makeAll
		// relies on; an unknown id changes nothing.
		int index = -1;
		for (int i = 0; i < models.size(); i++) {
			Model model = models.get(i);
			if (model.getItem_id().equals(newModel.getItem_id())) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			models.remove(index);
			models.add(index, newModel);
		}
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent intent) {
		// A returned model replaces the one with the same item_id, and every thumbnail is rebuilt
		// from index 0 with thumbs cleared; editors that already have an editor_src reuse it.
		super.onActivityResult(arg0, arg1, intent);
		if (intent != null) {
			Model model = (Model) intent.getSerializableExtra("model");
			if (model != null) {
				replaceModleById(model);
				index = 0;
				thumbs.clear();
				makeAll();
			}
		}
	}
	
}
