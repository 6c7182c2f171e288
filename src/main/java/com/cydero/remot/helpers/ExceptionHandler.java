package com.cydero.remot.helpers;

import android.content.Context;
import android.util.Log;

/**
 * The app's uncaught-exception handler: writes the crash, with the app version, to the log that
 * "send logs" collects, then hands it on to the handler that was there before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	static final String TAG = "#CRASH";

	private final Thread.UncaughtExceptionHandler previous;
	private final String version;

	ExceptionHandler(Thread.UncaughtExceptionHandler previous, String version) {
		this.previous = previous;
		this.version = version;
	}

	/** Installs the handler once per process; later calls change nothing. */
	public static synchronized void register(Context ctx) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ExceptionHandler) {
			return;
		}
		String version = "";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current, version));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName() + ", app version " + version, ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
