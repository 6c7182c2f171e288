package com.cydero.remot.wifi.boxee.control;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.boxee.Remote;
import com.cydero.remot.wifi.boxee.network.http.discovery.BoxeeScanner;
import com.cydero.remot.wifi.boxee.network.http.discovery.BoxeeServer;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;

import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;

/**
 * {@link RemoteAction} checking if the boxee connection is active and
 * attempting to reconnect if it is not.
 * 
 * @invisible
 */
public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> implements
		BoxeeScanner.Receiver {

	public ConnectAction(OnWifiConnectCallback callback, Void... params) {
		super(callback, null, params);
	}

	@Override
	public void onFail(OnWifiConnectCallback callback, Throwable t) {
		// InvalidCredentialsException is itself an HttpException, so it must be tested before
		// HttpException or it would map to code 0. HttpException and any other throwable both give
		// 0.
		if (t instanceof InvalidCredentialsException)
			callback.onConnectFailed(4);
		else if (t instanceof NoRouteToHostException)
			callback.onConnectFailed(2);
		else if (t instanceof UnknownHostException)
			callback.onConnectFailed(3);
		else if (t instanceof HttpException)
			callback.onConnectFailed(0);
		else {
			callback.onConnectFailed(0);
		}
		
	}

	@Override
	public void execute(Void... params) throws InterruptedException {
		BoxeeServer server = null;
		try {
			// A host that cannot be resolved leaves server null, which falls through to the scan
			// below.
			InetAddress inetAddr = InetAddress.getByName(wifiRemote.getIpAddress());
			/* First, try direct connection */
			server = new BoxeeServer(wifiRemote, inetAddr);
		} catch (UnknownHostException e1) {
			Log.e("ConnectAction", " could not reconnect to " + wifiRemote.getIpAddress()
					+ e1.toString());
		}
		// A direct connection is kept only if the server reports itself valid; otherwise the
		// remote is searched for by scanning.
		if (server != null && server.isValid()) {
			Remote ctrlPt = new Remote(server);
			((BoxeeWiFiRemote) wifiRemote).setRemoteControlPoint(ctrlPt);
			publishSuccess();
		} else {
			/* No go? Then search. */
			WifiManager mngr = (WifiManager) wifiRemote.getCtx().getSystemService(
					Context.WIFI_SERVICE);
			BoxeeScanner scanner = new BoxeeScanner(mngr, this);
			// This action is the scanner's Receiver, so its callbacks below can publish results
			// alongside the loop that follows.
			scanner.scan();
			// The first usable matching entry publishes success; otherwise a single failure is
			// published for the entries seen.
			Exception failure = null;
			for (BoxeeServer srv : ((BoxeeWiFiRemote) wifiRemote).getAvailableServers()) {
				/*
				 * Connect only if the announced servers have the same MAC or
				 * name as the previously paired one
				 */
				if (srv.getName().equals(wifiRemote.getName())
						|| srv.getMac().equals(wifiRemote.getMacAddress())) {
					if (!srv.isValid()) {
						failure = new NoRouteToHostException();
						continue;
					}
					Remote ctrlPt = new Remote(srv);
					// Credentials count as missing when username or password is null or empty; the
					// server is then skipped with code 4.
					if (srv.authRequired()
							&& (wifiRemote.getUsername() == null
									|| wifiRemote.getUsername().equals("")
									|| wifiRemote.getPassword() == null || wifiRemote.getPassword()
									.equals(""))) {
						failure = new InvalidCredentialsException(
								"Invalid BOXEE credentials!");
						continue;
					}
					((BoxeeWiFiRemote) wifiRemote).setRemoteControlPoint(ctrlPt);
					publishSuccess();
					return;
				} else if (failure == null) {
					failure = new UnknownHostException();
				}
			}
			if (failure != null)
				publishFailure(failure);
		}
	}

	@Override
	public void onSuccess(OnWifiConnectCallback callback, Void result) {
		// The status updater is restarted only after a successful connection.
		callback.onDeviceConnected();
		/* Restart status information polling */
		((BoxeeWiFiRemote) wifiRemote).startStatusUpdater();
	}

	/*-----------------------------------*/
	/*---------- Receiver impl ----------*/
	/*-----------------------------------*/
	@Override
	public void addAnnouncedServers(ArrayList<BoxeeServer> servers) {
		for (BoxeeServer srv : servers) {
			/*
			 * Connect only if the announced server has the same MAC or name as
			 * the previously paired one
			 */
			if (srv.getName().equals(wifiRemote.getName())
					|| srv.getMac().equals(wifiRemote.getMacAddress())) {
				Remote ctrlPt = new Remote(srv);
				((BoxeeWiFiRemote) wifiRemote).setRemoteControlPoint(ctrlPt);
				publishSuccess();
				return;
			}
		}
		// Reached only when no announced server matches by name or MAC; onFail turns this into
		// code 2.
		publishFailure(new NoRouteToHostException(String.format(
				"Could not find %s (%s) with MAC %s", wifiRemote.getName(),
				wifiRemote.getIpAddress(), wifiRemote.getMacAddress())));
	}

	@Override
	public void foundServer(BoxeeServer server) {
		// Only take over the previously paired server
		if (server.getName().equals(wifiRemote.getName())
				|| server.getMac().equals(wifiRemote.getMacAddress())) {
			Remote ctrlPt = new Remote(server);
			((BoxeeWiFiRemote) wifiRemote).setRemoteControlPoint(ctrlPt);
			publishSuccess();
		}

	}
}
