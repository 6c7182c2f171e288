/*
 * Either starts a given track in the current playlist or toggles playback. With a non-null track,
 * it plays that track id within the playlist id held in the remote's status. Without one, it
 * resumes when the status reports play state 5 or 6, and otherwise sends a play/pause toggle.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;

public class PlayPauseAction extends ITunesRemoteAction<TrackInfo, Void, Void, Void> {

    public PlayPauseAction(TrackInfo param)
    {
        super(null, null, new TrackInfo[] {param});
    }

    @Override
    public void execute(TrackInfo... info) throws Exception {
        // A null or empty array, or a null first element, falls through to the toggle branch.
        if(info != null && info.length > 0 && info[0] != null) {
            TrackInfo trackInfo = info[0];
            if(trackInfo != null) {
                iTunesService.getLibrary().getSession().controlPlayTrackId(((AppleTvWiFiRemote)wifiRemote).getiTunesStatus().playlistId, trackInfo.getId());
            }
        }  else {
            // Play states 5 and 6 take resumePlay; every other state sends the play/pause toggle.
            if(((AppleTvWiFiRemote)wifiRemote).getiTunesStatus().getPlayStatus() == 5 || ((AppleTvWiFiRemote)wifiRemote).getiTunesStatus().getPlayStatus() == 6) {
                    iTunesService.getLibrary().getSession().resumePlay();
            } else {
            iTunesService.getLibrary().getSession().controlPlayPause();
            }
        }
    }


    static boolean first = true;
}
