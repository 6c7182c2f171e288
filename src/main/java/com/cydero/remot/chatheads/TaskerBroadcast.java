/*
 * Starts TaskerService on every broadcast it receives, and also restarts the floating remote
 * service when its setting is "true".
 */
package com.cydero.remot.chatheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydero.remot.model.Globals;

public class TaskerBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		context.startService(new Intent(context, TaskerService.class));
		
		if (this.retrieveStringFromPreff(context, "floating_remote", "false").equals("true")) {
			context.startService(new Intent(context, ChatHeadService.class));
		}
	}

	/**
	 * Reads a string from the app's private shared preferences, returning defaultValue when the
	 * key is absent.
	 */
	public static String retrieveStringFromPreff(Context ctx, String key, String defaultValue) {
		SharedPreferences remotePreffs =  ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
		return remotePreffs.getString(key, defaultValue);
	}
}
