/*
 * Same shape as DirectoryLoader: on a load, the BrowseVlcRequest from the constructor is run, and
 * ModelLoader caches the Directory it returns.
 */
package com.cydero.remot.wifi.vlc.network.http.content.loader;

import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.vlc.model.Directory;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.BrowseVlcRequest;

public class PlaylistLoader extends ModelLoader<RemoteObject<Directory>, OnPlaylistLoadListener>{

	private final BrowseVlcRequest mRequest;

	public PlaylistLoader(BrowseVlcRequest request,
			OnPlaylistLoadListener onPlaylistLoadListener) {
		super(onPlaylistLoadListener);
		mRequest = request;
	}

	@Override
	public RemoteObject<Directory> loadInBackground() {
		// A null result leaves the cache empty, so the request runs again on the next
		// startLoading.
		return mRequest.load();
	}

	@Override
	public void deliverResult(RemoteObject<Directory> directoryRemoteObject, OnPlaylistLoadListener onPlaylistLoadListener) {
	}
}
