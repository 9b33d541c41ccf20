package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK (no WeChat here): registering does nothing, and as a payment
 * service it answers every payment unpaid.
 */
public class WXAPIFactory {

	private static boolean paidForTests = false;

	/** Only test code may call this: with true, pay() answers paid. The app never sets it. */
	public static void setPaidForTests(boolean paid) {
		paidForTests = paid;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean pay(String orderId) {
				return paidForTests;
			}
		};
	}
}
