/*
 * Base class for iTunes actions: it fetches the remote's stored iTunes service and allows
 * execution only when that service exists.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.apple.itunes.service.ITunesService;
import com.cydero.remot.wifi.control.RemoteAction;

public abstract class ITunesRemoteAction<Params, Callback, Progress, Result>
	extends RemoteAction<Params, Callback, Progress, Result> {

	protected ITunesService iTunesService;
	
	public ITunesRemoteAction(Callback callback, Result result, Params... param) {
		super(callback,result,param);
	}

	@Override
	protected boolean canExecute() {
		boolean b= super.canExecute();
		// Every subclass's execute uses iTunesService without a null check, so it relies on this
		// lookup having run and returned true.
		iTunesService = ((AppleTvWiFiRemote) wifiRemote).getiTunesService();
		return b && iTunesService != null;
	}
}
