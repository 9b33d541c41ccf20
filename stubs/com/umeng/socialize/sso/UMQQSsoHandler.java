package com.umeng.socialize.sso;

import android.app.Activity;

/**
 * Stand-in for the Umeng social SDK's QQ handler. The stand-in service plays the QQ client, so
 * the client counts as installed.
 */
public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }

    public boolean isClientInstalled() {
        return true;
    }
}
