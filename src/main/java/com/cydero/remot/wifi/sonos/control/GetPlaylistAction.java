/*
 * Reads the player's play queue in the background. On success, toWiFiFolder turns the StreamInfo
 * list into a WifiFolder, using the player for images, before it is passed to onPlaylistLoaded.
 * Failure reports -1 to onPlaylistLoadFailed.
 */
package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An action to get a {@link java.util.List List} of {@link com.cydero.remot.wifi.sonos.stream.StreamInfo StreamInfo} objects in play queue
 */
public class GetPlaylistAction extends SonosRemoteAction<Void, OnPlaylistLoadListener, Void, List<StreamInfo>> {

	public GetPlaylistAction(OnPlaylistLoadListener listener) {
		// result starts as an empty list, which execute replaces with the queue.
		super(listener, new ArrayList<StreamInfo>());
		setBlocking(false);
	}
	
	@Override 
	public void onFail(OnPlaylistLoadListener callback, Throwable e) {
		callback.onPlaylistLoadFailed(-1);
	}

	@Override 
	public void onSuccess(OnPlaylistLoadListener callback, List<StreamInfo> streamInfoList) {
		callback.onPlaylistLoaded(((SonosWifiRemote)wifiRemote).toWiFiFolder(streamInfoList, player));
	}

	@Override
	public void execute(Void... noParams) {
		// This reads the queue of player, so the listener sees the queue as it stood when the
		// action ran.
		result = player.getQueue();
	}
	
}
