/*
 * Shows the user's saved works: it fetches the list from the server, sorts items by their type
 * string into per-type lists, and builds one titled horizontal RecyclerView section in ll_mw_main
 * for each non-empty type. A Load fragment covers the screen while loading and is removed once the
 * sections are built; on failure it becomes a retry button that reruns the fetch. Tapping an item,
 * when not in edit mode, fetches that work's JSON and opens the preview activity for its type. A
 * long press enters edit mode on every adapter, and delete asks for confirmation, calls the
 * server, then removes the item from its shared list. The back key and title-bar buttons leave
 * edit mode first and only finish the activity from normal mode.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.adapter.MineWorksPhotoBookAdapter;
import com.fenritra.mkmy.model.MineWorksItem;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.ui.ScDialog.OnTriggerlistener;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.deskcalendar.DeskCalendarPreview;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;
import com.fenritra.mkmy.view.magazine.MagazinePreview;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.mug.MugPreview;
import com.fenritra.mkmy.view.photobook.PhotoBookPreview;
import com.fenritra.mkmy.view.photoprint.PhotoprintPreview;
import com.fenritra.mkmy.view.rahmen.RahmenPreview;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MineWorks extends FragmentActivity implements OnClickListener{

	/**
	 * The right title-bar view is shown only in edit mode: shakeAll makes it visible and doFinish
	 * hides it. A click on either title-bar view goes to doFinish.
	 */
	LinearLayout ll_titlebar_left, // 标题栏左侧视图（按钮）
			ll_titlebar_right, // 标题栏右侧视图（按钮）
			ll_mw_main, // 主体内容部分
			ll_no_data; // 没有作品显示部分
	
	/**
	 * Looked up in initView; each section built in initData uses its own local RecyclerView of the
	 * same name from the inflated item layout.
	 */
	RecyclerView rv_mw_phototbook, // 照片书
				 rv_mw_deskCalendar; // 台历
	
	Load load; // 加载控件
	/**
	 * Counts what-1 messages; when it reaches workList.size() the handler posts message 2 to
	 * remove the Load fragment.
	 */
	int count = 0;
	
	/**
	 * Stays null until a successful response, and is reset to null by handler message 0.
	 */
	List<MineWorksItem> workList = null; // 从服务端获取的作品列表
	
	// 照片书
	List<MineWorksItem> list_pb = new ArrayList<>();
	// 手机壳
	List<MineWorksItem> list_pc = new ArrayList<>();
	// 磁力相框
	List<MineWorksItem> list_mpf = new ArrayList<>();
	// 相框
	List<MineWorksItem> list_pf = new ArrayList<>();
	// 杂志
	List<MineWorksItem> list_mz = new ArrayList<>();
	// 台历
	List<MineWorksItem> list_dc = new ArrayList<>();
	// LOMO卡
	List<MineWorksItem> list_lc = new ArrayList<>();
	// 轻相本
	List<MineWorksItem> list_la = new ArrayList<>();
	// 马克杯
	List<MineWorksItem> list_mug = new ArrayList<>();
	// 照片冲洗
	List<MineWorksItem> list_pp = new ArrayList<>();

    /** 请求网络工具类 */
    RequestUtil ru;
    
    /**
     * Holds every adapter built in initData, so shakeAll and doFinish can switch shaking on or off
     * for all sections at once.
     */
    List<MineWorksPhotoBookAdapter> aps = new ArrayList<>();

    boolean isEdit = false; // 是否处于编辑（删除）状态
    
    List<ObjectAnimator> animators = new ArrayList<>();
    
    /**
     * Tags every request this screen sends, so onDestroy can cancel all pending ones with
     * RequestUtil.cancel(TAG).
     */
    String TAG = "MineWorks";
    /**
     * Message 0 marks loading as failed and turns the Load view into a retry button. Message 1
     * counts one finished step. Message 2 removes the loading view.
     */
    public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0 : // 加载作品失败
				workList = null;
				count = 0;
				showFailed();
				break;
			case 1 :
				count++;
				if (count == workList.size()) {
					handler.sendEmptyMessage(2);
				}
				break;
			case 2 :
				removeLoad();
				break;
			}
			return false;
		}
	});
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData because the response callbacks use ll_mw_main and
        // ll_no_data. initLoad must run before it too, so load is non-null when showFailed or
        // removeLoad runs.
        setContentView(R.layout.mineworks);
        // Reports app start to the Umeng push agent.
        PushAgent.getInstance(this).onAppStart();
        
        ru = new RequestUtil();
        
        initView();
        initLoad();
        initData();
        
    }
    

    private void initLoad() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Places the loading fragment in the fl_load container. commitAllowingStateLoss lets the
        // transaction go through even after the activity state has been saved.
        load = new Load(0);
        transaction.replace(R.id.fl_load, load);
        transaction.commitAllowingStateLoss();
	}

	private void removeLoad() {
    	FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(load);
        transaction.commitAllowingStateLoss();
	}

	/**
	 * The retry listener switches the Load view back to its spinner and sends the whole request
	 * again.
	 */
	private void showFailed() {
		load.showFailed(new OnClickListener() {
			@Override
			public void onClick(View v) {
				load.showLoading();
				initData();
			}
		});
	}

	/**
	 * The request succeeds only when the JSON status field is the string "200". Any other status
	 * or a network error shows the retry view.
	 */
	private void initData() {
		ru.getMineWorks(TAG, null, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtils.e("response = " + response);
				JSONObject jo = JSON.parseObject(response);
				String status = jo.getString("status");
				if (status.equals("200")) { // ------------成功！
					LogUtils.e("aaaaaa = " + jo.getString("list"));
					// The "list" field is parsed into MineWorksItem objects. Items whose type
					// matches none of the ten strings below are dropped.
					workList = JSON.parseArray(jo.getString("list"), MineWorksItem.class);
					if (workList != null && workList.size() != 0) {
						for (MineWorksItem mwi : workList) {
							if ("phonecase".equals(mwi.getType())) {
								// Adding at index 0 reverses the server order within each type: if
								// the server sends photobooks A then B, list_pb ends up as B, A.
								list_pc.add(0, mwi);
							} else if ("lomocard".equals(mwi.getType())) {
								list_lc.add(0, mwi);
							} else if ("lightalbum".equals(mwi.getType())) {
								list_la.add(0, mwi);
							} else if ("magnetphotoframe".equals(mwi.getType())) {
								list_mpf.add(0, mwi);
							} else if ("photoframe".equals(mwi.getType())) {
								list_pf.add(0, mwi);
							} else if ("magazine".equals(mwi.getType())) {
								list_mz.add(0, mwi);
							} else if ("photobook".equals(mwi.getType())) {
								list_pb.add(0, mwi);
							} else if ("deskcalendar".equals(mwi.getType())) {
								list_dc.add(0, mwi);
							} else if ("mug".equals(mwi.getType())) {
								list_mug.add(0, mwi);
							} else if ("photoprint".equals(mwi.getType())) {
								list_pp.add(0, mwi);
							}
							LogUtils.e("title = " + mwi.getTitle());
						}
						// Insertion order of this LinkedHashMap fixes the order of the sections on
						// screen, whatever order the server sends.
						Map<String, List<MineWorksItem>> itemMap = new LinkedHashMap<>();
						itemMap.put("phonecase", list_pc);
						itemMap.put("lomocard", list_lc);
						itemMap.put("lightalbum", list_la);
						itemMap.put("magnetphotoframe", list_mpf);
						itemMap.put("photoframe", list_pf);
						itemMap.put("magazine", list_mz);
						itemMap.put("photobook", list_pb);
						itemMap.put("deskcalendar", list_dc);
						itemMap.put("mug", list_mug);
						itemMap.put("photoprint", list_pp);
						// Clears any previously built sections before adding new ones.
						ll_mw_main.removeAllViews();
						for (final Entry<String, List<MineWorksItem>> entry : itemMap.entrySet()) {
							final List<MineWorksItem> items = entry.getValue();
							if (items == null || items.size() == 0) {
								continue;
							}
							Class<?> clazz = null;
							String title = null;
							// Phone cases get a title but no preview class, so preView stays null
							// and tapping them does nothing (see the check at onClick).
							if ("phonecase".equals(entry.getKey())) { // 手机壳
								title = "手机壳";
							} else if ("lomocard".equals(entry.getKey())) { // LOMO卡
								clazz = LomoCardPreview.class;
								title = "LOMO卡";
							} else if ("lightalbum".equals(entry.getKey())) { // 轻相本
								clazz = LightAlbumPreview.class;
								title = "轻相本";
							} else if ("magnetphotoframe".equals(entry.getKey())) { // 磁力相框
								clazz = MagnetAlbumPreview.class;
								title = "磁力相框";
							} else if ("photoframe".equals(entry.getKey())) { // 相框
								clazz = RahmenPreview.class;
								title = "相框";
							} else if ("magazine".equals(entry.getKey())) { // 杂志
								clazz = MagazinePreview.class;
								title = "杂志";
							} else if("photobook".equals(entry.getKey())) { // 照片书
								clazz = PhotoBookPreview.class;
								title = "照片书";
							} else if ("deskcalendar".equals(entry.getKey())) { // 台历
								clazz = DeskCalendarPreview.class;
								title = "台历";
							} else if ("mug".equals(entry.getKey())) { // 马克杯
								clazz = MugPreview.class;
								title = "马克杯";
							} else if ("photoprint".equals(entry.getKey())) { // 照片冲洗
								clazz = PhotoprintPreview.class;
								title = "照片冲洗";
							}
							final Class<?> preView = clazz;
							final String preTitle = title;
							final View workItem = View.inflate(MineWorks.this, R.layout.mywork_list, null);
							TextView tv_mw_choose = (TextView) workItem.findViewById(R.id.tv_mw_choose);
							final RecyclerView rv_mw_phototbook = (RecyclerView) workItem.findViewById(R.id.rv_mw_phototbook);
							tv_mw_choose.setText(preTitle);
							LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MineWorks.this);
							linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
							rv_mw_phototbook.setLayoutManager(linearLayoutManager);
							// The adapter is given the same items list the delete callback later
							// edits, so removing an entry there and calling notifyItemRemoved
							// keeps them in step.
							final MineWorksPhotoBookAdapter ap_pb = new MineWorksPhotoBookAdapter(MineWorks.this, rv_mw_phototbook, items);
					        ap_pb.setOnItemClickListener(new OnClickListener() {
					            @Override
								public void onClick(View v) {
					            	// Opens a preview only outside edit mode and only for types
					            	// that have a preview class.
					            	if (!isEdit && preView != null) { // 不是删除状态
						            	ScApplication.getInstance().showDialogNoButton(MineWorks.this, "正在获取作品...");
						            	// The adapter is expected to store the clicked
						            	// MineWorksItem as the view's tag.
						            	final MineWorksItem mwi = (MineWorksItem) v.getTag();
						            	ru.loadJson(TAG, mwi.getCid(), new Listener<String>() {
											@Override
											public void onResponse(String response) {
												ScApplication.getInstance().dismissDialog();
												Work work = JSON.parseObject(response, Work.class);
												// A work whose is_check is "1" is opened with state
												// 6; any other value gives state 5.
												if (mwi.getIs_check().equals("1")) {
													work.setState(6);
												} else {
													work.setState(5);
												}
												// The item's cid is stored as the work's json value
												// before it is passed on, along with the isMineWork
												// flag, to the preview activity.
												work.setJson(mwi.getCid());
												Intent intent = new Intent(MineWorks.this, preView);
												intent.putExtra("work", work);
												intent.putExtra("isMineWork", true);
												startActivity(intent);
											}
					            		}, new ErrorListener() {
					            			@Override
											public void onErrorResponse(VolleyError error) {
												ScApplication.getInstance().dismissDialog();
												error.printStackTrace();
												LogUtils.e("获取单张作品错误！");
												ScApplication.getInstance().showToast("获取作品失败");
											}
										});
					            	}
					            }
					        });
					        ap_pb.setOnLongClickListener(new OnLongClickListener() {
					            @Override
					            public boolean onLongClick(View v) {
					                // A long press on any item puts every section into edit mode;
					                // returning true consumes the event.
					                shakeAll();
					                return true;
					            }
					        });
					        
					        ap_pb.setOnDelClickListener(new OnClickListener() {
								@Override
								public void onClick(final View v) {
									// Trigger's onTrigger carries out the deletion; it serves as
									// the confirm action, and anonymous subclasses override it to
									// merely dismiss a dialog.
									class Trigger implements OnTriggerlistener {
										@Override
										public void onTrigger() {
											// 获取所点击的作品
											final MineWorksItem mwi = (MineWorksItem) 
													((LinearLayout) v.getParent().getParent()).getTag();
											ScApplication.getInstance().showDialogNoButton(MineWorks.this, "正在删除...");
											HashMap<String, String> params = new HashMap<>();
											// The server identifies the work to delete by its cid,
											// sent under the key "json".
											params.put("json", mwi.getCid());
											/** 发起网络请求，删除作品 */
									        ru.deleteWork(TAG, params, new Listener<String>() {
									            @Override
									            public void onResponse(String response) {
									                ScApplication.getInstance().dismissDialog();
									                // A non-"200" status leaves the item in place and
									                // only shows a toast.
									                if (!"200".equals(JSON.parseObject(response).getString("status"))) {
									                	ScApplication.getInstance().showToast("删除失败，请稍后重试");
									                	return;
									                }
									                // Finds the item's position by cid so the adapter
									                // can animate its removal. For example, with items
									                // [X, Y, Z] and Y deleted, i ends at 1.
									                int i = 0;
									                for(Iterator<MineWorksItem> it = items.iterator(); it.hasNext();){
									                	MineWorksItem mi = it.next();
									                	if (mi.getCid().equals(mwi.getCid())) {
									                        it.remove();
									                        break;
									                    }
									                	i++;
									                }
									                // A section left with no items is removed from the
									                // screen entirely.
									                if(items.size() == 0){
									                    ll_mw_main.removeView(workItem);
									                }
									                ap_pb.notifyItemRemoved(i);
									                // checkData shows the no-works view once every
									                // per-type list is empty.
									                checkData();
									            }
									        }, new ErrorListener() {
									        	@Override
									            public void onErrorResponse(VolleyError error) {
									        		error.printStackTrace();
									                ScApplication.getInstance().dismissDialog();
									                ScApplication.getInstance().showDialogOneButton(MineWorks.this,
									                        "删除失败，请稍后重试", new Trigger() {
																@Override
																public void onTrigger() {
																	ScApplication.getInstance().dismissDialog();
																}
															});
									            }
									        });
										}
						            }

									// The first Trigger runs the deletion; the second, overridden
									// one only dismisses the dialog.
									final ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(MineWorks.this, "确认要删除吗？",
								            2, new Trigger(), new Trigger() {
												@Override
												public void onTrigger() {
													ScApplication.getInstance().dismissDialog();
												}
											});
						            dialog.setCancelText("是");
						            dialog.setConfirmText("否");
								}
							});
					        
					        rv_mw_phototbook.setAdapter(ap_pb);
					        aps.add(ap_pb);
					        
							ll_mw_main.addView(workItem);
						}
						// Loading is removed only after all sections are added, so the user never
						// sees a half-built list.
						removeLoad();
					} else { // --------没有作品
						removeLoad();
						// A successful response with an empty or missing list shows the no-works
						// view instead of sections.
						ll_no_data.setVisibility(View.VISIBLE);
					}
				} else { // -----------失败
					LogUtils.e("获取我的作品错误！");
					showFailed();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.e("获取我的作品失败！");
				error.printStackTrace();
				showFailed();
			}
		});

	}
	
	/**
	 * Guarded by isEdit, so repeated long presses neither redo the work nor rebind every adapter
	 * again.
	 */
	public void shakeAll() { 
        if (!isEdit) {
            ll_titlebar_right.setVisibility(View.VISIBLE);
            for (MineWorksPhotoBookAdapter ap_pb : aps) {
            	ap_pb.setShake(true);
            	ap_pb.notifyDataSetChanged();
        	}
            isEdit = true;
        }
    }
	
	/**
     * 删除完成之后检查数据
     */
    public void checkData() {
        // Checks all ten per-type lists, because a delete empties only one of them at a time.
        if (list_pb.size() == 0 && list_dc.size() == 0 && list_pc.size() == 0
        		&& list_lc.size() == 0 && list_la.size() == 0 && list_mpf.size() == 0
        		&& list_pf.size() == 0 && list_mz.size() == 0 && list_mug.size() == 0
        		&& list_pp.size() == 0) { // 如果当前视图页面都没有作品，则显示无作品提示页面
        	ll_no_data.setVisibility(View.VISIBLE);
        }
    }

	private void initView() {
		ll_titlebar_left = (LinearLayout) findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_titlebar_right = (LinearLayout) findViewById(R.id.ll_titlebar_right);
		ll_titlebar_right.setOnClickListener(this);
		ll_mw_main = (LinearLayout) findViewById(R.id.ll_mw_main);
		rv_mw_phototbook = (RecyclerView) findViewById(R.id.rv_mw_phototbook);
		rv_mw_deskCalendar = (RecyclerView) findViewById(R.id.rv_mw_deskCalendar);
		ll_no_data = (LinearLayout) findViewById(R.id.ll_no_data);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_titlebar_left:
		case R.id.ll_titlebar_right:
			doFinish();
			break;
		}
	}
	
	/*--------------------------------
	 * 监听 Android 的 硬件按键
	 ----------------------------------*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so doFinish alone decides whether to leave edit mode or
        // close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	doFinish();
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 编辑状态下退出编辑，否则销毁页面
	 */
	public void doFinish() {
		// In edit mode the first press only stops the shaking and hides the right button; a second
		// press finishes the activity.
		if(isEdit){
			ll_titlebar_right.setVisibility(View.GONE);
	        for (MineWorksPhotoBookAdapter ap_pb : aps) {
	        	ap_pb.setShake(false);
	            ap_pb.notifyDataSetChanged();
	        }
	        isEdit = false;
		}else{
			finish();
		}
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests tagged with TAG so their callbacks do not run against the
		// destroyed activity.
		RequestUtil.cancel(TAG);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// Reports the page's resume to the Umeng analytics agent, paired with onPause below for
		// session tracking.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
