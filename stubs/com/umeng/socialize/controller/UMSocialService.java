package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social sign-in service. It contacts no platform: it authorizes one fixed
 * local account per platform and answers its profile. It only authorizes; the shop server still
 * decides whether it knows the account. Callbacks arrive on the main thread, as with the SDK.
 */
public class UMSocialService {
    private final SocializeConfig config = new SocializeConfig();
    private final Handler handler = new Handler(Looper.getMainLooper());

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform,
                              final SocializeListeners.UMAuthListener listener) {
        final Bundle value = new Bundle();
        String name = platform.name().toLowerCase();
        if (platform == SHARE_MEDIA.SINA) {
            value.putString("uid", "local-" + name + "-uid");
            value.putString("access_key", "local-" + name + "-token");
        } else {
            value.putString("openid", "local-" + name + "-openid");
            value.putString("access_token", "local-" + name + "-token");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform,
                                final SocializeListeners.UMDataListener listener) {
        final Map<String, Object> info = new HashMap<String, Object>();
        if (platform == SHARE_MEDIA.WEIXIN) {
            info.put("nickname", "微信用户");
            info.put("headimgurl", "");
        } else {
            info.put("screen_name", platform == SHARE_MEDIA.SINA ? "微博用户" : "QQ用户");
            info.put("profile_image_url", "");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(200, info);
            }
        });
    }
}
