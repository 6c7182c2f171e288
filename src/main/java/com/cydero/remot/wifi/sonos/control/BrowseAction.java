/*
 * Loads one level of the music library. Given a folder, it browses that folder's id through
 * PlaylistProvider and sorts the children into tracks and sub-folders, giving each one an image
 * URI from the player. The filled WifiFolder goes to onPlaylistLoaded on success, and any failure
 * reports -1 to onPlaylistLoadFailed.
 */
package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.stream.PlaylistProvider;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An action to browse the music library from the root down.. use BrowseRootAction to start, not this
 * 
 */
public class BrowseAction extends SonosRemoteAction<WifiFolder, OnPlaylistLoadListener, Void, WifiFolder> {

	public BrowseAction(OnPlaylistLoadListener callback, WifiFolder... params) {
		super(callback, null, params);
		setBlocking(false);
	}

	@Override
	public void onFail(OnPlaylistLoadListener callback, Throwable e) {
		callback.onPlaylistLoadFailed(-1);
	}

	@Override
	public void execute(WifiFolder... params) throws InterruptedException {

		// result is created before the parameter check, so a missing or null folder still yields
		// an empty WifiFolder rather than null.
		result = new WifiFolder();

		if (params != null && params.length > 0 && params[0] != null) {

			Iterator<StreamInfo> infoIterator = PlaylistProvider.getInstance().browse(params[0].getId());

			ArrayList<TrackInfo> trackInfos = new ArrayList<TrackInfo>();
			ArrayList<WifiFolder> wifiFolders = new ArrayList<WifiFolder>();

			while (infoIterator.hasNext()) {
				StreamInfo item = infoIterator.next();
				// Tracks are converted by the Sonos remote, which requires wifiRemote to be a
				// SonosWifiRemote. Items that are neither track nor container are dropped.
				if (item.isTrack()) {
					TrackInfo trackInfo = ((SonosWifiRemote) wifiRemote).toTrackInfo(item);
					trackInfo.setImageSource(player.getUri(item));
					trackInfos.add(trackInfo);
				} else if (item.isContainer()) {

					WifiFolder folder = new WifiFolder();
					folder.setId(item.getId());
					folder.setTitle(item.getTitle());
					folder.setImageSource(player.getUri(item));
					wifiFolders.add(folder);
				}
			}

			// The returned folder keeps the browsed folder's id and title. Its tracks and
			// sub-folders keep the order in which browse returned them.
			result.setId(params[0].getId());
			result.setTitle(params[0].getTitle());
			result.setChildFolders(wifiFolders);
			result.setTracks(trackInfos);
		}
	}

	@Override
	public void onSuccess(OnPlaylistLoadListener playlistLoadListener, WifiFolder wifiFolder) {
		playlistLoadListener.onPlaylistLoaded(wifiFolder);
	}

}
