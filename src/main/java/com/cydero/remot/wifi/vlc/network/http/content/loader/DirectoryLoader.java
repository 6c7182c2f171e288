/*
 * Supplies a remote directory listing to ModelLoader by running the BrowseVlcRequest given at
 * construction. Unlike the image loaders, it catches no checked exception here.
 */
package com.cydero.remot.wifi.vlc.network.http.content.loader;

import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.vlc.model.Directory;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.BrowseVlcRequest;

public class DirectoryLoader extends ModelLoader<RemoteObject<Directory>, OnPlaylistLoadListener>{

	private final BrowseVlcRequest mRequest;

	public DirectoryLoader(BrowseVlcRequest request,
			OnPlaylistLoadListener onPlaylistLoadListener) {
		super(onPlaylistLoadListener);
		mRequest = request;
	}

	@Override
	public RemoteObject<Directory> loadInBackground() {
		// ModelLoader caches this result, so the request runs only until it first returns a
		// non-null Directory.
		return mRequest.load();
	}

	@Override
	public void deliverResult(RemoteObject<Directory> directoryRemoteObject, OnPlaylistLoadListener onPlaylistLoadListener) {
	}
}
