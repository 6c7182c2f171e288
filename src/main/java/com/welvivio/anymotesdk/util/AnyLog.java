package com.welvivio.anymotesdk.util;

import android.util.Log;

import com.welvivio.anymotesdk.AnyMoteManager;

/**
 * The SDK's log: debug lines only while AnyMoteManager.DEBUG_ON is set, warnings always.
 */
public class AnyLog {

	public static void log(String tag, String message) {
		if (AnyMoteManager.DEBUG_ON) {
			Log.d(tag, message);
		}
	}

	public static void logw(String tag, String message) {
		Log.w(tag, message);
	}
}
