/*
 * Seeks the controlled MPD device to the position given as the first parameter; a null or empty
 * array, or a null first element, does nothing.
 */
package com.cydero.remot.wifi.mpd.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.io.IOException;

import org.a0z.mpd.MPD;
import org.a0z.mpd.exception.MPDException;

public class SeekAction extends RemoteAction<Integer, Void, Void, Void> {
	
	public SeekAction(Integer... params) {
		super(null, null, params);
	}

	@Override
	public void execute(Integer... params) throws IOException, MPDException {
		if (params != null && params.length > 0 && params[0] != null) {
			MPD device = ((MPDWiFiRemote)wifiRemote).getCurrentControlledDevice();
			// The value is passed to seek unchanged.
			int position = params[0];
			device.seek(position);
		}
	}

}
