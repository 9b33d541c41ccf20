package com.umeng.message;

/**
 * Stand-in for the Umeng push SDK's registration callback.
 */
public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
