/*
 * Connects the remote to an iTunes device and stores the resulting service on the remote. execute
 * reuses an existing service if there is one, then opens a library session with the stored
 * username. If that username is missing or empty, or opening the session times out, it runs a
 * pairing scan and uses the new pairing session id instead. It publishes success only if the
 * remote reports itself connected afterwards. onFail turns the exception type into a numeric code
 * for the callback.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Library;
import com.cydero.remot.wifi.itunes.network.http.daap.Session;
import com.cydero.remot.wifi.apple.itunes.service.ITunesService;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, ITunesService> {

	public ConnectAction(OnWifiConnectCallback callback) {
		super(callback,null, new Void[]{});
	}
	
	@Override
	public void onFail(OnWifiConnectCallback connectCallback, Throwable logout) {
		// NoRouteToHostException and UnknownHostException are both subclasses of IOException, so
		// they must be tested first; otherwise they would get code 2 instead of 1 or 3.
		if(logout instanceof NoRouteToHostException) {
			connectCallback.onConnectFailed(1);
		} else if(logout instanceof UnknownHostException) {
			connectCallback.onConnectFailed(3);
		} else if(logout instanceof IOException) {
            connectCallback.onConnectFailed(2);
        } else {
			connectCallback.onConnectFailed(0);
		}
	}

	@Override
	public void onCancelled(OnWifiConnectCallback callback, ITunesService itunesService) {
		// The service is stopped before failure is published; InterruptedException is not an
		// IOException, so onFail reports code 0.
		if(itunesService != null) itunesService.stop();
		publishFailure(new InterruptedException());
	}
	
	@Override
	public void onSuccess(OnWifiConnectCallback connectCallback, ITunesService itunesService) {
		connectCallback.onDeviceConnected();
	}

	@Override
	public void execute(Void... unused) throws Exception {

        // Reusing the service already stored on the remote keeps its earlier pairing state.
        if (((AppleTvWiFiRemote)wifiRemote).getiTunesService()!=null) {
            result = ((AppleTvWiFiRemote)wifiRemote).getiTunesService();
        } else {
            result=new ITunesService();
        }

        // The username is reloaded from the remote's extra data on every connect.
        wifiRemote.setUsername(wifiRemote.getExtraData());

        if (wifiRemote.getUsername()!=null && !wifiRemote.getUsername().equals("")) {
            // A SocketTimeoutException is handled as a stored session that the device no longer
            // accepts, and pairing is retried once. Other exceptions propagate out of execute.
            try {
                result.setLibrary(new Library(new Session(wifiRemote.getIpAddress(), wifiRemote.getUsername())));
            } catch (SocketTimeoutException stex) {
                Debug.d("iTunes connect","iTunes may have \"forgotten\" this remote: "+wifiRemote.getUsername());

                // The device descriptor is built from the remote's own address, port, MAC address
                // and name, so pairing is aimed at this one device.
                ITunesService.ITunesDevice dev = new ITunesService.ITunesDevice(wifiRemote.getIpAddress(), String.valueOf(wifiRemote.getPort()), wifiRemote.getMacAddress(), wifiRemote.getName());
                result.scanAndPair(wifiRemote.getCtx(), "8888", dev);
                if (result.isPaired()) {
                    // The fresh pairing session id replaces the stored username before the session
                    // is opened again.
                    wifiRemote.setUsername(result.getPairingSessId());
                    result.setLibrary(new Library(new Session(wifiRemote.getIpAddress(), wifiRemote.getUsername())));
                } else {
                    // Nothing runs after this, so success is not published as well.
                    publishFailure(new IOException("Could not pair to: " + dev.address + ":" + dev.port));
                    return;
                }
            }
        } else {
            Debug.d("iTunes connect", "wifiRemote.getUsername returns (null or empty): "+wifiRemote.getUsername());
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
        ((AppleTvWiFiRemote) wifiRemote).setiTunesService(result);

		// A session can be set up and the remote can still report not connected; that case is sent
		// to onFail as NoRouteToHostException, which gives code 1.
		if(wifiRemote.isConnected()) {
			publishSuccess();
		} else {
			publishFailure(new NoRouteToHostException());
		}
	}
}
