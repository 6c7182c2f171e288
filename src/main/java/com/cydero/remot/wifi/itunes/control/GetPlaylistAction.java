/*
 * Loads the tracks of the playlist that the remote's status reports as current. execute reads that
 * playlist id, asks the library for its contents and keeps each response with a "minm" key. The
 * parser's completion callback publishes success, and onSuccess wraps the id and the tracks into a
 * folder for the listener.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Response;
import com.cydero.remot.wifi.itunes.network.http.daap.ResponseParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Action responsible for retrieving the current playlist of an
 * {@link com.cydero.remot.wifi.itunes.ITunesWiFiRemote ITunesWiFiRemote}
 */
public class GetPlaylistAction extends
        ITunesRemoteAction<Void, OnPlaylistLoadListener, Void, Void> {

    private List<Response> tracks;
    /**
     * Captured at the start of execute, so onSuccess builds the folder with that same id even if
     * the status changes in the meantime.
     */
    private String playlistId;

    /**
     * Constructor
     *
     * @param listener
     *            Listener that should be called on success/fail
     */
    public GetPlaylistAction(OnPlaylistLoadListener listener) {
        super(listener, null, new Void[0]);
        setBlocking(false);
        tracks = new ArrayList<Response>();
    }

    @Override
    public void onFail(OnPlaylistLoadListener listener, Throwable t) {
        // Every failure is reported as -1.
        listener.onPlaylistLoadFailed(-1);
    }

    @Override
    public void onSuccess(OnPlaylistLoadListener listener, Void nil) {
        // The folder carries the id the tracks were read for in execute.
        listener.onPlaylistLoaded(((ITunesWiFiRemote) wifiRemote).toWiFiFolder(playlistId, tracks));
    }

    @Override
    public void execute(Void... params) throws Exception {
        playlistId = ((ITunesWiFiRemote) wifiRemote).getiTunesStatus().playlistId;
        iTunesService.getLibrary().readPlaylist(playlistId, new ResponseParser.TagListener() {

            @Override
            public void foundTag(String name, Response data) {
                if (data.containsKey("minm")) {
                    tracks.add(data);
                }
            }

            @Override
            public void searchDone() {
                publishSuccess();

            }
        });
    }
}
