/*
 * Provides a bottom-anchored picker for province, city and district built from three linked
 * spinner wheels fed by AddressUtil's static arrays and maps. A province name is the key into
 * citisDatasMap, and a city name is the key into districtDatasMap. When a wheel stops scrolling,
 * the wheels below it get new adapters and reset to index 0. onCreate restores an earlier
 * selection from the "num" int array extra, and a touch that no view consumes returns the current
 * three indices and closes the picker.
 */
package com.fenritra.mkmy.view.center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.fenritra.mkmy.R;
import com.fenritra.mkmy.utils.UIUtil;
import com.fenritra.mkmy.utils.address.AddressUtil;
import com.fenritra.mkmy.utils.log.LogUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Map;

public class SelectorAddress extends Activity {
	/**
	 * Shared by all three wheels: it is set true when any scroll starts and false when it
	 * finishes. The change listeners return early while it is true, so only the scroll-finished
	 * handlers rebuild the dependent wheels.
	 */
	private boolean scrolling = false;
	AbstractWheel wvv_add_province;
	AbstractWheel wvv_add_city;
	AbstractWheel wvv_add_district;
	
	String[] provinceDatas=AddressUtil.provinceDatas;

	Map<String, String[]> citisDatasMap=AddressUtil.citisDatasMap;

