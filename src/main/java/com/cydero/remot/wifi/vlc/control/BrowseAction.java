/*
 * Lists one folder on the VLC media server and hands it to the playlist listener as a WifiFolder
 * holding subfolders and playable tracks. The folder passed to the constructor goes to the base
 * action, execute browses by that folder's id and fills the contents field, and onSuccess delivers
 * contents to the callback, so onSuccess depends on execute having run first. onFail reports the
 * error's hash code as the failure value.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.model.Directory;
import com.cydero.remot.wifi.vlc.model.File;
import com.cydero.remot.wifi.vlc.model.VlcTrackInfo;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

import java.util.ArrayList;
import java.util.Iterator;

public class BrowseAction extends RemoteAction<WifiFolder, OnPlaylistLoadListener, Void, Void> {

    /**
     * Filled in by execute and read by onSuccess; it stays an empty folder when execute gets no
     * usable folder argument.
     */
    private WifiFolder contents = new WifiFolder();

    public BrowseAction(OnPlaylistLoadListener callback, WifiFolder... folder) {
        super(callback, null, folder);
        setBlocking(false);
    }

    @Override
    public void onFail(OnPlaylistLoadListener callback, Throwable error) {
        callback.onPlaylistLoadFailed(error.hashCode());
    }

    @Override
    public void execute(WifiFolder... folder) throws Exception {
        // With a null array, an empty array or a null first element nothing is browsed, and the
        // listener still receives the empty contents field.
        if (folder != null && folder.length > 0 && folder[0] != null) {
            MediaServer mediaServer = ((VlcWiFiRemote) wifiRemote).getMediaServer();
            Directory directory = mediaServer.browse(folder[0].getId()).load().data;
            Iterator<File> it = directory.iterator();
            ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();
            ArrayList<WifiFolder> folders = new ArrayList<WifiFolder>();
            while (it.hasNext()){
                File f = it.next();
                // Directories become child folders whose id is their server path, entries that are
                // neither directories nor playable are dropped, and everything else becomes a
                // track through the remote's conversion.
                if (f.isDirectory() || !f.isPlayable()) {
                    if (f.isDirectory()) {
                        WifiFolder wfolder = new WifiFolder();
                        wfolder.setId(f.getPath());
                        wfolder.setTitle(f.getName());
                        folders.add(wfolder);
                    }
                } else {
                    VlcTrackInfo t = ((VlcWiFiRemote) wifiRemote).toTrackInfo(f);

                    tracks.add(t);
                }
            }

            // Id and title come from the requested folder, not from the server listing.
            contents.setId(folder[0].getId());
            contents.setTitle(folder[0].getTitle());
            contents.setChildFolders(folders);
            contents.setTracks(tracks);
        }
    }

    @Override
    public void onSuccess(OnPlaylistLoadListener callback, Void aVoid) {
        callback.onPlaylistLoaded(contents);
    }
}
