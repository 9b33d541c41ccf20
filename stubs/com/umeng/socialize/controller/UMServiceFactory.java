package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's factory: hands out the local sign-in service.
 */
public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
