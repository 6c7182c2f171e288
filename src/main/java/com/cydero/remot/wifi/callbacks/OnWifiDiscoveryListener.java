package com.cydero.remot.wifi.callbacks;

import com.cydero.remot.wifi.RemoteType;

public interface OnWifiDiscoveryListener {

	/**
	 * Codes for onWifiScanInterrupted. ERR_EXCEPTION is 2 here but 0 in OnWifiConnectCallback, so
	 * raw numbers from the two interfaces mean different things.
	 */
	public static final int ERR_OTHER = 0;
	
	public static final int ERR_WIFI_DISCONNECTED = 1;

	public static final int ERR_EXCEPTION = 2;
	
	public static final int ERR_USER_INTERRUPT = 3;

	/**
	 * Called when the wifi discovery has begun.
	 */
	public void onWifiScanStarted();

	/**
	 * Called when the wifi discovery has finished.
	 */
	public void onWifiScanStopped();

	/**
	 * Called when the wifi discovery has been interrupted.
	 */
	public void onWifiScanInterrupted(int code);

	/**
	 * Called when a WifiRemote has been discovered.
	 * 
	 * @param id
	 *            The device id.
	 * 
	 * @param name
	 *            The WifiRemote name.
	 * @param host
	 *            The WifiRemote host.
	 * @param port
	 *            The WifiRemote port.
	 * @param type
	 *            The WifiRemote type.
	 * @param version
	 *            The WifiRemote version
	 */
	public void onWifiRemoteDiscovered(String id, String name, String host,
			String port, RemoteType type, String version);

}
