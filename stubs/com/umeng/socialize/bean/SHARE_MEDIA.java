package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK: the sign-in platforms that Login offers.
 */
public enum SHARE_MEDIA {
    WEIXIN, SINA, QQ
}
