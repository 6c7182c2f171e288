/*
 * Maps a remote key or mode to one command on the controlled MPD device, reading the device status
 * first for toggles. A key without a case publishes an UnsupportedOperationException that carries
 * the key's name.
 */
package com.cydero.remot.wifi.mpd.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import org.a0z.mpd.MPD;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {
	
	public WiFiKeyAction(WifiFeature... params) {
		super(null, null, params);
	}

	@Override
	public void execute(WifiFeature... params) throws Exception {
		if (params != null && params.length > 0) {
			WifiFeature key = params[0];
			MPD device = ((MPDWiFiRemote)wifiRemote).getCurrentControlledDevice(); 
			
			// Only the array is checked, so a null key throws NullPointerException at the switch.
			switch (key) {
				case KEY_PLAY:
					device.play();
					break;
				case KEY_PAUSE:
					device.pause();
					break;
				case KEY_VOLUME_UP:
					// The volume keys step by 5 from the current level.
					device.adjustVolume(+5);
					break;
				case KEY_VOLUME_DOWN:
					device.adjustVolume(-5);
					break;
				case KEY_MUTE:
					// Mute toggles: a positive volume drops to 0, and a volume of 0 restores the
					// level kept in MPDWiFiRemote.
					if (device.getStatus().getVolume() > 0)
						device.setVolume(0);
					else
						device.setVolume(((MPDWiFiRemote)wifiRemote).getVolume());
					break;
				case KEY_PREV_TRACK:
					device.previous();
					break;
				case KEY_NEXT_TRACK:
					device.next();
					break;
				case MODE_REPEAT:
					// Repeat and shuffle flip the device's current setting.
					device.setRepeat(!device.getStatus().isRepeat());
					break;
				case MODE_SHUFFLE:
					device.setRandom(!device.getStatus().isRandom());
					break;
				case TOGGLE_CROSSFADE:
					int currentFade = device.getStatus().getCrossfade();
					// Crossfade switches between 0 and 5, so any non-zero value turns it off.
					device.setCrossFade((currentFade == 0) ? 5 : 0);
					break;
				default:
					publishFailure(new UnsupportedOperationException(key.name()));
					break;
			}
		}
	}

}
