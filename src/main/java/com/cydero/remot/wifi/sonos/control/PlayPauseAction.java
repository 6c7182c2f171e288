/*
 * With no track, toggles the player between play and pause. With a track, either jumps to the
 * matching entry in the current queue or plays the track's path with its metadata.
 */
package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.sonos.stream.StreamInfo;

import java.util.Iterator;
import java.util.List;

/**
 * An action to toggle play/pause on the user's
 * {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}, or to play a given track
 */
public class PlayPauseAction extends SonosRemoteAction<TrackInfo, Void, Void, Void> {

	public PlayPauseAction(TrackInfo info) {
		super(null, null, info);
	}
	
	@Override
	public void execute(TrackInfo... info) {
		
		// A null array, an empty array and a null first element all count as no track.
		if(info == null || info.length == 0 || info[0] == null) {
			player.toggleState();
		} else {
			TrackInfo trackInfo = info[0];
			
			// Tracks without metadata are looked up in the queue by id; if none matches, nothing
			// happens.
			if(trackInfo.getMetaInfo() == null) {
				List<StreamInfo> streamInfoList = player.getQueue();
				Iterator<StreamInfo> iterator = streamInfoList.iterator();
				
				while(iterator.hasNext()) {
					StreamInfo streamInfo = iterator.next();
					// The loop stops at the first match, so duplicate ids select the earliest
					// queue entry.
					if(streamInfo.getId().equals(trackInfo.getId())) {
						player.changeTo(streamInfo);
						break;
					}
				}
			} else {
				player.play(trackInfo.getTrackPath(), trackInfo.getMetaInfo());
			}
		}
	}

}
