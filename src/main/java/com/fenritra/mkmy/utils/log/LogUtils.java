package com.fenritra.mkmy.utils.log;

import android.util.Log;

import com.fenritra.mkmy.BuildConfig;

/**
 * The app's log, over android.util.Log under one tag. allowE is the debug switch: it follows
 * BuildConfig.DEBUG, and while it is false nothing is logged.
 */
public class LogUtils {
    private static final String TAG = "mkmy";
    public static boolean allowE = BuildConfig.DEBUG;

    public static void e(String msg) {
        if (allowE) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        if (allowE) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (allowE) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void v(String msg) {
        if (allowE) {
            Log.v(TAG, String.valueOf(msg));
        }
    }
}
