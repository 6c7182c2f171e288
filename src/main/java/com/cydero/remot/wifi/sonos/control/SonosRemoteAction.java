/*
 * Base for Sonos actions: the execution check looks up the remote's currently controlled zone
 * group and its coordinator. It stores them in fields that subclasses' execute methods use.
 */
package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.ZoneGroup;
import com.cydero.remot.wifi.sonos.ZonePlayer;

public abstract class SonosRemoteAction<Params, Callback, Progress, Result>
		extends RemoteAction<Params, Callback, Progress, Result> {

	protected ZoneGroup controlledGroup;
	protected ZonePlayer player;

	public SonosRemoteAction(Callback callback, Result result,
			Params... params) {
		super(callback, result, params);
	}

	@Override
	protected boolean canExecute() {
		// Both fields are refreshed on every check and stay null until it runs. The check passes
		// only if the base check does and both were found. The cast throws ClassCastException if
		// wifiRemote is not a SonosWifiRemote.
		boolean canExecute = super.canExecute();
		controlledGroup = ((SonosWifiRemote) wifiRemote)
				.getCurrentControlledGroup();

		player = controlledGroup != null ? controlledGroup.getCoordinator()
				: null;
		return canExecute && controlledGroup != null && player != null;
	}

}
