/*
 * Shows the order list. It fetches the orders, adds one row per order with its total, state label,
 * express, pay and delete actions, and then fetches each order line's work record on its own to
 * append a tappable detail row that opens a preview screen. A loading fragment is added in
 * onCreate. The handler counts the detail callbacks that succeed and removes the loader once the
 * count reaches the expected total. The first failed work fetch in a batch clears the list and
 * shows a retry that runs initData again. The generation counter drops callbacks from a batch that
 * has already failed.
 */
package com.fenritra.mkmy.view.center;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenritra.mkmy.R;
import com.fenritra.mkmy.model.OrderItem;
import com.fenritra.mkmy.model.OrderItemDetail;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.Load;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.fenritra.mkmy.view.Main;
import com.fenritra.mkmy.view.deskcalendar.DeskCalendarPreview;
import com.fenritra.mkmy.view.lightalbum.LightAlbumPreview;
import com.fenritra.mkmy.view.lomocard.LomoCardPreview;
import com.fenritra.mkmy.view.magazine.MagazinePreview;
import com.fenritra.mkmy.view.magnetalbum.MagnetAlbumPreview;
import com.fenritra.mkmy.view.mug.MugPreview;
import com.fenritra.mkmy.view.photobook.PhotoBookPreview;
import com.fenritra.mkmy.view.photoprint.PhotoprintPreview;
import com.fenritra.mkmy.view.rahmen.RahmenPreview;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.List;

