/*
 * Reads the controlled MPD device's current playlist and returns it as one WifiFolder of tracks to
 * a playlist-load listener, reporting -1 on any failure. Each track keeps its song id, filename
 * and queue position, so PlayTrackAction can later jump to it by position.
 */
package com.cydero.remot.wifi.mpd.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a0z.mpd.MPD;
import org.a0z.mpd.exception.MPDException;
import org.a0z.mpd.item.Music;

public class GetPlaylistAction extends RemoteAction<Void, OnPlaylistLoadListener, Void, WifiFolder> {
	
	public GetPlaylistAction(OnPlaylistLoadListener callback) {
		super(callback, null, new Void[0]);
        setBlocking(false);
	}

	@Override
	public void onFail(OnPlaylistLoadListener callback, Throwable failureException) {
		callback.onPlaylistLoadFailed(-1);
	}
	
	
	@Override
	public void execute(Void... params) throws InterruptedException, IOException, MPDException {
		
		result = new WifiFolder();
		MPD device = ((MPDWiFiRemote)wifiRemote).getCurrentControlledDevice();
        ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();

        List<Music> files = device.getPlaylist().getMusicList();
        for (Music file : files) {
            TrackInfo track = new TrackInfo();
            track.setId(""+file.getSongId());
            track.setTrackPath(file.getFilename());

            // The queue position becomes the track number, which PlayTrackAction passes to
            // skipToPosition.
            track.setTrackNumber(file.getPos());
            track.setArtist(		file.getAlbumArtistOrArtist());
            track.setAlbum(file.getAlbum());
            track.setTrack(file.getTitle());
            tracks.add(track);
        }


        // The id and title are fixed strings, and no child folders are set, so only the tracks
        // carry content.
        result.setId("SmartRemote - Anymote playlist");
        result.setTitle("SmartRemote - Anymote playlist");

        result.setTracks(tracks);
	}
	
	@Override
	public void onSuccess(OnPlaylistLoadListener callback, WifiFolder result) {
		callback.onPlaylistLoaded(result);
	}

}
