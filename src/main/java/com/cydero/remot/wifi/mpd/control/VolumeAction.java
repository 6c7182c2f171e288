/*
 * Sets the controlled MPD device's volume to the first parameter; a null or empty array does
 * nothing.
 */
package com.cydero.remot.wifi.mpd.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.io.IOException;

import org.a0z.mpd.MPD;
import org.a0z.mpd.exception.MPDException;

public class VolumeAction extends RemoteAction<Integer, Void, Void, Void> {
	
	public VolumeAction(Integer... params) {
		super(null, null, params);
	}
	
	@Override
	public void execute(Integer... params) throws IOException, MPDException {
		if (params != null && params.length > 0) {
			// Only the array is checked, so a null first element throws NullPointerException when
			// it is unboxed.
			int volume = params[0];
			MPD device = ((MPDWiFiRemote)wifiRemote).getCurrentControlledDevice(); 
			device.setVolume(volume);
		}
	}

}