public class Order extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Number of detail rows added so far in the current batch; handler message 1 increments it and
	 * compares it with count_all.
	 */
	int count = 0; // 已添加完的商品数
	/**
	 * Expected number of detail rows, summed over all orders before any work request is sent, so
	 * an early callback never compares against a partial total; reduced again for orders skipped
	 * because a price is missing.
	 */
	int count_all = 0; // 全部添加完成以后更换loading图标
	/**
	 * Read as gen when a list arrives and incremented by the first work-fetch error, so every
	 * later success or error from that batch sees gen != generation and returns, and only one
	 * failure message is sent per batch.
	 */
	int generation = 0; // 当前加载批次，用于忽略过期的作品回调
	List<OrderItem> items;
	LinearLayout ll_titlebar_left; // 返回
	LinearLayout ll_order_info_wrapper; // 订单容器
	LinearLayout ll_no_data; // 没有订单的显示提示

	String TAG = "Order";
	RequestUtil ru;
	Load load;	
		
	/**
	 * Created with the activity on the main thread, so messages run there: 0 resets the counters
	 * and list and shows the failure view, 1 records one finished detail row, 2 removes the
	 * loader.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
				case 0: // 下拉订单的信息失败
					ll_order_info_wrapper.removeAllViews();
					items = null;
					count = 0;
					count_all = 0;
					showFailed();
					break;
				case 1: // 刷新Order——item中的订单信息
					count++;
					// Equality makes completion fire once, on the last expected row: orders with 2
					// and 3 details give count_all 5, and the fifth message 1 sends message 2.
					if(count==count_all)
						handler.sendEmptyMessage(2);
					break;
				case 2: // 所有数据都刷新完毕，清除loading图标
					removeLoad();
					break;
				default:
					break; 
			}
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);	
		PushAgent.getInstance(this).onAppStart();
		ru = new RequestUtil();
		initView();
		initLoad();
		initData();
	}

	private void initData(){
		// No parameters are passed; the response is JSON with a string "status" and a "list" array
		// of orders.
		ru.getOrderList(TAG, null, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				
				LogUtils.e("order response = " + response);
				JSONObject jo = JSON.parseObject(response);
				String status = jo.getString("status");	
				
				if(status.equals("200")){ // status返回200表示获取数据成功
					// Captured before any work request is queued so each of this batch's callbacks
					// can tell whether the batch has since failed.
					final int gen = generation;
					
					items = JSON.parseArray(jo.getString("list"), OrderItem.class);
					
					if(items!=null && items.size()!=0){		
						
						// Totals every order's detail count up front; an order with 2 lines and
						// one with 1 line give count_all 3.
						for(OrderItem oi : items){
							List<OrderItemDetail> list = oi.getDetail();
							count_all+=list.size();
						}
						
						for(final OrderItem oi : items){
							// Inflated without a parent and tagged with its order, so the delete
							// handler can read the order back from the view tree.
							final LinearLayout order_item = (LinearLayout)View.inflate(Order.this, R.layout.order_item, null);
							order_item.setTag(oi);
							ImageView iv_order_del = (ImageView)order_item.findViewById(R.id.iv_order_del);
							TextView tv_order_num = (TextView)order_item.findViewById(R.id.tv_order_num);
							final LinearLayout ll_order_item_details = (LinearLayout)order_item.findViewById(R.id.ll_order_item_details);
							final TextView tv_order_count = (TextView)order_item.findViewById(R.id.tv_order_count);
							final TextView tv_order_price = (TextView)order_item.findViewById(R.id.tv_order_price);
							final TextView tv_order_state = (TextView)order_item.findViewById(R.id.tv_order_state);
							TextView tv_order_kuaidi = (TextView)order_item.findViewById(R.id.tv_order_kuaidi);
							
							// 设置该订单的订单号
							tv_order_num.setText(oi.getPid());
							
							// 设置共几件商品
							tv_order_count.setText("共" + oi.getDetail().size() + "件商品");
							
							// 设置单个商品的数值
							String price_text = oi.getPrice();
							String trans_text = oi.getTrans();
							
							// An order needs both price and shipping fee to be shown; otherwise
							// its row is never added and its lines are subtracted from count_all
							// in the else branch.
							if(!TextUtils.isEmpty(price_text) && !TextUtils.isEmpty(trans_text)){
								
								// 价格单位是“分”，在这里转换成“元”并计算总额
								float price = Float.parseFloat(price_text) / 100f;
								float trans = Float.parseFloat(trans_text) / 100f;
								final float total = price + trans;								
								tv_order_price.setText("¥" + UIUtil.formatPrice(total));
								
								// 状态从8（已印刷）起显示物流按钮 && 物流查询监听
								int state = Integer.parseInt(oi.getState());
				        		if(state>=8){
				        			tv_order_kuaidi.setVisibility(View.VISIBLE);
				        			tv_order_kuaidi.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(Order.this,Express.class);
											OrderItemDetail detail = oi.getDetail().get(0);
											// The whole order goes to Express as an extra, which
											// requires OrderItem to be Serializable or Parcelable.
											intent.putExtra("oi", oi);
											startActivity(intent);
										}
									});
				        		}
				        		
								// 根据订单状态来改变商品的状态
								if(state==4){
									tv_order_state.setTextColor(Color.parseColor("#FF5C03"));
									tv_order_state.setBackgroundResource(R.drawable.shape_order_button_gray);
									tv_order_state.setText("未支付");
									
									tv_order_state.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Pay receives the order id, order time and formatted
											// total, plus the first line's id and type as share
											// data; PaySuccess later reads the same "pid",
											// "shareId" and "shareType" keys.
											Intent intent = new Intent(Order.this,Pay.class);
											intent.putExtra("pid", oi.getPid());
											intent.putExtra("oTime", oi.getOtime());
											intent.putExtra("price", UIUtil.formatPrice(total));
											intent.putExtra("isTrans", false);
											intent.putExtra("shareId", oi.getDetail().get(0).getPid());
											intent.putExtra("shareType", oi.getDetail().get(0).getType());
											startActivity(intent);
										}
									});
								}
								else if(state==5){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已支付");
								}
								else if(state==6){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已制作");
								}
								else if(state==7){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已审核");
								}
								else if(state==8){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已印刷");
								}
								else if(state==9){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已发货");
								}
								else if(state==10){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已完结");
								}
								else if(state==16){
									tv_order_state.setTextColor(Color.parseColor("#444444"));
									tv_order_state.setText("已退货");
								}
								
								// 删除订单监听	
								iv_order_del.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View v) {
										
										// 确认删除提示弹出框
										ScDialog dialog = ScApplication.getInstance().showDialogTwoButton(Order.this, "确认要删除吗？", 2, new ScDialog.OnTriggerlistener() {
											public void onTrigger() {
												
												// 获取要删除的商品订单交易号
												final OrderItem oi = (OrderItem)((LinearLayout)(v.getParent()).getParent()).getTag();
												
												// 删除中，请稍候
												ScApplication.getInstance().showDialogNoButton(Order.this, "删除中...");		
												
												HashMap<String, String> params = new HashMap<String, String>();
												LogUtils.e("tid = "+oi.getPid());
												// The server deletes by the order's pid, sent as
												// "tid".
												params.put("tid", oi.getPid());
												ru.deleteOrder(TAG, params, new Response.Listener<String>() {
													@Override
													public void onResponse(String response) {
														ScApplication.getInstance().dismissDialog();
														LogUtils.e("response = " + response);
														JSONObject jo = JSON.parseObject(response);
														String status = jo.getString("status");	
														if(status.equals("200")){
															// Only the row is removed; count and count_all are
															// left as they are because loading for that order
															// has already been counted.
															ll_order_info_wrapper.removeView((View)v.getParent().getParent());
														}
														else
															ScApplication.getInstance().showToast("删除错误，请稍后尝试");
													}
												}, new Response.ErrorListener() {
													@Override
													public void onErrorResponse(VolleyError error) {
														error.printStackTrace();
														ScApplication.getInstance().dismissDialog();
														ScApplication.getInstance().showToast("删除失败，请稍后尝试");
													}
												});
											}
										}, new ScDialog.OnTriggerlistener() {
											public void onTrigger() {
												ScApplication.getInstance().dismissDialog();
											}
										});
										// Captions are set after the dialog is created, overriding
										// its defaults.
										dialog.setCancelText("是");
										dialog.setConfirmText("否");
									}
								});
								
								// 加载订单中每个商品的作品信息
								for(final OrderItemDetail oid : oi.getDetail()){
									// One request per order line; callbacks can arrive in any
									// order and across orders, so rows inside an order follow
									// arrival order.
									ru.loadJson(TAG, oid.getPid(), new Response.Listener<String>() {
										@Override
										public void onResponse(final String response) {
											
											if(gen != generation)
												return;
											// 解析网络获取的作品信息
											Work work = JSON.parseObject(response, Work.class);									
											// The work is marked state 6 and given the line's pid
											// before it is handed to a preview screen.
											work.setState(6); // 已制作
											work.setJson(oid.getPid());
											
											final RelativeLayout order_item_detail = (RelativeLayout)View.inflate(Order.this, R.layout.order_item_detail, null);
											// The tag carries the parsed work to the click
											// handler, which reads it from the tapped view.
											order_item_detail.setTag(work);
											order_item_detail.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Work work = (Work)v.getTag();
													Class<?> clazz = null;
													if("photobook".equals(work.getType())){ // 照片书
														clazz = PhotoBookPreview.class;
													}
													else if("phonecase".equals(work.getType())){ // 手机壳
														
													}
													else if("magnetphotoframe".equals(work.getType())){ // 磁力相框
														clazz = MagnetAlbumPreview.class;
													}
													else if("photoframe".equals(work.getType())){ // 相框
														clazz = RahmenPreview.class;			
													}
													else if("magazine".equals(work.getType())){ // 杂志
														clazz = MagazinePreview.class;										
													}
													else if("deskcalendar".equals(work.getType())){ // 台历
														clazz = DeskCalendarPreview.class;
													}
													else if("lomocard".equals(work.getType())){ // lomo卡
														clazz = LomoCardPreview.class;
													}		
													else if("lightalbum".equals(work.getType())){ // lightalbum
														clazz = LightAlbumPreview.class;
													}		
													else if("mug".equals(work.getType())){ // mug
														clazz = MugPreview.class;
													}
													else if("photoprint".equals(work.getType())){ // photoprint-照片冲洗
														clazz = PhotoprintPreview.class;
													}
													// "phonecase" and unknown types leave clazz null, so
													// tapping those rows does nothing.
													if(clazz==null)
														return;
													Intent intent = new Intent(Order.this, clazz);
													intent.putExtra("work", work);
													intent.putExtra("isMineWork", true);
													startActivity(intent);
												}
											});
											SimpleDraweeView dv_order_cover = (SimpleDraweeView)order_item_detail.findViewById(R.id.dv_order_cover);
											TextView tv_order_name = (TextView)order_item_detail.findViewById(R.id.tv_order_name);
											TextView tv_order_time_value = (TextView)order_item_detail.findViewById(R.id.tv_order_time_value);
											
											// 为商品添加封面		
											Uri uri = Uri.parse("http://assets.example/" + oid.getCoverurl());
											dv_order_cover.setImageURI(uri);
											
											// 显示--自制照片书
											String title = "";
											if("photobook".equals(work.getType())){ // 照片书
												title = "照片书";
											}
											else if("phonecase".equals(work.getType())){ // 手机壳
												title = "手机壳";
											}
											else if("magnetphotoframe".equals(work.getType())){ // 磁力相框
												title = "磁力相框";
											}
											else if("photoframe".equals(work.getType())){ // 相框
												title = "相框";
											}
											else if("magazine".equals(work.getType())){ // 杂志
												title = "杂志";
											}
											else if("deskcalendar".equals(work.getType())){ // 台历
												title = "台历";
											}
											else if("lomocard".equals(work.getType())){ // lomo卡
												title = "LOMO卡";
											}		
											else if("lightalbum".equals(work.getType())){ // lightalbum
												title = "轻相本";
											}	
											else if("mug".equals(work.getType())){ // mug
												title = "马克杯";
											}	
											else if("photoprint".equals(work.getType())){ // photoprint
												title = "照片冲洗";
											}	
											tv_order_name.setText("自制" + title);
											
											// 显示制作时间
											if(TextUtils.isEmpty(oi.getPtime())){
												tv_order_time_value.setText("--");
											}
											else{
												tv_order_time_value.setText(oi.getPtime());
											}	
											
											ll_order_item_details.addView(order_item_detail);
											// Sent only after the row is attached, so the loader
											// disappears after the last row is visible.
											handler.sendEmptyMessage(1); // 发送刷新Order_item命令										
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											error.printStackTrace();
											LogUtils.e("获取单张作品错误！");
											// Later errors from a batch that already failed return
											// here, so message 0 is sent once per batch.
											if(gen != generation)
												return;
											generation++;
											handler.sendEmptyMessage(0);
										}
									});	
								}									
								// The order row is added at once, before its detail rows arrive,
								// so details fill in as their requests complete.
								ll_order_info_wrapper.addView(order_item);
							}
							else{
								// The skipped order's lines will never report back, so they leave
								// the total; if every earlier row already arrived, completion must
								// be signalled here.
								LogUtils.e("商品价格转换错误");
								count_all-=oi.getDetail().size();
								if(count==count_all)
									handler.sendEmptyMessage(2);
							}
						}
					}
					else{
						// An empty or missing list shows the no-data hint and removes the loader
						// right away.
						ll_no_data.setVisibility(View.VISIBLE);
						handler.sendEmptyMessage(2);
					}
				}
				else{
					// A non-200 status shows the retry view without resetting the counters.
					showFailed();
				}		
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				showFailed();
			}
		});
	}
	
	/**
	 * commitAllowingStateLoss lets the loader be added or removed even after the activity's state
	 * has been saved, without throwing.
	 */
	private void initLoad(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		load = new Load(0);
		transaction.replace(R.id.fl_load, load);
		transaction.commitAllowingStateLoss();		
	}
	
	private void removeLoad(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(load);
		transaction.commitAllowingStateLoss();		
	}
	
	private void initView(){
		ll_titlebar_left = (LinearLayout)findViewById(R.id.ll_titlebar_left);
		ll_titlebar_left.setOnClickListener(this);
		ll_order_info_wrapper = (LinearLayout)findViewById(R.id.ll_order_info_wrapper);
		ll_no_data = (LinearLayout)findViewById(R.id.ll_no_data);
	}
	
	/**
	 * Retry switches the loader back to its spinner and refetches the whole list, starting a new
	 * batch under the current generation.
	 */
	private void showFailed() {
		load.showFailed(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load.showLoading();
				initData();
			}
		});
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP finishes activities above an existing Main and reuses that
	 * instance instead of creating a new one; this screen then finishes itself.
	 */
	private void doFinish(){
		Intent intent = new Intent(this,Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);				
		finish();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled the same way as the title-bar back button, so it leads to Main rather
		// than to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ll_titlebar_left: // 返回
				doFinish();
				break;
			default:
				break;
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks RequestUtil to cancel requests queued under this screen's tag, which covers the
		// list, work and delete requests.
		RequestUtil.cancel(TAG);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
