/*
 * Accessibility service that listens only for window-state changes. When the foreground package
 * changes, it reads every saved task from TaskerService and starts TaskerService once for each
 * task that is not disabled, has the launch-app action and stores that package's hashCode.
 * isAccessibilitySettingsOn is a separate static check that reads the system settings to see
 * whether this service is switched on.
 */
package com.cydero.remot.tasker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.model.Task;

/**
 * Accessibility service that watches which app comes to the front, and runs the automated tasks
 * whose trigger is the launch of that app (action launch_app, extraLong = hash of its package).
 */
public class VoiceCommandsService extends AccessibilityService {

	/**
	 * Remembers the last package seen, so that further window changes inside the same app do not
	 * start its tasks again. It starts as "", so the first app seen triggers its tasks.
	 */
	private String lastPackage = "";

	/** True when the user has turned this service on in the accessibility settings. */
	public static boolean isAccessibilitySettingsOn(Context ctx) {
		try {
			// Accessibility as a whole must be on (value 1); a missing setting counts as off.
			if (Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED) != 1) {
				return false;
			}
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
		String enabled = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (enabled == null) {
			return false;
		}
		ComponentName me = new ComponentName(ctx, VoiceCommandsService.class);
		// The setting lists component names separated by colons. Each entry is compared, ignoring
		// case, with both the full and the short flattened form of this service's name.
		for (String service : enabled.split(":")) {
			if (service.equalsIgnoreCase(me.flattenToString()) || service.equalsIgnoreCase(me.flattenToShortString())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onServiceConnected() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Only window-state changes are asked for, which is the one event type
		// onAccessibilityEvent handles.
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		setServiceInfo(info);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Events without a package name are ignored, along with any event type other than
		// window-state changes.
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
			return;
		}
		String pkg = event.getPackageName().toString();
		if (pkg.equals(lastPackage)) {
			return;
		}
		lastPackage = pkg;
		// Tasks are read afresh on each package change, so edits to tasks apply from the next
		// switch of app.
		for (Task task : TaskerService.getAllTasksFromPreff(this)) {
			if (!task.isDisabled() && TaskerService.ACTION_LAUNCHAPP.equals(task.getAction())
					&& task.getExtraLong() == pkg.hashCode()) {
				Intent run = new Intent(this, TaskerService.class);
				// The task id travels as a String extra.
				run.putExtra(TaskerService.EXTRA_TASK_ID, "" + task.getId());
				startService(run);
			}
		}
	}

	@Override
	public void onInterrupt() {
	}
}
