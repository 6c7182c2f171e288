/*
 * Lists one level of the MPD music database for the folder the user picked and hands it to a
 * playlist-load listener. execute turns the requested folder id into a Directory and refreshes it
 * from the controlled device. It then builds a WifiFolder: child folders hold a ".." entry, then
 * subdirectories, then playlist files, and tracks hold the directory's songs. Parent navigation
 * rides on the id alone. A back entry's id is the current path plus "/..", and the next call
 * strips that back to the parent.
 */
package com.cydero.remot.wifi.mpd.control;

import android.util.Log;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.mpd.MPDWiFiRemote;

import java.io.IOException;
import java.util.ArrayList;

import org.a0z.mpd.MPD;
import org.a0z.mpd.exception.MPDException;
import org.a0z.mpd.item.Directory;
import org.a0z.mpd.item.Music;
import org.a0z.mpd.item.PlaylistFile;

public class BrowseAction extends RemoteAction<WifiFolder, OnPlaylistLoadListener, Void, WifiFolder> {

	public BrowseAction(OnPlaylistLoadListener listener, WifiFolder... params) {
		super(listener, null, params);
        setBlocking(false);
	}

	@Override
	public void onFail(OnPlaylistLoadListener listener, Throwable failureException) {
		// Every failure reports -1, whatever the exception.
		listener.onPlaylistLoadFailed(-1);
	}
	
	@Override
	public void execute(WifiFolder... params) throws InterruptedException, IOException, MPDException {

        // A fresh empty folder is the result before any check, so a missing or null parameter
        // yields an empty folder with no children set rather than null.
        result = new WifiFolder();

        if (params != null && params.length > 0 && params[0] != null) {
            MPD device = ((MPDWiFiRemote) wifiRemote).getCurrentControlledDevice();
            ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
            ArrayList<WifiFolder> folders = new ArrayList<WifiFolder>();

            Directory currentDir = null;
            // A null id or a plain ".." means the top of the tree; a plain ".." is the back
            // entry's id when the directory's full path is null.
            if (params[0]==null||params[0].getId()==null||params[0].getId().equals("..")) {//first dir
                currentDir = Directory.getRoot();
            } else if (params[0].getId().endsWith("/..")) {//parent dir
                // Example: "music/rock/.." is the back entry inside music/rock; cutting at "/.."
                // gives "music/rock", and cutting at the last "/" gives "music", the folder to
                // show.
                String parentDir = params[0].getId().substring(0, params[0].getId().lastIndexOf("/.."));

                // With no "/" past index 0, as in "music/..", the parent is the root, so the path
                // becomes empty and the root is used.
                if (parentDir.lastIndexOf("/") > 0) {
                    parentDir = parentDir.substring(0, parentDir.lastIndexOf("/"));
                } else {
                    parentDir = "";
                }

                if (parentDir.equals("")) {
                    currentDir = Directory.getRoot();
                } else {
                    currentDir = Directory.getRoot().makeChildDirectory(parentDir);
                }

                Log.e("************ PARENT DIR", parentDir + " actual: " + currentDir.getFullPath());
            } else {//subdir
                // Any other id is treated as a path below the root.
                currentDir = Directory.getRoot().makeChildDirectory(params[0].getId());
            }


            // The device fills the directory before its lists are read in the loops below.
            device.refreshDirectory(currentDir);

            final Directory directory = currentDir;
            // The back entry is added first even at the root, and its id feeds the parent branch
            // above on the next browse.
            WifiFolder dirBack = new WifiFolder() {{
                setId(directory.getFullPath() != null ? directory.getFullPath() + "/.." : "..");
                setTitle("..");
            }};
            folders.add(dirBack);

            for (Directory dirEntry : currentDir.getDirectories()) {
                WifiFolder listItem = new WifiFolder();
                listItem.setId(dirEntry.getFullPath());
                listItem.setTitle(dirEntry.getName());
                folders.add(listItem);
            }
            for (Music file : currentDir.getFiles()) {
                TrackInfo track = new TrackInfo();
                // The song id is stored as text; the filename kept as track path is what
                // PlayTrackAction searches by in file-picking mode.
                track.setId("" + file.getSongId());
                track.setTrackPath(file.getFilename());

                track.setTrackNumber(file.getPos());
                track.setArtist(file.getAlbumArtistOrArtist());
                track.setAlbum(file.getAlbum());
                track.setTrack(file.getTitle());
                tracks.add(track);
            }

            // Playlist files join the folder list, not the tracks, using their full path as id.
            for (PlaylistFile playlist : currentDir.getPlaylistFiles()) {

                WifiFolder listItem = new WifiFolder();
                listItem.setId(playlist.getFullPath());
                listItem.setTitle(playlist.getName());
                folders.add(listItem);
            }

            // The result keeps the requested id and title rather than the resolved directory's, so
            // the result of following a back entry keeps its "/.." id.
            result.setId(params[0].getId());
            result.setTitle(params[0].getTitle());

            result.setChildFolders(folders);
            result.setTracks(tracks);
        }
	}
	
	@Override
	public void onSuccess(OnPlaylistLoadListener listener, WifiFolder result) {
		listener.onPlaylistLoaded(result);
	}

}
