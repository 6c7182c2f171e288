/*
 * Loads the tracks of one chosen playlist. execute asks the library to read the playlist and keeps
 * each parsed response that carries a "minm" key. When parsing ends it publishes success, and
 * onSuccess turns the saved playlist id and the collected tracks into a folder for the listener.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.ResponseParser;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;

import java.util.ArrayList;
import java.util.List;

public class BrowseAction extends ITunesRemoteAction<WifiFolder, OnPlaylistLoadListener, Void, Void> {

	/**
	 * Filled by the tag listener and read by onSuccess; it is created once per instance, so a
	 * second run of the same instance appends to the earlier entries.
	 */
	private List<Response> tracks = new ArrayList<Response>();
	private String playlistId;
	
	public BrowseAction(OnPlaylistLoadListener responseCallback, WifiFolder... param) {
		super(responseCallback,null,param);
		setBlocking(false);
	}
	
	@Override
	public void onFail(OnPlaylistLoadListener callback, Throwable e) {
		// The exception's hash code, not a fixed value, is passed on as the failure code.
		callback.onPlaylistLoadFailed(e.hashCode());
	}

	@Override
	public void execute(WifiFolder... playlist) throws Exception {
		
		// With no folder, or a null first folder, nothing is read and nothing is published from
		// here.
		if(playlist != null && playlist.length > 0 && playlist[0] != null) {
			playlistId = playlist[0].getId();
            iTunesService.getLibrary().readPlaylist(playlistId, new ResponseParser.TagListener() {
                @Override
                public void foundTag(String tag, Response resp) {
                    if (resp.containsKey("minm")) {
                        tracks.add(resp);
                    }
                }

                @Override
                public void searchDone() {
                    // Success is published from the parser's completion callback, so onSuccess
                    // sees every track added by foundTag.
                    publishSuccess();
                }
            });
			
			
		}

	}
	
	@Override
	public void onSuccess(OnPlaylistLoadListener responseCallback, Void aVoid) {
		responseCallback.onPlaylistLoaded(((AppleTvWiFiRemote) wifiRemote).toWiFiFolder(playlistId, tracks));
	}
}
