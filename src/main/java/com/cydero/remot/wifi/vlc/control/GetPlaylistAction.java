/*
 * Loads VLC's current playlist and hands it to the playlist listener, converted to a WifiFolder.
 * The constructor seeds the result with a Playlist(0, "Undefined") placeholder, which execute
 * replaces with the server's data. onSuccess converts whatever result holds, and every failure is
 * reported as -1.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.model.Playlist;

public class GetPlaylistAction extends RemoteAction<Void, OnPlaylistLoadListener, Void, Playlist> {

    public GetPlaylistAction(OnPlaylistLoadListener callback) {
        super(callback, new Playlist(0, "Undefined"), (Void)null);
        setBlocking(false);
    }

    @Override
    public void onFail(OnPlaylistLoadListener callback, Throwable error) {
        callback.onPlaylistLoadFailed(-1);
    }

    @Override
    public void execute(Void... params) throws Exception {
        this.result = ((VlcWiFiRemote) wifiRemote).getMediaServer().playlist("").load().data;
    }

    @Override
    public void onSuccess(OnPlaylistLoadListener callback, Playlist data) {
        callback.onPlaylistLoaded(((VlcWiFiRemote) wifiRemote).toWiFiFolder(data));
    }
}
