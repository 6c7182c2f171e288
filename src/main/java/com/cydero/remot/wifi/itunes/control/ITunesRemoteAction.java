/*
 * Base class for actions that talk to the remote's iTunes service: canExecute fetches the service
 * from the remote and refuses to run when it is missing.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.itunes.service.ITunesService;

/**
 * Abstract base class for all {@link com.cydero.remot.wifi.control.RemoteAction RemoteAction}
 * dealing with {@link com.cydero.remot.wifi.itunes.ITunesWiFiRemote ITunesWiFiRemote}'s
 * 
 */
public abstract class ITunesRemoteAction<Params, Callback, Progress, Result> extends
		RemoteAction<Params, Callback, Progress, Result> {

	protected ITunesService iTunesService;

	public ITunesRemoteAction(Callback listener, Result result, Params... params) {
		super(listener, result, params);
	}
	
	@Override
	protected boolean canExecute() {
		boolean canExecute = super.canExecute();
		// Refreshed on every check, so the execute methods of subclasses, which use iTunesService
		// without a null test, work with the current service.
		iTunesService = ((ITunesWiFiRemote) wifiRemote).getiTunesService();
		return canExecute && iTunesService != null;
	}
}
