package com.cydero.remot.wifi.callbacks;

import com.cydero.remot.wifi.WifiRemoteState;

/**
 * Passed to registerWifiStateUpdates; receives each new remote state.
 */
public interface OnWifiRemoteStateChangeListener {

	/**
	 * Called when the wifi remote state changed.
	 * 
	 * @param state
	 *            The wifi remote state.
	 * @see WifiRemoteState
	 */
	public void onStateChanged(WifiRemoteState state);

}
