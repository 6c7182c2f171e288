/*
 * Plays a chosen track or toggles playback. Given a track, it plays that track's id, parsed as an
 * integer, within the playlist the status reports as current. Without a track, status values 5 or
 * 6 resume play and any other value sends play/pause.
 */
package com.cydero.remot.wifi.itunes.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.itunes.ITunesWiFiRemote;

/**
 * Action responsible for playing a given track or issuing a control->playpause
 * 
 */
public class PlayPauseAction extends ITunesRemoteAction<TrackInfo, Void, Void, Void> {
	static boolean first = true;
	public PlayPauseAction(TrackInfo track) {
		super(null, null, track);
	}

	@Override
	public void execute(TrackInfo... info) throws Exception {
		if(info != null && info.length > 0 && info[0] != null){
			TrackInfo track = info[0];
			if(track != null){
				// Integer.parseInt throws NumberFormatException when the track id is not numeric.
				iTunesService.getLibrary().getSession().controlPlayTrackId(((ITunesWiFiRemote)wifiRemote).getiTunesStatus().playlistId, Integer.parseInt(track.getId()));
			}
		} else {
			if(((ITunesWiFiRemote)wifiRemote).getiTunesStatus().getPlayStatus() == 5 || ((ITunesWiFiRemote)wifiRemote).getiTunesStatus().getPlayStatus() == 6){
				iTunesService.getLibrary().getSession().resumePlay();
				return;
			}
			
			iTunesService.getLibrary().getSession().controlPlayPause();
		}
	}
}
