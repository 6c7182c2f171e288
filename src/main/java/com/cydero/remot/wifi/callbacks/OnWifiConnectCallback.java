package com.cydero.remot.wifi.callbacks;

public interface OnWifiConnectCallback {

	/**
	 * Codes for onConnectFailed. Their numbers overlap OnWifiDiscoveryListener's codes, so compare
	 * only against this interface's constants.
	 */
	public static final int ERR_EXCEPTION = 0;
	
	public static final int ERR_UNREACHABLE = 1;
	
	public static final int ERR_WIFI_NOT_CONNECTED = 2;
	
	public static final int ERR_INCORRECT_TARGET = 3;
	
	public static final int ERR_INCORRECT_CREDENTIALS = 4;

	/**
	 * Called when connecting to a remote device succeeded.
	 */
	public void onDeviceConnected();

	/**
	 * Called when device connection failed.
	 * 
	 * @param code
	 *            The error code
	 */
	public void onConnectFailed(int code);

}
