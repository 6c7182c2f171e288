/*
 * Lists all playlists of the connected library. execute starts a fresh result list and a fresh
 * response list, asks the library to read all playlists and keeps each response carrying "minm";
 * the parser's completion callback publishes success. onSuccess converts each kept response into a
 * folder, appends it to the list it is given and hands that list to the listener.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Action that is responsible for retrieving a list of {@link com.cydero.remot.wifi.WifiFolder WifiFolder}s from an {@link com.cydero.remot.wifi.itunes.ITunesWiFiRemote ITunesWiFiRemote}
 * 
 */
public class BrowseRootAction extends ITunesRemoteAction<Void, OnPlaylistsLoadedListener, Void, List<WifiFolder>> {

	private List<Response> playlists;

	/**
	 * Constructor
	 * 
	 * @param playlistsListener listener that should be called on success/fail
	 */
	public BrowseRootAction(OnPlaylistsLoadedListener playlistsListener) {
		super(playlistsListener, null, new Void[0]);
		playlists = new ArrayList<Response>();
		setBlocking(false);
	}
	
	@Override
	public void onFail(OnPlaylistsLoadedListener playlistsListener, Throwable t) {
		// Every failure is reported as -1, whatever the throwable.
		playlistsListener.onPlaylistsLoadFailed(-1);
	}
	
	@Override
	public void execute(Void... params) throws Exception {				
		result = new ArrayList<WifiFolder>();
		// Replaced on each run so responses from an earlier run are not converted again in
		// onSuccess.
		playlists = new ArrayList<Response>();
		iTunesService.getLibrary().readAllPlaylists(new ResponseParser.TagListener() {
			@Override
			public void foundTag(String name, Response data) {
				if (data.containsKey("minm")) {
					playlists.add(data);
				}
			}

			@Override
			public void searchDone() {
				publishSuccess();
			}
		});
	}
	
	@Override
	public void onSuccess(OnPlaylistsLoadedListener playlistsListener, List<WifiFolder> nil) {
		for (Response playlist : playlists) {
			WifiFolder root = ((ITunesWiFiRemote)wifiRemote).toWiFiFolder(playlist);
			nil.add(root);
		}
		playlistsListener.onPlaylistsLoaded(nil);
	}
	
}
