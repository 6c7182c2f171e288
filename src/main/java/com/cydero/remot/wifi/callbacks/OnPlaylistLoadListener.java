package com.cydero.remot.wifi.callbacks;

import com.cydero.remot.wifi.WifiFolder;

/**
 * Receives the result of loading one playlist: either the folder or an error code.
 */
public interface OnPlaylistLoadListener {

	/**
	 * Called when the playlist is loaded.
	 * 
	 * @param playlist
	 *            The loaded playlist.
	 */
	public void onPlaylistLoaded(WifiFolder playlist);

	/**
	 * Called when the playlist failed to load.
	 * 
	 * @param code
	 *            The error code.
	 */
	public void onPlaylistLoadFailed(int code);

}
