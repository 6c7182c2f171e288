/*
 * Switches every member player of the currently controlled group to its own line-in source and
 * starts playback on it.
 */
package com.cydero.remot.wifi.sonos.control;

import android.util.Log;

import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.ZonePlayer;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

public class SwitchToLineInAction extends
		SonosRemoteAction<Void, Void, Void, Void> {

	public SwitchToLineInAction() {
		super(null, null);
	}

	@Override
	public void execute(Void... params) throws Exception {
		// The group is read from the remote here, not from controlledGroup.
		for (ZonePlayer dev : ((SonosWifiRemote) wifiRemote)
				.getCurrentControlledGroup().getMembers()) {
			// An IllegalArgumentException from one member is logged and the loop moves on; other
			// exceptions propagate out of execute.
			try {
				StreamInfo lineIn = dev.getLineIn();
				dev.changeTo(lineIn);
				dev.play();
			} catch (IllegalArgumentException ex) {
				Log.e("SwitchToLineInAction", dev.getLocation() + " >> " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
}
