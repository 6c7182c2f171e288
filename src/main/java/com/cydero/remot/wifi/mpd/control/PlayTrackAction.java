/*
 * Plays a chosen track on the controlled MPD device in one of two modes. In file-picking mode it
 * finds the song by filename and adds it; otherwise it jumps to the track's queue position.
 */
package com.cydero.remot.wifi.mpd.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.util.List;

import org.a0z.mpd.MPD;
import org.a0z.mpd.item.FilesystemTreeEntry;
import org.a0z.mpd.item.Music;

public class PlayTrackAction extends RemoteAction<TrackInfo, Void, Void, Void> {
	
	public PlayTrackAction(TrackInfo track) {
		super(null, null, new TrackInfo[]{track});
	}

	@Override
	public void execute(TrackInfo... params) throws Exception {
		MPD device = ((MPDWiFiRemote)wifiRemote).getCurrentControlledDevice(); 

		if (params != null && params.length > 0 && params[0]!= null) {
			TrackInfo track=params[0];
			if (track != null) {
				// The flag is one-shot and is cleared before the search, so it stays off even if
				// the search or the add throws.
				if (((MPDWiFiRemote)wifiRemote).isFilePicking()) {
					((MPDWiFiRemote)wifiRemote).setFilePicking(false);
					List<Music> songs = device.search("filename", track.getTrackPath());
					// An empty search result makes get(0) throw IndexOutOfBoundsException.
					FilesystemTreeEntry entry = songs.get(0);
					// The third argument to add is true unless the player status is in state 0.
					boolean isClear = device.getStatus().isState(0);
					device.add(entry, false, !isClear);
				} else {
					device.skipToPosition(track.getTrackNumber()); 
				}
				
			}
		}
	}

}
