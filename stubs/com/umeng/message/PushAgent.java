package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK: registers nowhere and receives no messages.
 */
public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }

    /** There is no push service, so the callback is never called. */
    public void enable(IUmengRegisterCallback callback) {
    }
}
