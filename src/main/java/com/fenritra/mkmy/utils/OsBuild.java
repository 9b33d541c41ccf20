/*
 * Static helpers that read the device brand, model and SDK level from android.os.Build. They match
 * the brand and model string against a fixed list of known models. isModel upper-cases "BRAND
 * MODEL" and checks that it contains every newline-separated keyword of the given Model's code
 * value.
 */
package com.fenritra.mkmy.utils;

import android.os.Build;

import java.util.Locale;

import com.fenritra.mkmy.utils.log.LogUtils;

public class OsBuild {
    private static final String TAG = "OsBuild";
    public static final int VERSION_SDK_14 = 14;

    public static String getBrandModel() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // Null fields become empty strings, so the result never contains "null"; brand "Xiaomi"
        // with model "MI 1S" gives "Xiaomi MI 1S".
        if (brand == null) {
            brand = "";
        }
        if (model == null) {
            model = "";
        }
        LogUtils.e("yz   brand = " + brand + ", model = " + model);
        return brand + " " + model;
    }

    public static int getVersionSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 当前设备的品牌型号是否包含该机型的所有关键字
     */
    public static boolean isModel(Model model) {
        boolean isModel = false;
        if (model != null) {
            // None of the listed code values contains a newline, so each one yields a single
            // keyword: the whole value.
            String szModels[] = model.getCodeValue().split("\\n+?");
            // Locale.US keeps the upper-casing independent of the device locale. "Xiaomi MI 1S"
            // becomes "XIAOMI MI 1S", which contains XIAOMI_MI_1S's value, so the result is true.
            String brandModel = getBrandModel().toUpperCase(Locale.US);
            if (brandModel != null) {
                isModel = true;
                for (String s : szModels) {
                    // A single missing keyword makes the result false; SAMSUNG matches any brand
                    // and model string that contains "SAMSUNG".
                    if (brandModel.contains(s) == false) {
                        isModel = false;
                        break;
                    }
                }
            }
        }
        return isModel;
    }

    /***
     * 机型
     */
    public enum Model {
        XIAOMI_MI_1S("XIAOMI MI 1S"),
        KTOUCH_V8("K-TOUCH V8"),
        KTOUCH_W760("K-TOUCH W760"),
        KTOUCH_W806("K-TOUCH W806"),
        MOTOROLA_ME("MOTO ME"),
        SAMSUNG("SAMSUNG"),
        SAMSUNG_GT_S6("SAMSUNG GT-S6"),
        SAMSUNG_GT_S7562i("SAMSUNG GT-S7562I"),
        SAMSUNG_GT_S6102E("SAMSUNG GT-S6102E"),
        LENOVO_A60("LENOVO A60"),
        LENOVO_3GW101("LENOVO 3GW101"),
        ZTE_U_V880("ZTE-U V880"),
        COOLPAD_7260("COOLPAD 7260"),
        COOLPAD_7019("COOLPAD 7019"),
        COOLPAD_7266("COOLPAD 7266"),
        COOLPAD_7230("COOLPAD 7230"),
        COOLPAD_5860A("COOLPAD 5860A"),
        HS_U950("HS-U950"),
        ;

        private String codeValue;

        Model(String codeValue) {
            this.codeValue = codeValue;
        }

        public String getCodeValue() {
            return codeValue;
        }
    }
}
