/*
 * Loads the top level of the MPD music database for the controlled device and returns it as a
 * one-element list of folders. execute refreshes the root directory, turns its subdirectories and
 * playlist files into child folders and its songs into tracks, and wraps them in a single root
 * WifiFolder. Unlike BrowseAction, it adds no ".." entry. Any failure reports -1 to the listener.
 */
package com.cydero.remot.wifi.mpd.control;

import android.util.Log;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.a0z.mpd.MPD;
import org.a0z.mpd.exception.MPDException;
import org.a0z.mpd.item.Directory;
import org.a0z.mpd.item.Music;
import org.a0z.mpd.item.PlaylistFile;

public class GetFilesAction extends RemoteAction<Void, OnPlaylistsLoadedListener, Void, List<WifiFolder>> {
	
	public GetFilesAction(OnPlaylistsLoadedListener callback) {
		super(callback, null, new Void[0]);
        setBlocking(false);
	}

	@Override
	public void onFail(OnPlaylistsLoadedListener callback, Throwable failureException) {
		callback.onPlaylistsLoadFailed(-1);
	}
	
	
	@Override
	public void execute(Void... params) throws InterruptedException, IOException, MPDException {
		
		// When execute completes, this list holds exactly one entry, the root folder.
		result = new ArrayList<WifiFolder>();
        MPD device = ((MPDWiFiRemote) wifiRemote).getCurrentControlledDevice();
        ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
        ArrayList<WifiFolder> folders = new ArrayList<WifiFolder>();
        Directory currentDir = Directory.getRoot();

            // Refreshing before reading lets the loops below see the root's entries as the server
            // reports them.
            device.refreshDirectory(currentDir);

            for (Directory dirEntry : currentDir.getDirectories()) {
                WifiFolder listItem = new WifiFolder();
                listItem.setId(dirEntry.getFullPath());
                listItem.setTitle(dirEntry.getName());
                folders.add(listItem);
            }
            for (Music file : currentDir.getFiles()) {
                TrackInfo track = new TrackInfo();
                // Ids are song ids as text, and track numbers are the songs' positions as Music
                // reports them.
                track.setId("" + file.getSongId());
                track.setTrackNumber(file.getPos());
                track.setArtist(file.getAlbumArtistOrArtist());
                track.setAlbum(file.getAlbum());
                track.setTrack(file.getTitle());
                tracks.add(track);
            }

            // Playlist files are listed among the folders after the subdirectories, with their
            // full path as id.
            for (PlaylistFile playlist : currentDir.getPlaylistFiles()) {
                WifiFolder listItem = new WifiFolder();
                listItem.setId(playlist.getFullPath());
                listItem.setTitle(playlist.getName());
                folders.add(listItem);
            }

        Log.e("CURRENT DIR",currentDir+" ");
        WifiFolder root = new WifiFolder();
        root.setId(currentDir.getFullPath());
        // A null root name falls back to the title "Files".
        root.setTitle(currentDir.getName()!=null?currentDir.getName():"Files");//todo resource
        root.setChildFolders(folders);
        root.setTracks(tracks);
        result.add(root);
	}
	
	@Override
	public void onSuccess(OnPlaylistsLoadedListener callback, List<WifiFolder> result) {
		callback.onPlaylistsLoaded(result);
	}

}
