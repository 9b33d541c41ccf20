/*
 * Loads the bundled address JSON into four static lookups that a picker walks level by level.
 * provinceDatas lists the province names, and citisDatasMap maps a province to its city names.
 * districtDatasMap maps a city to its district names, and zipcodeDatasMap maps a
 * city-plus-district key to a postcode. initProvinceDatas must run before any lookup returns data;
 * until then the array and maps are empty.
 */
package com.fenritra.mkmy.utils.address;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenritra.mkmy.utils.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Provinces, their cities, the cities' districts and the districts' postcodes for the address
 * picker, read from assets/address.json:
 * [{"name":province,"city":[{"name":city,"district":[{"name":district,"zipcode":code}]}]}].
 * A postcode is keyed by its city's name followed by the district's, as district names repeat.
 */
public class AddressUtil {
    /**
     * Starts as an empty array, not null, so a reader before or after a failed load sees zero
     * provinces instead of crashing.
     */
    public static String[] provinceDatas = new String[0];
    public static Map<String, String[]> citisDatasMap = new HashMap<String, String[]>();
    public static Map<String, String[]> districtDatasMap = new HashMap<String, String[]>();
    public static Map<String, String> zipcodeDatasMap = new HashMap<String, String>();

    public static void initProvinceDatas(Context context) {
        try {
            InputStream in = context.getAssets().open("address.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole asset is buffered and then decoded as UTF-8 in one step. A parse error
            // falls through to the catch below.
            JSONArray provinces = JSON.parseArray(out.toString("UTF-8"));
            String[] names = new String[provinces.size()];
            for (int p = 0; p < provinces.size(); p++) {
                JSONObject province = provinces.getJSONObject(p);
                names[p] = province.getString("name");
                JSONArray cities = province.getJSONArray("city");
                String[] cityNames = new String[cities.size()];
                for (int c = 0; c < cities.size(); c++) {
                    JSONObject city = cities.getJSONObject(c);
                    cityNames[c] = city.getString("name");
                    JSONArray districts = city.getJSONArray("district");
                    String[] districtNames = new String[districts.size()];
                    for (int d = 0; d < districts.size(); d++) {
                        JSONObject district = districts.getJSONObject(d);
                        districtNames[d] = district.getString("name");
                        // Example: city "A" with district "B" is stored under the key "AB". The
                        // same district name under another city gets its own key.
                        zipcodeDatasMap.put(cityNames[c] + districtNames[d], district.getString("zipcode"));
                    }
                    districtDatasMap.put(cityNames[c], districtNames);
                }
                citisDatasMap.put(names[p], cityNames);
            }
            // The province list is published only after every province has parsed. A failure
            // midway leaves this array as it was, although the maps may already hold the entries
            // added before the failure.
            provinceDatas = names;
        } catch (Exception e) {
            // A missing asset or malformed JSON is logged and swallowed, so the caller gets no
            // signal beyond the empty lookups.
            LogUtils.e("initProvinceDatas failed: " + e);
        }
    }
}
