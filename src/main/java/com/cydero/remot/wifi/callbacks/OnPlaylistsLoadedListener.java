package com.cydero.remot.wifi.callbacks;

import com.cydero.remot.wifi.WifiFolder;

import java.util.List;

/**
 * Receives the result of loading all playlists at once. On failure it gets an error code instead
 * of the list.
 */
public interface OnPlaylistsLoadedListener {

	/**
	 * Called when the playlists are loaded.
	 * 
	 * @param playlists
	 *            A list containing all playlists as wifi items.
	 */
	public void onPlaylistsLoaded(List<WifiFolder> playlists);

	/**
	 * Called when loading the playlists failed.
	 * 
	 * @param code
	 *            The error code.
	 */
	public void onPlaylistsLoadFailed(int code);

}
