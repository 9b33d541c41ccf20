/*
 * Runs the pre-purchase screen for a Work passed in the intent: pressing the buy button uploads
 * each original photo, asks the server to validate the work, then adds it to the cart and opens
 * the cart screen. The work's state value drives the steps, and checkWorkState dispatches on it
 * after each one: 5 uploads originals one at a time through callback-chained uploadOrigins calls,
 * 4 validates, and 6 adds to the cart. Network and file callbacks post codes to handler_upload,
 * which updates the progress button or shows retry dialogs, while anim_handler crossfades two
 * background images on a timer. The click handler, lifecycle methods and handlers share
 * isProcessing and isPause, which keep a run from starting twice and restart it from the upload
 * step after the activity resumes.
 */
package com.fenritra.mkmy.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.CartItem;
import com.fenritra.mkmy.model.Model;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.ui.UploadProgressButton;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.center.Cart;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements OnClickListener itself, so the title-bar back area and the buy button share onClick.
 */
public class PreBuy extends FragmentActivity implements View.OnClickListener {

	String TAG = "PreBuy";
	
	ScDialog dialog;
	LinearLayout ll_titlebar_left;
	UploadProgressButton rcpb_buy;

	Load load;
	
	LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>();
	int width, height, count = 0;
	
	Work work;

	ImageView iv_bg, iv_bg1;
	
	/**
	 * True from processWork until the work reaches state 6 or the user gives up in a retry dialog;
	 * while true, buy clicks are ignored and onPause and onResume reset and restart the run.
	 */
	boolean isProcessing;
	
	float ratioW = 0f;
	
	RequestUtil ru;
	
	/**
	 * uploadTotal is set once per run in checkWorkState, uploadedNum rises by one per confirmed
	 * file through message 6, and uploadIndex is the list_images position in flight, -1 before the
	 * first.
	 */
	int uploadTotal = 0;
	int uploadedNum = 0;
	int uploadIndex = -1;
	/**
	 * Set in onPause only when a run is active; while true, handler_upload drops messages and
	 * checkWorkState and uploadOrigins return at once, which stops any callback chain still in
	 * flight.
	 */
	boolean isPause = false;
	
	/**
	 * Hashes of originals the server now holds, in upload order; cleared on every reset.
	 */
	List<String> origins = new ArrayList<String>();

