/*
 * Loads the tracks of one playlist. execute reads the playlist whose id comes from the first
 * folder argument, collects each parsed response that has a "minm" key, and publishes success when
 * the parser reports the search done. onSuccess then turns the stored playlist id and the
 * collected tracks into a folder for the listener, so execute must have run before onSuccess.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Action that is responsible for retrieving a {@link com.cydero.remot.wifi.WifiFolder WifiFolder} from an {@link com.cydero.remot.wifi.itunes.ITunesWiFiRemote ITunesWiFiRemote}
 * 
 */
public class BrowseAction extends ITunesRemoteAction<WifiFolder, OnPlaylistLoadListener, Void, Void> {

	/**
	 * Filled by the parser callback during execute and read in onSuccess; it is created once in
	 * the constructor and not cleared in this class.
	 */
	private List<Response> tracks;
	/**
	 * Kept from execute so onSuccess can label the folder with the id the tracks were read for.
	 */
	private String playlistId;

	/**
	 * Constructor
	 * 
	 * @param playlistListener listener that should be called on success/fail
	 * @param playlists the List of {@link com.cydero.remot.wifi.WifiFolder WifiFolder}s to load
	 */
	public BrowseAction(OnPlaylistLoadListener playlistListener, WifiFolder... playlists) {
		super(playlistListener, null, playlists);
		tracks = new ArrayList<Response>();
		setBlocking(false);
	}
	
	@Override
	public void onFail(OnPlaylistLoadListener playlistsListener, Throwable t) {
		playlistsListener.onPlaylistLoadFailed(t.hashCode());
	}
	
	@Override
	public void execute(WifiFolder... params) throws Exception {
		// Only the first folder is used; with no usable folder nothing is read, and this method
		// publishes no success.
		if (params != null && params.length > 0 && params[0] != null) {
			playlistId = params[0].getId();
			iTunesService.getLibrary().readPlaylist(playlistId, new ResponseParser.TagListener() {
				
				@Override
				public void foundTag(String name, Response data) {
					if (data.containsKey("minm")) {
						tracks.add(data);
					}
				}

				@Override
				public void searchDone() {
					publishSuccess();					
				}
				
			});
		}
	}
	
	@Override
	public void onSuccess(OnPlaylistLoadListener playlistsListener, Void nil) {
		playlistsListener.onPlaylistLoaded(((ITunesWiFiRemote)wifiRemote).toWiFiFolder(playlistId, tracks));
	}
	
}
