/*
 * Loads the tracks of the playlist that the remote's status currently reports. execute reads that
 * playlist and keeps each response with a "minm" key, then publishes success when parsing ends.
 * onSuccess wraps the kept tracks in a folder for the listener.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.ResponseParser;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;

import java.util.ArrayList;
import java.util.List;

public class GetPlaylistAction extends ITunesRemoteAction<Void, OnPlaylistLoadListener, Void, Void> {

    /**
     * Filled by the tag listener; it is created once per instance, so tracks from repeated runs
     * pile up in it.
     */
    private List<Response> tracks = new ArrayList<Response>();

    private String loadedPlaylistId;

    public GetPlaylistAction(OnPlaylistLoadListener responseCallback) {
        super(responseCallback, null, new Void[]{});
        setBlocking(false);
    }

    @Override
    public void onFail(OnPlaylistLoadListener callback, Throwable e) {
        // The failure code is always -1.
        callback.onPlaylistLoadFailed(-1);
    }

    @Override
    public void onSuccess(OnPlaylistLoadListener responseCallback, Void aVoid) {
        // The folder carries the id the tracks were read for in execute.
        responseCallback.onPlaylistLoaded(((AppleTvWiFiRemote) wifiRemote).toWiFiFolder(loadedPlaylistId, tracks));
    }

    @Override
    public void execute(Void... unused) throws Exception {
        // The id is read from status once and kept, so the read and the resulting folder use the
        // same playlist even if the status changes in between.
        loadedPlaylistId = ((AppleTvWiFiRemote) wifiRemote).getiTunesStatus().playlistId;
        iTunesService.getLibrary().readPlaylist(loadedPlaylistId, new ResponseParser.TagListener() {
            @Override
            public void foundTag(String tag, Response resp) {
                if (resp.containsKey("minm")) {
                    tracks.add(resp);
                }
            }

            @Override
            public void searchDone() {
                publishSuccess();
            }
        });
    }

}
