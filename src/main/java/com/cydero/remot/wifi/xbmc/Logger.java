/*
 * Wraps Android logging so all debug and error output from these methods can be turned off at once
 * through the static isLogOn flag.
 */
package com.cydero.remot.wifi.xbmc;

import android.util.Log;

public class Logger {

	public static boolean isLogOn = true;
	/**
	 * Default tag used by the overloads that take only a message.
	 */
	private static String TAG = "XBMC REMOTE";

	public static void e(String tag, String message) {
		if (isLogOn)
			Log.e(tag, message);
	}

	public static void e(String message) {
		if (isLogOn)
			Log.e(TAG, message);
	}

	public static void d(String tag, String message) {
		if (isLogOn)
			Log.d(tag, message);
	}

	public static void d(String message) {
		if (isLogOn)
			Log.d(TAG, message);
	}

}
