/*
 * Holds process-wide state for the app: onCreate stores the static instance, builds a Volley
 * request queue, loads address data, installs the exception handler and Fresco, and then starts
 * fetching the fold price table into the static foldListBeans map. getPrice reads that map and
 * starts a new fetch when the map is empty. getBinding later rewrites base prices and titles in
 * the same map. All the showDialog methods share the single scDialog field, so a new dialog is
 * only built after dismissDialog clears it. The remaining methods wrap SharedPreferences files,
 * package metadata and a few Umeng events, and getInstance returns null until onCreate has run.
 */
package com.fenritra.mkmy.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fenritra.mkmy.model.FoldListBean;
import com.fenritra.mkmy.model.Image;
import com.fenritra.mkmy.model.User;
import com.fenritra.mkmy.model.Work;
import com.fenritra.mkmy.ui.ScDialog;
import com.fenritra.mkmy.utils.address.AddressUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.OkHttpStack;
import com.fenritra.mkmy.utils.net.RequestUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class ScApplication extends Application {
    /**
     * Assigned in onCreate before init runs, so static callers such as getPrice see null only
     * before the Application is created.
     */
    private static ScApplication instance;
    public List<Image> chooseImages = new ArrayList<Image>();
    /**
     * Keyed by fold id strings. getFold replaces the whole map on a successful response,
     * getBinding edits entries in place, and getPrice reads them.
     */
    public static Map<String, FoldListBean> foldListBeans = new HashMap<String,FoldListBean>();
    RequestQueue requestQueue;
    private RequestUtil ru;
    /**
     * Stops getFold from starting a second request while one is pending. Both the success and the
     * error callback reset it, so a later call can retry.
     */
    private boolean foldLoading;
    public User user;
    /**
     * Maps each chosen work to an integer and iterates in insertion order.
     */
    public LinkedHashMap<Work, Integer> buyItems = new LinkedHashMap<Work, Integer>();

    List<String> disIds = new ArrayList<String>();

    // 普通打印 产品使用 折扣信息
    boolean pb_isTrans = true;
    String pb_discountId = "";
    String pb_discountPrice = "";

    // discount打印 产品使用 折扣信息
    boolean dc_isTrans = true;
    String dc_discountId = "";
    String dc_discountPrice = "";

    public static ScApplication getInstance() {
        return instance;
    }

    /**
     * Shared by every showDialog method. While it is non-null, those methods return it without
     * building or showing another dialog.
     */
    public ScDialog scDialog;

    //分享使用！！！
    private List<String> shareInfos;

    public boolean isTouch = false;

    /**
     * Filled by getBinding with titles keyed like foldListBeans. Entries are only added, never
     * cleared.
     */
    public Map<String,String> bindingMap = new HashMap<String, String>();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.e("ScApplication onCreate");
        // Must be set before init and before the getInstance call below, because both paths reach
        // instance methods through this static field.
        instance = this;
        init();

        // The channel value is read but discarded here.
        getMetaData("UMENG_CHANNEL","channel1");//友盟
        // getSaveUser is called for its side effect of restoring the saved user into the user
        // field. The empty body adds nothing.
        if (getInstance().getSaveUser()) {
        }
    }
    public void init(){
        ru = new RequestUtil();
        // Creates the request queue that getRequestQueue returns. Calling changeToHttps later
        // replaces it.
        changeToHttp();//http
        AddressUtil.initProvinceDatas(this);

        ExceptionHandler.getInstance().init(this);//异常捕获

        Fresco.initialize(this, ConfigConstants.getImagePipelineConfig(this));//初始化fresco

        getFold();
    }

    /**
     * Only one fetch runs at a time because of foldLoading. Parse errors are caught and printed,
     * and they leave the previous map contents in place.
     */
    private void getFold(){
        if (foldLoading) {
            return;
        }
        foldLoading = true;
        ru.fold("ScApplocation", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                foldLoading = false;
                try {
                    String status = JSON.parseObject(response).getString("status");
                    String list = JSON.parseObject(response).getString("list");
                    // A response without a status makes status null. The equals call then throws,
                    // and the catch below handles it, so the map stays unchanged.
                    if (status.equals("200")) {
                        // Clearing just before putAll means the map is replaced only when the new
                        // list parsed without error, because the putAll argument is parsed first
                        // and an exception skips both calls.
                        foldListBeans.clear();
                        foldListBeans.putAll(JSON.parseObject(list, new TypeReference<Map<String, FoldListBean>>() {
                        }));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                foldLoading = false;
            }
        });
    }

    /**
     * Expects foldListBeans to be loaded already. Without a loaded map the loop has nothing to
     * visit, so only bindingMap is filled.
     */
    public void getBinding(){
        ru.getBinding("ScApplocation", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    bindingMap.putAll(JSON.parseObject(response, new TypeReference<HashMap<String,String>>() {}));
                    // Walks the keys "1" through the map size, for example "1", "2", "3" for three
                    // entries. A missing key yields null, and the resulting exception, caught
                    // below, ends the loop early.
                    for(int i=1;i<=foldListBeans.size();i++){
                        FoldListBean f = foldListBeans.get(""+i);
                        // 31、32、33 类产品以单页价格作为底价
                        if (f.getFoldid().equals("31") || f.getFoldid().equals("32") || f.getFoldid().equals("33")) {
                            // Copying upage into ubase makes getPrice add the page price twice.
                            // For example, upage "50" gives ubase "50" and a price of 100/100 =
                            // 1.0 per unit.
                            foldListBeans.get("" + i).setUbase(f.getUpage());
                        }
                        // The server title replaces the fold title only for keys the binding
                        // response contains.
                        if (bindingMap.containsKey(""+i)){
                            foldListBeans.get(""+i).setTitle(bindingMap.get(""+i));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.e(" onErrorResponse");
            }
        });
    }

    //切换  https/http  请求服务器地址
    public void changeToHttps() {
        // Replaces the queue field. Requests made afterwards through getRequestQueue go to the new
        // queue.
        requestQueue = Volley.newRequestQueue(this, new OkHttpStack(this, true));
    }

    public void changeToHttp() {
        requestQueue = Volley.newRequestQueue(this, new OkHttpStack(this, false));
    }

    // 生成请求签名与时间戳
    public String[] getNetInfo() {
        String[] param = new String[2];

        User user = ScApplication.getInstance().getUser_2();
        if (user != null) {
            String authname = user.getAuthname();
            String code = user.getPhonecode();
            LogUtils.e("authorname = " + authname);
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long nowtime = System.currentTimeMillis();
            Date d = new Date(nowtime);
            String time = s.format(d);
            LogUtils.e("time = " + time);
            String sig = authname + code + time;
            String encode = DigestUtils.sha256Hex(sig);
            String timestamp = String.valueOf(nowtime);
            LogUtils.e("timestamp = " + timestamp);
            // Cutting the millisecond count to ten digits turns it into whole seconds, for example
            // 1234567890123 becomes "1234567890".
            if (timestamp.length() > 10) {
                timestamp = timestamp.substring(0, 10);
            }
            param[0] = encode;
            param[1] = timestamp;
            LogUtils.e("timestamp = " + timestamp);
        }
        return param;
    }

    //获取渠道号
    public String getMetaData(String key, String defaultValue) {
        Object value = null;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value != null ? value.toString() : defaultValue;
    }

    /**
     * Falls back to 1 when the package lookup fails.
     */
    public int getVersionCode() {
        int versionCode = 1;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns null when the package lookup fails.
     */
    public String getVersionName() {
        String currentVersionString = null;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
            currentVersionString = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersionString;
    }

    /**
     * Returns null when the key is absent or is not a string. A null metadata bundle throws inside
     * the try, so it also ends up as null.
     */
    public String getChannelName() {
        String channelName = null;
        try {
            PackageManager packageManager = this.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                getPackageName(), PackageManager.GET_META_DATA);
            channelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelName;
    }

    /**
     * Reads the system navigation_bar_height dimension in pixels. Returns 0 when the platform
     * defines no such resource.
     */
    public int getNavigationBarHeight(){
    	Resources resources = getResources(); 
    	int id = resources.getIdentifier("navigation_bar_height","dimen","android");  
    	int result = 0;   
    	if (id > 0) {   
    		result = resources.getDimensionPixelSize(id);   
    	}  
    	return result;
    }

    /**
     * Price = (ubase + upage) / 100 × num, and for photoprint also × the number of detail entries.
     * Example: ubase "200", upage "100", photoprint with 3 details, num 2 gives 300/100×3×2 =
     * 18.0. Non-numeric price strings throw NumberFormatException to the caller.
     */
    public static float getPrice(Work work, int num){
        float price=0;
        FoldListBean bean = foldListBeans.get(work.getFoldid());
        if (bean==null){
            // A new fetch starts only when the whole table is empty, not when just this fold id is
            // missing. foldLoading keeps repeated calls from stacking requests.
            if (foldListBeans.isEmpty() && instance != null) {
                instance.getFold();
            }
            return 0f;
        } else {
            float base = Float.parseFloat(bean.getUbase());
            float page = Float.parseFloat(bean.getUpage());
            price = base+page;
        }
        if ("photoprint".equals(work.getType())){
            price = price/100*work.getDetail().size()*num;
        } else{
            price = price/100*num;
        }
        return price;
    }

    /**
     * When a dialog is already showing, it is returned unchanged and txt is ignored. When the
     * activity is finishing and no dialog exists, the result is null.
     */
    public ScDialog showDialogNum(FragmentActivity context,String txt){
        if (!context.isFinishing()) {
            if (scDialog == null) {
                scDialog = new ScDialog(context, txt, 0, 2);
                scDialog.setCancelable(false);
                scDialog.show();
            }
        }
        return scDialog;
    }

    /**
     * Same as the three-argument form with cancelable set to false.
     */
    public ScDialog showDialogNoButton(FragmentActivity context,String txt){
        return showDialogNoButton(context,txt,false);
    }

    public ScDialog showDialogNoButton(FragmentActivity context,String txt,boolean cancelable){
        if (!context.isFinishing()) {
            if (scDialog == null) {
                scDialog = new ScDialog(context, txt, 0, 1);
                scDialog.setCancelable(cancelable);
                scDialog.show();
            }
        }
        return scDialog;
    }

    /**
     * The confirm listener is attached only when this call creates the dialog. An existing dialog
     * keeps its own listeners.
     */
    public ScDialog showDialogOneButton(FragmentActivity context,String txt,ScDialog.OnTriggerlistener confirm){
        if (!context.isFinishing()) {
            if (scDialog == null) {
                scDialog = new ScDialog(context, txt, 1, -1);
                scDialog.setCancelable(false);
                scDialog.setConfirm(confirm);
                scDialog.show();
            }
        }
        return scDialog;
    }

    /**
     * The color argument goes into the position the other helpers fill with fixed numbers. As in
     * the others, the listeners apply only to a newly created dialog.
     */
    public ScDialog showDialogTwoButton(FragmentActivity context,String txt,int color,ScDialog.OnTriggerlistener cancel,ScDialog.OnTriggerlistener confirm){
        if (!context.isFinishing()) {
            if (scDialog == null) {
                scDialog = new ScDialog(context, txt, 2, color);
                scDialog.setCancelable(false);
                scDialog.setCancel(cancel);
                scDialog.setConfirm(confirm);
                scDialog.show();
            }
        }
        return scDialog;
    }

    /**
     * The general form: the caller chooses the button count and color. As in the others, nothing
     * happens when a dialog already exists.
     */
    public ScDialog showDialogInfos(FragmentActivity context,String txt,int buttonNum,int color,ScDialog.OnTriggerlistener cancel,ScDialog.OnTriggerlistener confirm){
        if (!context.isFinishing()) {
            if (scDialog == null) {
                scDialog = new ScDialog(context, txt, buttonNum,color);
                scDialog.setCancelable(false);
                scDialog.setCancel(cancel);
                scDialog.setConfirm(confirm);
                scDialog.show();
            }
        }
        return scDialog;
    }

    /**
     * The field is cleared even when the dialog is not dismissed, so the next show call always
     * builds a new one. dismissAllowingStateLoss lets dismissal go ahead after the activity has
     * saved its state.
     */
    public void dismissDialog(){
        if (scDialog != null && !scDialog.isDetached()&& !scDialog.isRemoving()) {
            scDialog.dismissAllowingStateLoss();
        }
        scDialog=null;
    }

    /**
     * Sends an event only when count is below 2. The event name depends on isTouch, which this
     * class only initialises and never changes.
     */
    public void sendTouchImageEvent(int count){
        if(count<2) {
            LogUtils.e("@@@@   sendcout   " + count);
            if (isTouch) {
                LogUtils.e("@@@@    制作了  触摸图片了");
                MobclickAgent.onEvent(this, "makeAndTouchImage");//制作了  触摸图片了
            } else {
                LogUtils.e("@@@@    制作了  没触摸图片");
                MobclickAgent.onEvent(this, "makeAndNotTouchImage");//制作了  未触摸图片
            }
        }
    }

    public void showToast(String txt){
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true as soon as any reported network is CONNECTED. Returns false when there are no
     * networks or no ConnectivityManager.
     */
    public boolean checkNet(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            if (ni != null) {
                for (int i = 0; i < ni.length; i++) {
                    if (ni[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * commit writes synchronously, so the value is on disk before the method returns.
     */
    public void setSp(String name,String value){
        SharedPreferences sp = getSharedPreferences("config",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(name, value);
        ed.commit();
    }

    public void setSp(String name,float value){
        SharedPreferences sp = getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putFloat(name, value);
        ed.commit();
    }

    public float getSp(String name,float value){
        SharedPreferences sp = getSharedPreferences("config",
                Context.MODE_PRIVATE);
        return sp.getFloat(name,value);
    }

    /**
     * Returns an empty string for keys that were never set.
     */
    public String getSp(String name){
        SharedPreferences pre = getSharedPreferences("config", Context.MODE_PRIVATE);
        String username = pre.getString(name, "");
        return username;
    }


    /**
     * Stores the current user as JSON under "user" in config_user, the entry getSaveUser reads
     * back.
     */
    public void saveUser(){
        SharedPreferences sp = getSharedPreferences("config_user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("user", JSON.toJSONString(user));
        ed.commit();
    }

    /**
     * Returns false and leaves the user field alone when nothing is saved. Otherwise it parses the
     * JSON, installs it with setUser and returns true.
     */
    public boolean getSaveUser(){

        SharedPreferences pre = getSharedPreferences("config_user", Context.MODE_PRIVATE);
        String user_json = pre.getString("user", "");
        if(TextUtils.isEmpty(user_json))
            return false;

        User user = JSON.parseObject(user_json, User.class);
        setUser(user);
        return true;
    }

    /**
     * Removes only the stored copy. The in-memory user field keeps its value until setUser changes
     * it.
     */
    public void clearSaveUser(){
        SharedPreferences sp = getSharedPreferences("config_user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove("user");
        ed.commit();
    }

    /**
     * Returns true on the first call after install and false afterwards, because the flag is
     * flipped and committed right away.
     */
    public boolean checkFirst(){
        SharedPreferences setting = getSharedPreferences("config_first", Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("first", true);
        if (user_first) {// 第一次
            setting.edit().putBoolean("first", false).commit();
            return true;

        } else {
            return false;
        }
    }

    /**
     * Shares the config_i file with checkFirstB but uses its own key, so each flag flips
     * independently.
     */
    public boolean checkFirstI(){
        SharedPreferences setting = getSharedPreferences("config_i", Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("i", true);
        if (user_first) {// 第一次
            setting.edit().putBoolean("i", false).commit();
            return true;

        } else {
            return false;
        }
    }

    public boolean checkFirstB(){
        SharedPreferences setting = getSharedPreferences("config_i", Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("b", true);
        if (user_first) {
            setting.edit().putBoolean("b", false).commit();
            return true;
        } else {
            return false;
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    public List<Image> getChooseImages() {
        return chooseImages;
    }

    public void setChooseImages(List<Image> chooseImages) {
        this.chooseImages = chooseImages;
    }

    /**
     * Returns the in-memory user, which is null until setUser or getSaveUser provides one.
     * getNetInfo depends on it.
     */
    public User getUser_2() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public LinkedHashMap<Work, Integer> getBuyItems() {
        return buyItems;
    }

    public void setBuyItems(LinkedHashMap<Work, Integer> buyItems) {
        this.buyItems = buyItems;
    }

    public boolean isPb_isTrans() {
        return pb_isTrans;
    }

    public void setPb_isTrans(boolean pb_isTrans) {
        this.pb_isTrans = pb_isTrans;
    }

    public String getPb_discountId() {
        return pb_discountId;
    }

    public void setPb_discountId(String pb_discountId) {
        this.pb_discountId = pb_discountId;
    }

    public String getPb_discountPrice() {
        return pb_discountPrice;
    }

    public void setPb_discountPrice(String pb_discountPrice) {
        this.pb_discountPrice = pb_discountPrice;
    }

    public boolean isDc_isTrans() {
        return dc_isTrans;
    }

    public void setDc_isTrans(boolean dc_isTrans) {
        this.dc_isTrans = dc_isTrans;
    }

    public String getDc_discountId() {
        return dc_discountId;
    }

    public void setDc_discountId(String dc_discountId) {
        this.dc_discountId = dc_discountId;
    }

    public String getDc_discountPrice() {
        return dc_discountPrice;
    }

    public void setDc_discountPrice(String dc_discountPrice) {
        this.dc_discountPrice = dc_discountPrice;
    }

    public List<String> getDisIds() {
        return disIds;
    }

    public void setDisIds(List<String> disIds) {
        this.disIds = disIds;
    }

    /**
     * Creates the list on first access, so callers never receive null unless setShareInfos stored
     * null. In that case the next call creates a new list.
     */
    public List<String> getShareInfos() {
        if (shareInfos == null) {
            shareInfos = new ArrayList<String>();
        }
        return shareInfos;
    }

    public void setShareInfos(List<String> shareInfos) {
        this.shareInfos = shareInfos;
    }
}
