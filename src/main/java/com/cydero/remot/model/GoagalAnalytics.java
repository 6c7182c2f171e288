package com.cydero.remot.model;

import android.content.Context;

import com.cydero.remot.analytics.Analytics;

/**
 * Usage events of the app (commands sent, macros and tasks saved, remotes added). They go to the
 * app's backend through Analytics, which posts them to Globals.ANALYTICS_POST.
 */
public class GoagalAnalytics {

	private static GoagalAnalytics instance;

	public GoagalAnalytics(Context ctx) {
	}

	public static synchronized GoagalAnalytics get(Context ctx) {
		if (instance == null) {
			instance = new GoagalAnalytics(ctx);
		}
		return instance;
	}

	public void sendUserEvent(String type, String subtype) {
		Analytics.sendUserEvent(type, subtype, "");
	}

	public void sendAppEvent(String type, String subtype) {
		Analytics.sendAppEvent(type, subtype);
	}
}
