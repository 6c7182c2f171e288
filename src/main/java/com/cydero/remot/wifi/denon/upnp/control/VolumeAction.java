/*
 * Sets the currently controlled Denon device's volume to the first Integer passed to execute; an
 * empty or null list does nothing.
 */
package com.cydero.remot.wifi.denon.upnp.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;

public class VolumeAction extends RemoteAction<Integer, Void, Void, Void> {
	public VolumeAction(Integer... params) {
		super(null, null, params);
	}
	
	@Override
	public void execute(Integer... params) throws Exception {
		if(params!=null && params.length>0) {
			// Unboxing a null element here throws NullPointerException.
			int volume = params[0];
			((DenonUpnpWifiRemote)wifiRemote).getCurrentControlledDevice().setVolume(volume);
		}
	}
}