	/**
	 * Applies upload events on the main thread; callbacks post a code: 0 network or server
	 * failure, 1 done, 2 refresh progress, 3 start processing, 5 validation failed, 6 one file
	 * confirmed, 7 local original missing.
	 */
	Handler handler_upload = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Returning here discards the message, so a failure reported after onPause shows no
			// dialog and changes no counters.
			if(isPause){
				return false;
			}
			switch (msg.what) {
			case 0: {
				// Cancels the outstanding upload, then resets with the network retry dialog, whose
				// confirm restarts from the first file.
				ru.cancelUpload();
				resetUploadInfos(false, false);
				break;
			}
			case 1:
				resetUploadInfos(true, false);
				break;
			case 2:
				updateUploadInfos();
				break;
			case 3:
				processWork();
				break;
			case 5: {
				ScApplication.getInstance().dismissDialog();
				// State is still 4 here, so confirm reruns only the validation and keeps the
				// uploads; cancel clears isProcessing so the button can be pressed again.
				dialog = ScApplication.getInstance().showDialogTwoButton(PreBuy.this, "由于您的网络原因校验失败", 2,
						new ScDialog.OnTriggerlistener() {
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
			}
			case 6: {
				// Counts the file before refreshing, so the bar includes the one just confirmed.
				uploadedNum++;
				updateUploadInfos();
				break;
			}
			case 7: {
				// A missing original resets with isNoFile, which shows a one-button dialog leading
				// back to Main.
				ru.cancelUpload();
				resetUploadInfos(false, true);
				break;
			}
			default:
				break;
			}

			return false;
		}
	});

	/**
	 * Each background stays changeTime ms after a fade of duration ms; isPlay is cleared in
	 * onDestroy so pending messages are ignored.
	 */
	int changeTime = 3500;
	int duration = 750;
	boolean isPlay = true;
	boolean isAnimStarted = false;
	/**
	 * Alternates two messages: 0 fades iv_bg out while iv_bg1 fades in, 1 does the reverse, and
	 * each schedules the other changeTime ms after its fade ends, so the slideshow loops until
	 * isPlay is cleared.
	 */
	Handler anim_handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(!isPlay){
				return false;
			}
			switch (msg.what) {
			case 0: {
				ObjectAnimator anim_0 = ObjectAnimator.ofFloat(iv_bg, "alpha", new float[] { 1f, 0f })
						.setDuration(duration);
				anim_0.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						// Starting the incoming fade in the outgoing animation's onAnimationStart
						// keeps the two fades in step.
						ObjectAnimator anim_0 = ObjectAnimator.ofFloat(iv_bg1, "alpha", new float[] { 0f, 1f })
								.setDuration(duration);
						anim_0.start();
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						anim_handler.sendEmptyMessageDelayed(1, changeTime);
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
				anim_0.start();
				// advance to the next background image, wrapping around to the first
				for(Iterator<Integer> iterator = reses.iterator();iterator.hasNext();){
                    // The comparison unboxes the Integer, so values are compared; when res is the
                    // last entry, prebuy_deskcalendar, it wraps to prebuy_lomocard. If res is not
                    // in reses, as with the phonecase start image, nothing matches and the same
                    // image shows again.
                    if (res==iterator.next()){
	                        if (iterator.hasNext()){
	                            res=iterator.next();
	                        }else{
	                            res=reses.get(0);
	                        }
                    }
                }
				// The next image goes onto iv_bg1 as it fades in.
				iv_bg1.setImageResource(res);
				break;
			}
			case 1: {
				ObjectAnimator anim_1 = ObjectAnimator.ofFloat(iv_bg1, "alpha", new float[] { 1f, 0f })
						.setDuration(duration);
				anim_1.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator arg0) {
						ObjectAnimator anim_1 = ObjectAnimator.ofFloat(iv_bg, "alpha", new float[] { 0f, 1f })
								.setDuration(duration);
						anim_1.start();
					}
					
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					
					@Override
					public void onAnimationEnd(Animator arg0) {
						anim_handler.sendEmptyMessageDelayed(0, changeTime);
					}
					
					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
				anim_1.start();
				for(Iterator<Integer> iterator = reses.iterator();iterator.hasNext();){
	                if (res==iterator.next()){
	                    if(iterator.hasNext()){
	                        res=iterator.next();
	                    }else{
	                        res=reses.get(0);
	                    }
	                }
				}
				// Mirror of case 0: the view fading back in receives the next image.
				iv_bg.setImageResource(res);
				break;
			}
			default:
				break;
			}
			return false;
		}
	});
	/**
	 * Cycle order of slideshow images; res is the drawable id currently shown and is used to find
	 * the next one.
	 */
	private List<Integer> reses;
	/**
	 * Flattened image and editor models of the work, filled once in onCreate; uploadOrigins walks
	 * it by uploadIndex.
	 */
	private List<Model> list_images = new ArrayList<Model>();
	private int res;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prebuy);
		/** 友盟推送 */
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		
		// Keeps the screen from sleeping, which would trigger onPause and reset a run in progress.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The work must be in the intent, since initView and the loop below dereference it.
		work = (Work) getIntent().getSerializableExtra("work");

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		// Example: a 1080-pixel-wide screen gives height 915 and ratioW 1.44.
		height = (int) (width / 1.18);
		ratioW = width * 1.0f / 750;
		LogUtils.e("ratioW = " + ratioW);

		ru = new RequestUtil();
		
		initView();
		
		// Flattens the work's model tree into list_images before any upload can start.
		for(Model m:work.getDetail()){
			getAllImageModel(m);
		}
	}

	/**
	 * Starts a run from a click, onResume or a retry dialog; dispatching on the current state lets
	 * a retry continue from the stage it stopped at.
	 */
	public void processWork(){
		isProcessing = true;
		checkWorkState();
	}
	
	/**
	 * Success only switches the button to its finished look. Failure sets state 5 and zeroes the
	 * counters so the next run re-uploads from the first model, then shows either the missing-file
	 * dialog or the network retry dialog.
	 */
	public void resetUploadInfos(boolean isSuccess, boolean isNoFile){
		ScApplication.getInstance().dismissDialog();
		dialog = null;
		if(isSuccess){
			rcpb_buy.setState(UploadProgressButton.STATE.OK);
		}else{
			work.setState(5);
			origins.clear();
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			updateUploadInfos();
			
			if(isNoFile){
				dialog = ScApplication.getInstance().showDialogOneButton(PreBuy.this, "原图已被手机删除，请重新制作", 
						new ScDialog.OnTriggerlistener() {

							@Override
							public void onTrigger() {
								ScApplication.getInstance().dismissDialog();
								dialog = null;
								Intent i = new Intent(PreBuy.this, Main.class);
								// With SINGLE_TOP, CLEAR_TOP reuses an existing Main in the task
								// and finishes the activities above it, this one included.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(i);
							}
						});
			}else{
				dialog = ScApplication.getInstance()
						.showDialogTwoButton(PreBuy.this, "由于您的网络原因上传中断", 2,
								new ScDialog.OnTriggerlistener() {
									@Override
									public void onTrigger() {
										ScApplication.getInstance().dismissDialog();
										dialog = null;
										// Giving up clears isProcessing so the buy button works
										// again; state 5 is kept, so the next press uploads again.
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
	}

	/**
	 * Confirmed files as a truncated percentage: 3 of 8 gives 37. With uploadTotal 0 the float
	 * division gives NaN, and casting NaN to int gives 0.
	 */
	public void updateUploadInfos(){
		LogUtils.e("共需上传 = " + uploadTotal );
		LogUtils.e("已经上传 = " + uploadedNum );
		rcpb_buy.setProgress((int)(uploadedNum * 1.0f / uploadTotal * 100));
	}
	
	/**
	 * State 4 validates, 5 uploads and then moves to 4 and dispatches again, and 6 ends the run
	 * and adds the work to the cart; any other state does nothing.
	 */
	public void checkWorkState(){
		if(isPause){
			return ;
		}
		switch (work.getState()) {
		case 4: {
			LogUtils.e("当前状态 = STATE_CHECKED");
			checkWork();
			break;
		}
		case 5: {
			LogUtils.e("当前状态 = STATE_SUBMITED");
			// Computed only at the start of a run, because every reset zeroes it. With a non-empty
			// name model one entry is left out, so 12 models give a total of 11.
			if(uploadTotal == 0){
				if(!TextUtils.isEmpty(work.getNamemodel())){
					uploadTotal = list_images.size() - 1;
				}else{
					uploadTotal = list_images.size();
				}
				handler_upload.sendEmptyMessage(2);
			}
			uploadOrigins(new RequestUtil.OnFinishlistener() {
				
				@Override
				public void onFinish(Object result) {
					// Every file is on the server, so the work moves on to validation.
					work.setState(4);
					checkWorkState();
				}
			});
			break;
		}
		case 6: {
			LogUtils.e("当前状态 = STATE_CHECKED");
			isProcessing = false;
			handler_upload.sendEmptyMessage(1);
			addCart();
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Sends the work's json and fatherzip for validation behind a no-button dialog; status 200
	 * sets state 6 and leads on to addCart, and any other status or a network error posts 5 for
	 * the retry dialog.
	 */
	public void checkWork() {
		ScApplication.getInstance().dismissDialog();
		ScApplication.getInstance().showDialogNoButton(this, "正在校验...");

		LogUtils.e("work.getJson() = " + work.getJson());
		LogUtils.e("work.getFatherzip() = " + work.getFatherzip());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("json", work.getJson());
		params.put("fatherzip", work.getFatherzip());

		RequestUtil ru = new RequestUtil();
		ru.checkWork(TAG, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.e("校验作品response = " + response);
				if (JSON.parseObject(response).getString("status").equals("200")) {
					LogUtils.e("校验作品成功！");
					work.setState(6);
					checkWorkState();
				} else {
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
	 * Depth-first walk: groups recurse into their children in order, image and editor models are
	 * appended to list_images, and other types are skipped.
	 */
	public void getAllImageModel(Model model) {
		if (model.getType().equals("group")) {
			for (Model m : model.getGroup_children()) {
				getAllImageModel(m);
			}
		}else if (model.getType().equals("image")||model.getType().equals("editor")) {
			list_images.add(model);
		}
	}
	
	/**
	 * Returns the model itself if it is an image, otherwise the first image found depth-first
	 * inside a group, or null; editor models and other types yield null.
	 */
	public Model getFirstImage(Model model) {
		if (model.getType().equals("group")) {
			for (Model m : model.getGroup_children()) {
				Model mm = getFirstImage(m);
				if(mm!=null){
					return mm;
				}
			}
			return null;
		}else if (model.getType().equals("image")) {
			return model;
		}else {
			return null;
		}
	}
	
	/**
	 * Advances uploadIndex and handles one model per call; the upload callbacks make the next
	 * call, so files go up strictly one after another. Cover models are skipped without counting
	 * toward progress, and past the end uploadIndex returns to -1 and ofl runs.
	 */
	public void uploadOrigins(final RequestUtil.OnFinishlistener ofl){
		if(isPause){
			return ;
		}
		uploadIndex++;
		if(uploadIndex<list_images.size()){
			Model model = list_images.get(uploadIndex);
			if(model.getModeltype()!=null&&model.getModeltype().equals("cover")){
				uploadOrigins(ofl);
			}else{
				Model imageModel = getFirstImage(model);
				// The original is read from the local path of the first image under the model.
				File file = new File(imageModel.getImage_local());
				if (file.exists()) {
					doUploadOrigins(file, ofl);
				}else{
					// A missing local file ends the chain here and posts 7.
					handler_upload.sendEmptyMessage(7);
				}
			}
		}else{
			uploadIndex = -1;
			if(ofl!=null){
				ofl.onFinish(null);
			}
		}
	}
	
	/**
	 * Asks the server whether it already holds the file, identified by the sha from checkFile: 404
	 * uploads it and 200 skips the upload, and both record the sha, post 6 and move to the next
	 * model. Failures at either step post 0; any other result code posts nothing and the chain
	 * does not continue.
	 */
	public void doUploadOrigins(final File file, final RequestUtil.OnFinishlistener ofl){
		ru.checkFile(TAG, file, new RequestUtil.onCheckDone() {
			
			@Override
			public void onDone(String result, final String sha) {
				LogUtils.e("校验 result = " + result);
				if (result.equals("404")) {
					ru.uploadFile(file, sha, new RequestUtil.onUploadDone() {

								@Override
								public void onDone(String result) {
									LogUtils.e("上传result = " + result);
									if (JSON.parseObject(result).getString("status").equals("200")) {
										LogUtils.e("上传成功" + result);
										origins.add(sha);
										handler_upload.sendEmptyMessage(6);
										uploadOrigins(ofl);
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
				} else if (result.equals("200")) {
					LogUtils.e("已有文件" + result);
					origins.add(sha);
					handler_upload.sendEmptyMessage(6);
					uploadOrigins(ofl);
				}
			}
			
			@Override
			public void onFailure(String result, String sha) {
				LogUtils.e("校验出错 = " + result);
				handler_upload.sendEmptyMessage(0);
			}
		});
	}
	
	/**
	 * Submits the work as a single cart line with quantity 1, serialized as a JSON array under the
	 * cart parameter. Status 200 opens the cart for the work's type and finishes this screen;
	 * another status shows a one-button dialog, and a network error offers a retry that resubmits.
	 */
	public void addCart() {
		List<CartItem> carts = new ArrayList<CartItem>();
		LogUtils.e("work.getJson() = " + work.getJson());
		LogUtils.e("size = " + work.getThumbs().size());
		HashMap<String, String> params = new HashMap<String, String>();
		CartItem ci = new CartItem();
		ci.setPid(work.getJson());
		ci.setNum("1");
		LogUtils.e("aaaaaasetFoldid = " + work.getFoldid());
		ci.setFoldid(work.getBinding());
		// Page count is the thumb count, less one with a name model: 21 thumbs with a name model
		// give 20.
		int size = work.getThumbs().size();
		if (!TextUtils.isEmpty(work.getNamemodel())) {
			size--;
		}
		ci.setPage(String.valueOf(size));
		carts.add(ci);

		String json = JSON.toJSONString(carts);
		LogUtils.e("json = " + json);
		params.put("cart", json);
		ru.cartChange(TAG, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ScApplication.getInstance().dismissDialog();
				LogUtils.e("添加订单response = " + response);
				if (JSON.parseObject(response).getString("status").equals("200")) {
					Intent i = new Intent(PreBuy.this, Cart.class);
					i.putExtra("type", work.getType());
					startActivity(i);
					finish();
				} else {
					dialog = ScApplication.getInstance().showDialogOneButton(PreBuy.this, "提交订单失败，请稍后重试", new ScDialog.OnTriggerlistener() {
						@Override
						public void onTrigger() {
							ScApplication.getInstance().dismissDialog();
							dialog = null;
						}
					});
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				ScApplication.getInstance().dismissDialog();
				dialog = ScApplication.getInstance().showDialogTwoButton(PreBuy.this, "由于您的网络原因提交失败", 2,
						new ScDialog.OnTriggerlistener() {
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
								addCart();
							}
						});
				dialog.setCancelText("放弃");
				dialog.setConfirmText("重新提交");
			}
		});
	}

	/**
	 * Puts a Load fragment in fl_load; commitAllowingStateLoss lets the commit go through after
	 * the activity state has been saved, where commit would throw.
	 */
	private void initLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		load = new Load(0);
		transaction.replace(R.id.fl_load, load);

		transaction.commitAllowingStateLoss();
	}

	/**
	 * Removes the fragment stored by initLoad, so initLoad must have run first.
	 */
	private void removeLoad() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.remove(load);

		transaction.commitAllowingStateLoss();
	}

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);

		rcpb_buy = (UploadProgressButton) findViewById(R.id.rcpb_buy);
		rcpb_buy.setOnClickListener(this);
		
		iv_bg = (ImageView) findViewById(R.id.iv_bg);
		iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv_bg1 = (ImageView) findViewById(R.id.iv_bg1);
		iv_bg1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// res starts at the image matching the work type, with prebuy_all for unmatched types.
		reses = new ArrayList<Integer>();
		reses.add(R.drawable.prebuy_lomocard);
		reses.add(R.drawable.prebuy_lightalbum);
		reses.add(R.drawable.prebuy_photobook);
		reses.add(R.drawable.prebuy_magnetphotoframe);
		reses.add(R.drawable.prebuy_photoprint);
		reses.add(R.drawable.prebuy_all);
		reses.add(R.drawable.prebuy_deskcalendar);
		res = R.drawable.prebuy_all;
		if ("phonecase".equals(work.getType())) {
			res = R.drawable.prebuy_phonecase;
		} else if ("magnetphotoframe".equals(work.getType())) {
			res = R.drawable.prebuy_magnetphotoframe;
		} else if ("deskcalendar".equals(work.getType())) {
			res = R.drawable.prebuy_deskcalendar;
		} else if ("lomocard".equals(work.getType())) {
			res = R.drawable.prebuy_lomocard;
		} else if ("lightalbum".equals(work.getType())) {
			res = R.drawable.prebuy_lightalbum;
		} else if ("photobook".equals(work.getType())) {
			res = R.drawable.prebuy_photobook;
		} else if ("photoframe".equals(work.getType())) {
			res = R.drawable.prebuy_all;
		} else if ("magazine".equals(work.getType())) {
			res = R.drawable.prebuy_all;
		}
		iv_bg.setImageResource(res);
	}

	/**
	 * The buy button is ignored while a run is active, which keeps a second upload chain from
	 * starting.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_titlebar_left:
			doFinish();
			break;
		case R.id.rcpb_buy:
			if(isProcessing){
				break;
			}
			rcpb_buy.setState(UploadProgressButton.STATE.UPLOADING);

			rcpb_buy.setProgress(0);
			
			processWork();
			startSlideshow();
			break;
		default:
			break;
		}
	}

	/**
	 * isPause is forced true first, so the test depends only on isProcessing: an active run
	 * restarts from the state onPause left, and isPause is cleared either way.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPause = true;
		// 如果之前正在处理，则重新开始处理
		if(isPause&&isProcessing){
			isPause = false;
	    	processWork();
	    	startSlideshow();
		}else{
			isPause = false;
		}

	    // 友盟统计时长
		MobclickAgent.onResume(this);
	}
	
	/**
	 * If a run is active, cancels the upload, zeroes the counters and sets state 5 so the resumed
	 * run starts over with uploads; isPause then silences handler messages and stops callback
	 * chains until onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPause = false;
		if (isProcessing) {
			LogUtils.e("isProcessing = " + isProcessing);
			ru.cancelUpload();
			isPause = true;

			dialog = null;
			origins.clear();
			uploadTotal = 0;
			uploadedNum = 0;
			uploadIndex = -1;
			work.setState(5);
		}

		// 友盟统计时长 在onpause方法中调用
		MobclickAgent.onPause(this);
	}

	/**
	 * Stops the slideshow loop and cancels the requests tagged with TAG.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isPlay = false;
		anim_handler.removeCallbacksAndMessages(null);
		RequestUtil.cancel(TAG);
	}

	/**
	 * Starts the crossfade loop at most once per activity; later calls see isAnimStarted and do
	 * nothing.
	 */
	private void startSlideshow() {
		if (!isAnimStarted) {
			isAnimStarted = true;
			anim_handler.sendEmptyMessageDelayed(0, changeTime);
		}
	}

	/**
	 * Back goes through doFinish and is consumed; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			status = true;
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	private void doFinish() {
		finish();
	}
}
