/*
 * Toggles mute on the iTunes session, then asks the remote's status to refresh its state right
 * away so that the change is picked up.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;

public class MuteAction extends ITunesRemoteAction<Void, Void, Void, Void> {

	public MuteAction() {
		super(null, null, new Void[]{});
	}

	@Override
	public void execute(Void... unused) {
		iTunesService.getLibrary().getSession().controlMute();
        ((AppleTvWiFiRemote) wifiRemote).getiTunesStatus().forceStateUpdate();

    }
}
