/*
 * Loads the app list of the currently controlled Roku device and turns each app into a TrackInfo
 * inside a WifiFolder, which onSuccess hands to the playlist listener. A failed load is published
 * as an UnsupportedOperationException, which onFail turns into error code -1.
 */
package com.cydero.remot.wifi.roku.control;

import android.util.Log;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;

import java.util.ArrayList;

public class GetPlaylistAction extends RemoteAction<Void, OnPlaylistLoadListener, Void, Void> {

    /**
     * Filled by execute and read by onSuccess; it stays empty if loading fails.
     */
    private WifiFolder appList = new WifiFolder();

    public GetPlaylistAction(OnPlaylistLoadListener callback) {
        super(callback, null);
    }

    @Override
    public void execute(Void... params) throws Exception {
        RokuDevice connectedDevice =  ((RokuWifiRemote) this.wifiRemote).getCurrentControlledDevice();

        boolean result = connectedDevice.loadAppList();

        if(!result)  {
            this.publishFailure(new UnsupportedOperationException("/query/apps"));
        } else {
            ArrayList<TrackInfo> appChannels = new ArrayList<>();
            for (RokuDevice.RokuApp item : connectedDevice.getAppList()) {
                TrackInfo appTrack = new TrackInfo();
                appTrack.setId(item.appId);
                // The app name goes in the artist field and the version in the track field. Tabs,
                // carriage returns and line breaks are stripped from the name, so "My\nApp"
                // becomes "MyApp".
                appTrack.setArtist(item.appName.toString().replaceAll("[\\t\\n\\r]+",""));
                appTrack.setTrack(item.appVersion);
                // The icon URL is the device location followed by /query/icon/ and the app id.
                appTrack.setImageSource(connectedDevice.getLocation() + "/query/icon/" + item.appId);
                appChannels.add(appTrack);

                Log.d("APP ITEM", appTrack.toString());

            }

            this.appList.setTracks(appChannels);
            // An empty list of child folders is set, so the folder holds only the apps as tracks.
            this.appList.setChildFolders(new ArrayList<WifiFolder>());
        }

    }

    @Override
    public void onSuccess(OnPlaylistLoadListener callback, Void result) {
        callback.onPlaylistLoaded(this.appList);
    }

    @Override
    public void onFail(OnPlaylistLoadListener callback, Throwable reason) {
        // Failures of any other type leave the listener uncalled.
        if(reason instanceof UnsupportedOperationException) {
            callback.onPlaylistLoadFailed(-1);
        }
    }
}
