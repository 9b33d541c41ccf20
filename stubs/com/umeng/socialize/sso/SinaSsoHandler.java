package com.umeng.socialize.sso;

/**
 * Stand-in for the Umeng social SDK's Sina handler.
 */
public class SinaSsoHandler extends UMSsoHandler {
}
