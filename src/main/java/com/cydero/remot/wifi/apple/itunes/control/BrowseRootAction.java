/*
 * Loads every playlist in the library. execute asks the library for all playlists and keeps each
 * response that carries a "minm" key, then publishes success once parsing is done. onSuccess
 * converts each kept response into a folder, appends it to the result list and hands the list to
 * the listener.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.ResponseParser;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;

import java.util.ArrayList;
import java.util.List;

public class BrowseRootAction extends ITunesRemoteAction<Void, OnPlaylistsLoadedListener, Void, List<WifiFolder>> {

	private List<Response> playlists = new ArrayList<Response>();
	
	public BrowseRootAction(OnPlaylistsLoadedListener onPlaylistLoadListener) {
		super(onPlaylistLoadListener,null, new Void[]{});
		setBlocking(false);
	}
	
	@Override
	public void onFail(OnPlaylistsLoadedListener callback, Throwable e) {
		// The failure code is always -1, whatever the exception.
		callback.onPlaylistsLoadFailed(-1);
	}

	@Override
	public void execute(Void... playlistId) throws Exception {
		// Both lists are replaced at the start of each run, so a repeated execute starts empty;
		// result is the list that onSuccess later receives and fills.
		result = new ArrayList<WifiFolder>();
		playlists = new ArrayList<Response>();

        iTunesService.getLibrary().readAllPlaylists(new ResponseParser.TagListener() {

            @Override
            public void foundTag(String tag, Response resp) {
                if (resp.containsKey("minm")) {
                    playlists.add(resp);
                }
            }

            @Override
            public void searchDone() {
                publishSuccess();
            }
        });
	}

	@Override
	public void onSuccess(OnPlaylistsLoadedListener callback, List<WifiFolder> list) {
        // Each kept response becomes one folder, appended in parse order to the list passed in.
        for (Response playlist : playlists) {
            WifiFolder track = ((AppleTvWiFiRemote) wifiRemote).toWiFiFolder(playlist);
            list.add(track);
        }

		callback.onPlaylistsLoaded(list);
	}
}