	Map<String, String[]> districtDatasMap =AddressUtil.districtDatasMap;
	/**
	 * Index triple {province, city, district} supplied by the caller, or null when the intent
	 * carries no "num" extra.
	 */
	int []num;
	String TAG="SelectorAddress";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectoraddress);
		PushAgent.getInstance(this).onAppStart();
		
		Window window = SelectorAddress.this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;// 这两句设置了window的显示位置
		// A y offset equal to the display height pushes the window as far down as the display
		// allows, so the picker sits at the bottom.
		wl.y = SelectorAddress.this.getWindowManager().getDefaultDisplay().getHeight();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;// 这两句设置了window的大小
		// The window is 180 dp tall, converted to pixels so the height is the same across screen
		// densities.
		wl.height = UIUtil.getInstance(this).convertDIP2PX(180);
		SelectorAddress.this.onWindowAttributesChanged(wl);
		num=getIntent().getIntArrayExtra("num");
		wvv_add_province = (AbstractWheel) findViewById(R.id.wvv_add_province);
		wvv_add_province.setVisibleItems(5);
		wvv_add_province.setViewAdapter(new ProvinceAdapter(this));
		wvv_add_province.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				if (scrolling) {
					return;
				}

				LogUtils.e("update1 oldValue = " + oldValue + ", newValue = " + newValue);

			}
		});
		wvv_add_province.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;
				LogUtils.e("update2");
				// Example: if the province wheel stops at index 3, the city wheel is rebuilt for
				// provinceDatas[3] at index 0, and the district wheel for that province's first
				// city at index 0.
				updateCity(provinceDatas[wheel.getCurrentItem()], 0);
				updateDistrict(citisDatasMap.get(provinceDatas[wheel.getCurrentItem()])[0], 0);
			}
		});
		wvv_add_province.setCurrentItem(0);

		wvv_add_city = (AbstractWheel) findViewById(R.id.wvv_add_city);
		wvv_add_city.setVisibleItems(5);
		wvv_add_city.setViewAdapter(new Citydapter(this, provinceDatas[0]));

		wvv_add_city.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				if (scrolling) {
					return;
				}

				LogUtils.e("update1");
			}
		});
		wvv_add_city.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;
				LogUtils.e("update2");
				// The city list is found through the province wheel's current index, and the city
				// wheel's index then selects the city name that keys the district list.
				updateDistrict(citisDatasMap.get(
						provinceDatas[wvv_add_province.getCurrentItem()])[wheel.getCurrentItem()], 0);
			}
		});
		wvv_add_city.setCurrentItem(0);

		wvv_add_district = (AbstractWheel) findViewById(R.id.wvv_add_district);
		wvv_add_district.setVisibleItems(5);
		// Initial districts belong to the first city of the first province, which matches the city
		// wheel's initial adapter.
		wvv_add_district.setViewAdapter(new DistrictAdapter(this, citisDatasMap.get(provinceDatas[0])[0]));

		wvv_add_district.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				if (scrolling) {
					return;
				}
				LogUtils.e("update1");
			}
		});
		wvv_add_district.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;
				LogUtils.e("update2");
			}
		});
		wvv_add_district.setCurrentItem(0);
		// Example: with num {2,1,0}, the province wheel moves to 2, the city wheel shows
		// provinceDatas[2]'s cities at index 1, and the district wheel shows that city's districts
		// at index 0. Each index must lie within the array it selects from.
		if(num!=null){
			wvv_add_province.setCurrentItem(num[0]);
			updateCity(provinceDatas[num[0]],num[1]);
			updateDistrict(citisDatasMap.get(provinceDatas[num[0]] )[num[1]],num[2]);
		}else{
			wvv_add_province.setCurrentItem(0);
			updateCity(provinceDatas[0],0);
			updateDistrict(citisDatasMap.get(provinceDatas[0] )[0],0);
		}	
	}
	/**
	 * Replaces the whole adapter rather than only the selection, because the city list depends on
	 * the province name; num is the position to select afterwards.
	 */
	public void updateCity(String province,int num) {// 根据省来更新
		wvv_add_city.setViewAdapter(new Citydapter(this, province));
		wvv_add_city.setCurrentItem(num);
	}

	public void updateDistrict(String city,int num) {// 根据城市来更新
		wvv_add_district.setViewAdapter(new DistrictAdapter(this, city));
		wvv_add_district.setCurrentItem(num);
	}

	/**
	 * Activity.onTouchEvent only receives touches that no view in the window consumed. Any such
	 * touch returns the three wheel positions under "num" with result code 1 and finishes the
	 * picker, so the caller can pass them back on the next launch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Intent intent = new Intent();
		int[] num = { wvv_add_province.getCurrentItem(), wvv_add_city.getCurrentItem(),
				wvv_add_district.getCurrentItem(), };
		intent.putExtra("num", num);
		setResult(1, intent);
		finish();
		return true;
	}

	/**
	 * Adapter for provinces
	 */
	private class ProvinceAdapter extends AbstractWheelTextAdapter {

		/**
		 * Each row inflates selector_item. NO_RESOURCE is passed as the text view and then
		 * replaced through setItemTextResource, so the label is written into tv_name.
		 */
		protected ProvinceAdapter(Context context) {
			super(context, R.layout.selector_item, NO_RESOURCE);
			setItemTextResource(R.id.tv_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			return provinceDatas.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return provinceDatas[index];
		}
	}

	private class Citydapter extends AbstractWheelTextAdapter {
		String province;

		protected Citydapter(Context context,String province) {
			super(context, R.layout.selector_item, NO_RESOURCE);
			setItemTextResource(R.id.tv_name);
			this.province=province;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		/**
		 * The count is looked up from the map on every call using the stored province name, so it
		 * always reflects the list for that key.
		 */
		@Override
		public int getItemsCount() {
			return citisDatasMap.get(province).length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return citisDatasMap.get(province)[index];
		}
	}

	private class DistrictAdapter extends AbstractWheelTextAdapter {
		String city;

		protected DistrictAdapter(Context context,String city) {
			super(context, R.layout.selector_item, NO_RESOURCE);
			setItemTextResource(R.id.tv_name);
			this.city=city;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			// Uses the stored city name as the key into districtDatasMap. Wheel positions are read
			// against this list, so it must match the city currently shown.
			return districtDatasMap.get(city).length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return districtDatasMap.get(city)[index];
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Forwards to the analytics agent; it must stay paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
