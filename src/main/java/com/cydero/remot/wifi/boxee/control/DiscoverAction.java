/*
 * Runs a network scan for servers and reports what it finds to a discovery listener. execute
 * builds a scanner that calls back into this object as its Receiver. Each foundServer becomes a
 * progress event delivered through onProgress. The final announced list is either stored on the
 * remote, ending the scan with onSuccess, or, when empty, raises a failure handled by onFail.
 */
package com.cydero.remot.wifi.boxee.control;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.boxee.network.http.discovery.BoxeeScanner;
import com.cydero.remot.wifi.boxee.network.http.discovery.BoxeeServer;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;

import java.net.NoRouteToHostException;
import java.util.ArrayList;

/**
 * {@link RemoteAction} that handles discovery of boxee servers.
 */
public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, BoxeeServer, Void>
		implements BoxeeScanner.Receiver {

	public DiscoverAction(OnWifiDiscoveryListener callback) {
		super(callback, null);
	}

	@Override
	public void onPreExecute(OnWifiDiscoveryListener callback) {
		callback.onWifiScanStarted();
	}

	@Override
	public void onFail(OnWifiDiscoveryListener callback, Throwable t) {
		// Only a NoRouteToHostException, as raised for an empty announcement list, reaches the
		// listener; other failures produce no callback.
		if (t instanceof NoRouteToHostException)
			callback.onWifiScanInterrupted(0);
	}

	@Override
	public void onSuccess(OnWifiDiscoveryListener callback, Void result) {
		callback.onWifiScanStopped();
	}

	@Override
	public void onProgress(OnWifiDiscoveryListener callback, BoxeeServer... progress) {
		// Only the first published server is used, and its port is turned into a string for the
		// listener.
		BoxeeServer srv = progress[0];
		callback.onWifiRemoteDiscovered(srv.getHost(), srv.getPort() + "", srv.getMac(),
				srv.getName(), RemoteType.BOXEE, null);
	}

	@Override
	public void execute(Void... noParams) throws InterruptedException {
		WifiManager mngr = (WifiManager) wifiRemote.getCtx().getSystemService(Context.WIFI_SERVICE);
		BoxeeScanner scanner = new BoxeeScanner(mngr, this);
		scanner.scan();
	}

	/*-----------------------------------*/
	/*---------- Receiver impl ----------*/
	/*-----------------------------------*/
	@Override
	public void addAnnouncedServers(ArrayList<BoxeeServer> servers) {
		/* Just pass on the servers */
		if (servers.size() > 0) {
			(((BoxeeWiFiRemote) wifiRemote)).setAvailableServers(servers);
			// The list stored just before this is the one ConnectAction searches through
			// getAvailableServers when its direct connection fails.
			publishSuccess();
		} else
			publishFailure(new NoRouteToHostException());
	}

	@Override
	public void foundServer(BoxeeServer server) {
		publishProgress(server);
	}

}
