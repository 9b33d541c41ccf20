package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's API handle: only the members the app calls. See WXAPIFactory.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	/** Asks WeChat Pay to pay the order; true only when the order is paid. */
	boolean pay(String orderId);
}
