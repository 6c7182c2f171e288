/*
 * Connects to an MPD server at the remote's address, port and password, and reports success or a
 * coded failure to a connect callback. execute first opens a single-socket probe connection and
 * sends "status", so a wrong or missing password surfaces as an MPDException. It then closes the
 * probe and builds the MPD object that the other actions fetch from MPDWiFiRemote. Failures are
 * published as typed exceptions, which onFail turns into the callback's error codes.
 */
package com.cydero.remot.wifi.mpd.control;

import android.util.Log;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import org.a0z.mpd.MPD;
import org.a0z.mpd.MPDCommand;
import org.a0z.mpd.connection.MPDConnection;
import org.a0z.mpd.connection.MPDConnectionMonoSocket;
import org.a0z.mpd.exception.MPDException;
import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> {

	public ConnectAction(OnWifiConnectCallback callback) {
		super(callback, null, new Void[0]);
	}

	@Override
	public void onFail(OnWifiConnectCallback callback, Throwable failureException) {
		// Each exception class maps to one code; NoRouteToHostException, published when the new
		// MPD is not connected, gets code 2.
		if (failureException instanceof InvalidCredentialsException) {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
		} else if (failureException instanceof NoRouteToHostException) {
			callback.onConnectFailed(2);
		} else if (failureException instanceof UnknownHostException) {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
		} else if (failureException instanceof HttpException) {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
		} else {
			callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
		}
	}
	
	@Override
	public void onSuccess(OnWifiConnectCallback callback, Void result) {
		callback.onDeviceConnected();
	}	
	

	@Override
	public void execute(Void... params) throws Exception {
		MPD mpd;
        Log.e("###################", "connected");
        final MPDConnection permissionCheckConnection = new MPDConnectionMonoSocket(500);
		try {
			// Test for JMPDComm Exception when password-protected MPD is given the wrong or no password
            permissionCheckConnection.connect(InetAddress.getByName(wifiRemote.getIpAddress()), wifiRemote.getPort(), wifiRemote.getPassword()!=null&& !wifiRemote.getPassword().equals("")?wifiRemote.getPassword():null);

            Log.e("###################", "permissionCheckConnection (before sendCommand): " + permissionCheckConnection.isConnected());

            permissionCheckConnection.sendCommand(new MPDCommand("status"));

            Log.e("###################", "permissionCheckConnection (after sendCommand): " + permissionCheckConnection.isConnected());
            // The probe is closed here on success and in each catch below, before the real
            // connection is made or a failure is published.
            permissionCheckConnection.disconnect();


			Log.e("###################", "connecting");
			if (wifiRemote.getPassword() != null && !wifiRemote.getPassword().equals("")) {
                Log.e("###################", "connecting with passwd");
				mpd = new MPD(InetAddress.getByName(wifiRemote.getIpAddress()), wifiRemote.getPort(), wifiRemote.getPassword());
			} else
				mpd = new MPD(InetAddress.getByName(wifiRemote.getIpAddress()), wifiRemote.getPort(), null);
			// Only a connected instance is stored as the controlled device; otherwise nothing is
			// stored and a NoRouteToHostException is published.
			if (mpd.isConnected()) {
				((MPDWiFiRemote) wifiRemote).setCurrentControlledDevice(mpd);
				publishSuccess();
			} else {
				publishFailure(new NoRouteToHostException());
			}
		} catch (MPDException e) {
            permissionCheckConnection.disconnect();

            // && binds tighter than ||, so only a non-ACK error with code 3 or 4 becomes
            // InvalidCredentialsException and so ERR_INCORRECT_CREDENTIALS; every other
            // MPDException is rewrapped as IOException and reported as ERR_EXCEPTION.
            if (e.isACKError() || e.mErrorCode != 3 && e.mErrorCode != 4) {
				publishFailure(new IOException(e.getMessage()));
			} else
				publishFailure(new InvalidCredentialsException(e.mErrorMessage));
		} catch (IOException e) {
            permissionCheckConnection.disconnect();
			Log.e("###################", "permissionCheckConnection IOException): " + e.getMessage());
            e.printStackTrace();
            // Socket and host-lookup errors end here, including UnknownHostException, which is an
            // IOException; rewrapping them as a plain IOException makes onFail report
            // ERR_EXCEPTION.
            publishFailure(new IOException(e.getMessage()));
		}
	}

}
