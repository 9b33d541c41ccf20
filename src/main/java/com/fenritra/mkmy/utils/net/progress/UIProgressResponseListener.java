package com.fenritra.mkmy.utils.net.progress;

import android.os.Handler;
import android.os.Looper;

/**
 * Download progress for screens: the downloading thread reports through onResponseProgress, and
 * onUIResponseProgress runs on the main thread, so it may touch views.
 */
public abstract class UIProgressResponseListener {

    public void onResponseProgress(final long bytesRead, final long contentLength, final boolean done) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onUIResponseProgress(bytesRead, contentLength, done);
            }
        });
    }

    public abstract void onUIResponseProgress(long bytesRead, long contentLength, boolean done);
}
