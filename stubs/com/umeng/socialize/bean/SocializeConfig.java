package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng social SDK's configuration. The stand-in signs in without opening any
 * platform app, so no handler ever waits for an activity result.
 */
public class SocializeConfig {

    public void setSsoHandler(UMSsoHandler handler) {
    }

    /** Always null: no platform activity was started for a result. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
