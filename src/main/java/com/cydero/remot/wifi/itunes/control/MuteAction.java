/*
 * Sends a mute command through the session, then forces a status update so that the remote's
 * status reflects the change.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;

/**
 * Action responsible for issuing a control->mute
 * 
 */
public class MuteAction extends ITunesRemoteAction<Void, Void, Void, Void> {

	public MuteAction() {
		super(null, null);
	}

	@Override
	public void execute(Void... params) {
		iTunesService.getLibrary().getSession().controlMute();
		((ITunesWiFiRemote) wifiRemote).getiTunesStatus().forceStateUpdate();
	}

}
