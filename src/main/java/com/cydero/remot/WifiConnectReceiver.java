/*
 * Reacts to network-state broadcasts that carry WifiManager.EXTRA_NETWORK_INFO and runs the stored
 * tasks tied to a Wi-Fi network. On a Wi-Fi connect it saves the SSID as "last_wifi_used" and
 * starts TaskerService for each "com.cydero.remot.tasks.wifi" task whose extra string equals that
 * SSID. On a Wi-Fi disconnect it does the same for "wifi_disconnect" tasks, using the saved SSID.
 * A static per-task timestamp map stops a task from starting again within 2000 ms.
 */
package com.cydero.remot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Task;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiConnectReceiver extends BroadcastReceiver {

	/**
	 * Static, so it outlives individual receiver instances for the life of the process; it maps
	 * each task id to its last start time in milliseconds.
	 */
	static final HashMap<Long, Long> taskExecTimestamps = new HashMap<>();

	ArrayList<Task> allTasks = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {

        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        //start notification listener service if we have support for it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Any exception or error from starting the listener service is swallowed so the Wi-Fi
            // handling below still runs.
            try {
                context.startService(new Intent(context, IFTTTNotificationsListenerService.class));
            } catch (Exception | Error e) {
            }
        }
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			// Tasks are reloaded from preferences on every Wi-Fi broadcast, so edits apply without
			// a restart.
			allTasks = TaskerService.getAllTasksFromPreff(context);
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (info.isConnected() && wifi.isWifiEnabled()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                putStringToPreff(context, "last_wifi_used", wifiInfo.getSSID());

				//trigger connected tasks
				for (Task task : allTasks) {
					if (task.getAction() != null && task.getExtraString() != null && task.getAction().equals("com.cydero.remot.tasks.wifi") && task.getExtraString().equals(wifiInfo.getSSID())) {
						Long tstamp = taskExecTimestamps.get(task.getId());
						// Throttle example: a task started at 10,000 ms is skipped at 11,500 and
						// starts again at 12,001, because the gap must exceed 2000.
						if (tstamp == null || (tstamp!=null&&(System.currentTimeMillis() - tstamp > 2000))) {
							Intent taskIntent = new Intent(ApplicationContext.getAppContext(), TaskerService.class);
							taskIntent.putExtra("extra_task_id", "" + task.getId());
							context.startService(taskIntent);
							taskExecTimestamps.put(task.getId(), System.currentTimeMillis());
						}
					}
				}

			} else {
                //wifi disconnected
				String SSID = retrieveStringFromPreff(context, "last_wifi_used", "");
				// Disconnect tasks are matched against the SSID saved at the last connect, not the
				// current connection.
				for (Task task : allTasks) {
					if (task.getAction() != null && task.getExtraString() != null && task.getAction().equals("com.cydero.remot.tasks.wifi_disconnect") && task.getExtraString().equals(SSID)) {
						Long tstamp = taskExecTimestamps.get(task.getId());
						if (tstamp == null || (tstamp!=null&&(System.currentTimeMillis() - tstamp > 2000))) {
							Intent taskIntent = new Intent(ApplicationContext.getAppContext(), TaskerService.class);
							taskIntent.putExtra("extra_task_id", "" + task.getId());
							context.startService(taskIntent);
							taskExecTimestamps.put(task.getId(), System.currentTimeMillis());
						}
					}
				}
            }

        }
    }

    public void putStringToPreff(Context ctx, String key, String value) {
        SharedPreferences remotePreffs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = remotePreffs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the SSID is stored before the task loop runs.
        editor.commit();
    }

    public String retrieveStringFromPreff(Context ctx, String key, String defaultValue) {
        SharedPreferences remotePreffs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        String retString = remotePreffs.getString(key, defaultValue);

        return retString;
    }

}
