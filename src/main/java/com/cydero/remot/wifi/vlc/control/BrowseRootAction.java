/*
 * Loads the top-level folders of the VLC media server for the playlists listener. execute browses
 * the empty root id first and, if that gives no directory data, browses "/" instead. It then keeps
 * only directory entries as WifiFolders in the base class's result list, which onSuccess passes to
 * the callback. Any failure is reported as -1.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.model.Directory;
import com.cydero.remot.wifi.vlc.model.File;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BrowseRootAction extends RemoteAction<Void, OnPlaylistsLoadedListener, Void, List<WifiFolder>> {

    public static final String ROOT_OBJECT_UNIX = "/";
    public static final String ROOT_OBJECT_WIN = "";

    public BrowseRootAction(OnPlaylistsLoadedListener callback) {
        super(callback, null);
        setBlocking(false);
    }

    @Override
    public void onFail(OnPlaylistsLoadedListener callback, Throwable error) {
        callback.onPlaylistsLoadFailed(-1);
    }

    @Override
    public void execute(Void... params) throws Exception {
        // Rebuilt on every run, so a repeated execute does not append to an earlier list.
        result = new ArrayList<WifiFolder>();
        MediaServer mediaServer = ((VlcWiFiRemote) wifiRemote).getMediaServer();
        Directory contents = mediaServer.browse(ROOT_OBJECT_WIN).load().data;
        // A null data field from the empty-id browse falls back to "/"; if that is null too,
        // contents.iterator() throws a NullPointerException out of execute.
        if (contents == null) {
            contents = mediaServer.browse(ROOT_OBJECT_UNIX).load().data;
        }
        Iterator<File> it = contents.iterator();
        while (it.hasNext()){
            File f = it.next();
            // Only directories are kept; plain files at the root level are skipped.
            if(f.isDirectory()){
                WifiFolder folder = new WifiFolder();
                folder.setId(f.getPath());
                folder.setTitle(f.getName());
                result.add(folder);
            }
        }
    }

    @Override
    public void onSuccess(OnPlaylistsLoadedListener callback, List<WifiFolder> playlists) {
        callback.onPlaylistsLoaded(playlists);
    }
}
