/*
 * Lists the top-level containers of the library by browsing the root object id. Each container
 * becomes a WifiFolder with its id, title and image URI from the player. The list goes to
 * onPlaylistsLoaded on success, and failure reports -1 to onPlaylistsLoadFailed.
 */
package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.sonos.stream.PlaylistProvider;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An action to browse the top-level containers of the Sonos library
 *
 */
public class BrowseRootAction extends SonosRemoteAction<Void, OnPlaylistsLoadedListener, Void, List<WifiFolder>> {

	/**
	 * Object id passed to browse to get the top level of the library.
	 */
	public static final String ROOT_OBJECT = "0";
	
	public BrowseRootAction(OnPlaylistsLoadedListener callback) {
		super(callback, null);
		setBlocking(false);
	}

	@Override
	public void onFail(OnPlaylistsLoadedListener callback, Throwable e) {
		callback.onPlaylistsLoadFailed(-1);
	}

	@Override
	public void execute(Void... noParams) throws InterruptedException {
		
		result = new ArrayList<WifiFolder>();
		
		Iterator<StreamInfo> infoIterator = PlaylistProvider.getInstance().browse(ROOT_OBJECT);
		
		while(infoIterator.hasNext()) {
			StreamInfo item = infoIterator.next();
			// Only containers are kept, so tracks sitting at the root never appear. An empty root
			// gives an empty list rather than null.
			if(item.isContainer()) {
				
				WifiFolder folder = new WifiFolder();
				folder.setId(item.getId());
				folder.setTitle(item.getTitle());
				folder.setImageSource(player.getUri(item));
				
				result.add(folder);
			}
		}
	}

	@Override
	public void onSuccess(OnPlaylistsLoadedListener listener, List<WifiFolder> playlists) {
		listener.onPlaylistsLoaded(playlists);
	}
}
