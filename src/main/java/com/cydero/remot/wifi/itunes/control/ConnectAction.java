/*
 * Connects the remote to an iTunes instance and stores the resulting service on the remote.
 * execute reuses the remote's existing service or creates one. It then either pairs first, when
 * the remote has no username, or opens a library session with the stored username and pairs again
 * if that session times out. After a pairing, the pairing session id becomes the username used for
 * the session. Success also requires the remote to report itself connected afterwards; otherwise,
 * and when pairing fails, a failure is published.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Library;
import com.cydero.remot.wifi.itunes.network.http.daap.Session;
import com.cydero.remot.wifi.itunes.service.ITunesService;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Action responsible for connecting to iTunes instances
 * 
 */
public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, ITunesService> {

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            Listener that should be called on success/fail
	 */
	public ConnectAction(OnWifiConnectCallback listener) {
		super(listener, null);
	}

	@Override
	public void onFail(OnWifiConnectCallback listener, Throwable t) {
		// The NoRouteToHostException check has to come before the IOException branch: it and
		// UnknownHostException are both IOException subclasses, so the generic branch would
		// otherwise catch them.
		if (t instanceof NoRouteToHostException) {
			listener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
		} else {
			if(t instanceof UnknownHostException) {
				listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
			} else if (t instanceof IOException) {
				listener.onConnectFailed(2);
			} else {
				listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
			}
		}
	}


	@Override
	public void onCancelled(OnWifiConnectCallback listener, ITunesService service) {
		// Stops the service only when one exists, then reports the cancellation as a failure
		// carrying an InterruptedException.
		if(service != null) {
			service.stop();
		}
		publishFailure(new InterruptedException());
	}

	@Override
	public void onSuccess(OnWifiConnectCallback listener, ITunesService result) {
		listener.onDeviceConnected();
	}

	@Override
	public void execute(Void... params) throws Exception {
		if (((ITunesWiFiRemote) wifiRemote).getiTunesService() != null) {
			result = ((ITunesWiFiRemote) wifiRemote).getiTunesService();
		} else {
			result = new ITunesService();
		}

		// The username is taken from the remote's extra data; when that is null or empty the code
		// pairs before it opens a session.
		wifiRemote.setUsername(wifiRemote.getExtraData());
		if (wifiRemote.getUsername() == null || wifiRemote.getUsername().equals("")) {
			Debug.d("iTunes connect", "wifiRemote.getUsername returns (null or empty): " + wifiRemote.getUsername());
			ITunesService.ITunesDevice dev = new ITunesService.ITunesDevice(wifiRemote.getIpAddress(), String.valueOf(wifiRemote.getPort()), wifiRemote.getMacAddress(), wifiRemote.getName());
			result.scanAndPair(wifiRemote.getCtx(), "8888", dev);
			if (result.isPaired()) {
				wifiRemote.setUsername(result.getPairingSessId());
				result.setLibrary(new Library(new Session(wifiRemote.getIpAddress(), wifiRemote.getUsername())));
			} else {
				// Returning here skips storing the service on the remote and skips the connected
				// check.
				publishFailure(new IOException("Could not pair to: " + dev.address + ":" + dev.port));
				return;
			}
		} else {
			try {
				result.setLibrary(new Library(new Session(wifiRemote.getIpAddress(), wifiRemote.getUsername())));
			} catch (SocketTimeoutException e) {
				// iTunes may have "forgotten" this remote, so pair again
				Debug.d("iTunes connect", "iTunes may have \"forgotten\" this remote: " + wifiRemote.getUsername());
				ITunesService.ITunesDevice dev = new ITunesService.ITunesDevice(wifiRemote.getIpAddress(), String.valueOf(wifiRemote.getPort()), wifiRemote.getMacAddress(), wifiRemote.getName());
				result.scanAndPair(wifiRemote.getCtx(), "8888", dev);
				if (result.isPaired()) {
					wifiRemote.setUsername(result.getPairingSessId());
					result.setLibrary(new Library(new Session(wifiRemote.getIpAddress(), wifiRemote.getUsername())));
				} else {
					publishFailure(new IOException("Could not pair to: " + dev.address + ":" + dev.port));
					return;
				}
			}
		}
		((ITunesWiFiRemote) wifiRemote).setiTunesService(result);
		if(wifiRemote.isConnected()){
			publishSuccess();
		} else {
			publishFailure(new NoRouteToHostException());
		}
	}
}
