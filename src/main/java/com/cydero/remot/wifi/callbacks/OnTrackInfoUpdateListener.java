package com.cydero.remot.wifi.callbacks;

import com.cydero.remot.wifi.TrackInfo;

/**
 * Passed to WifiRemote.registerTrackInfoUpdates to hear about track changes.
 */
public interface OnTrackInfoUpdateListener {

	/**
	 * Called when the current track info changed.
	 * 
	 * @param newTrackInfo
	 *            The current track info.
	 * @see TrackInfo
	 */
	public void onTrackInfoUpdated(TrackInfo newTrackInfo);

}
