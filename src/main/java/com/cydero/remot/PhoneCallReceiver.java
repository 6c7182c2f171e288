/*
 * Turns phone-state broadcasts into call events for TaskerService by comparing each new state with
 * the previous one kept in static fields. Ringing means incoming, idle to offhook outgoing,
 * ringing to idle missed, offhook to idle ended; a repeated state within 1000 ms is ignored.
 */
package com.cydero.remot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.wifi.util.Debug;

public class PhoneCallReceiver extends BroadcastReceiver {
 
	/**
	 * Time of the last processed broadcast, used for the 1000 ms duplicate window.
	 */
	static long lastActionTimestamp;
	/**
	 * Static so the previous state outlives each receiver instance; starts as idle.
	 */
	static String LAST_PHONE_STATE = TelephonyManager.EXTRA_STATE_IDLE;

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			String state = extras.getString(TelephonyManager.EXTRA_STATE);

			// ignore duplicates
			if (!state.equals(LAST_PHONE_STATE) || System.currentTimeMillis() - lastActionTimestamp >= 1000) {

				// incoming call
				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

					// A repeated ringing after the window ends here without updating the state or
					// timestamp.
					if (LAST_PHONE_STATE.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						return;
					}

					TaskerService.notifyPhoneCall(context, "com.cydero.remot.tasks.incoming_call");
					Debug.d("#CALL RINGING");
				}

				// outgoing call
				if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) &&
						LAST_PHONE_STATE.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					TaskerService.notifyPhoneCall(context, "com.cydero.remot.tasks.outgoing_call");
					Debug.d("#CALL OUTGOING");
				}

				// missed call
				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) &&
						LAST_PHONE_STATE.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					TaskerService.notifyPhoneCall(context, "com.cydero.remot.tasks.missed_call");
					Debug.d("#CALL MISSED");
				}

				// call ended
				if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) &&
						LAST_PHONE_STATE.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					TaskerService.notifyPhoneCall(context, "com.cydero.remot.tasks.call_ended");
					Debug.d("#CALL ENDED");
				}

				// Updated only after all checks, since each comparison needs the previous state.
				LAST_PHONE_STATE = state;
				lastActionTimestamp = System.currentTimeMillis();
			}
		}
	}
}
