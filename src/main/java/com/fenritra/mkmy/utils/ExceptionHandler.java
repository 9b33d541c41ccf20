/*
 * A process-wide crash hook, kept as one eagerly created instance. init must be called to save the
 * previously installed default handler and put this one in its place. On an uncaught throwable it
 * builds a text report from the message, cause and stack trace, and passes it to
 * RequestUtil.newFile under a timestamped name. It then logs the same fields and kills the
 * process.
 */
package com.fenritra.mkmy.utils;

import android.content.Context;

import com.fenritra.mkmy.utils.log.LogUtils;
import com.fenritra.mkmy.utils.net.RequestUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = ExceptionHandler.class.getSimpleName();

    private static ExceptionHandler INSTANCE = new ExceptionHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context context;

    private ExceptionHandler() {
    }

    public static ExceptionHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // Saved before replacing it, so that uncaughtException can still delegate to the earlier
        // handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // handleException returns true for any non-null throwable. So the saved handler runs only
        // when ex is null and one was saved, and every other case ends in the forced exit.
        if (!handleException(ex) && defaultHandler != null) {
            //如果自己没处理交给系统处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            LogUtils.e("强制退出");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    private boolean handleException(Throwable ex) {
        boolean handler = false;
        if (ex != null) {
            handler = true;

            String crash = "";
            // Four labelled sections; a missing message or cause appears as the text "null"
            // through string concatenation.
            crash += "getLocalizedMessage():\n" + ex.getLocalizedMessage() + "\n";
            crash += "getMessage():\n" + ex.getMessage() + "\n";
            crash += "getCause():\n" + ex.getCause() + "\n";
            crash += "getStackTrace():\n" + Arrays.toString(ex.getStackTrace()) + "\n";
            // The file name is the current time as year-month-day hour:minute:second in the
            // default locale and time zone, followed by ".txt".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            RequestUtil requestUtil = new RequestUtil();
            requestUtil.newFile(sdf.format(new Date()) + ".txt", crash);
            ex.printStackTrace();
            LogUtils.e("ex = " + ex.getLocalizedMessage());
            LogUtils.e("ex = " + ex.getMessage());
            LogUtils.e("ex = " + ex.getCause());
            LogUtils.e("ex = " + Arrays.toString(ex.getStackTrace()));
        }
        return handler;
    }
}
