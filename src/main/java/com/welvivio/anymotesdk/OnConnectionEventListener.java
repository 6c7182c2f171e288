package com.welvivio.anymotesdk;

/**
 * Listener for connection events of an AnyMote device
 */
public interface OnConnectionEventListener {

	/**
	 * Passed to onConnectionFailed to tell which cause ended the attempt.
	 */
	public enum Reason { NOT_AUTHORIZED, UNREACHABLE, BLUETOOTH_ERROR };
	public void onConnected();
	public void onDisconnected();
	public void onConnectionFailed(Reason reason);
}
