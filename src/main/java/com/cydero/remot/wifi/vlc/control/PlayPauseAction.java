/*
 * Plays a given track, or pauses VLC when none is given. A VlcTrackInfo marked as a playlist item
 * is played by its track number and any other VlcTrackInfo from its meta info as a new input.
 * Other TrackInfo types are played by number unless the number is -1, which falls back to meta
 * info. A null or empty argument list, or a null first track, takes the pause branch.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.model.VlcTrackInfo;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class PlayPauseAction extends RemoteAction<TrackInfo, Void, Void, Void> {

    public PlayPauseAction(TrackInfo track) {
        super(null, null, track);
    }

    @Override
    public void execute(TrackInfo... info) throws Exception {
        MediaServer mediaServer = ((VlcWiFiRemote) wifiRemote).getMediaServer();
        if (info != null && info.length > 0 && info[0] != null) {
            TrackInfo track = info[0];
            if (track != null) {
                // For VlcTrackInfo the playlist-item flag decides, and the -1 track number check
                // used for other types is not applied.
                if (track instanceof VlcTrackInfo) {
                    if(((VlcTrackInfo)track).isPlaylistItem()){
                        mediaServer.status().command.playback.play(track.getTrackNumber());
                    } else {
                        mediaServer.status().command.input.play(track.getMetaInfo());
                    }
                } else if (track.getTrackNumber() != -1){
                    mediaServer.status().command.playback.play(track.getTrackNumber());
                } else {
                    mediaServer.status().command.input.play(track.getMetaInfo());
                }
            }
        } else {
            mediaServer.status().command.playback.pause();
        }
    }
}
