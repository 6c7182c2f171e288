/*
 * Lists the apps offered by the controlled WD TV as a WifiFolder of TrackInfo entries. execute
 * loads the device's service list and fills appList, which onSuccess hands to onPlaylistLoaded. A
 * failed load is published as a failure, which onFail reports as code -1 whatever the error.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

import java.util.ArrayList;

public class GetPlaylistAction extends RemoteAction<Void, OnPlaylistLoadListener, Void, Void> {
    /**
     * Filled by execute and read by onSuccess, so it holds no tracks unless the service list
     * loaded.
     */
    private WifiFolder appList = new WifiFolder();

    public GetPlaylistAction(OnPlaylistLoadListener listener) {
        super(listener, null);
    }

    @Override
    public void execute(Void... params) throws Exception {
        WdTvDevice device = ((WdTvWifiRemote) wifiRemote).getCurrentControlledDevice();
        if (!device.loadSvcList()) {
            publishFailure(new UnsupportedOperationException("{services:-1}"));
        } else {
            ArrayList<TrackInfo> channels = new ArrayList<>();
            // Each service becomes one track: its id, name and description fill id, track and
            // album, and the 253x151 thumbnail URL becomes the image source. The id is what
            // LaunchServiceAction passes to launchApp.
            for (WdTvDevice.WdTvService svc : device.getSvcList()) {

                TrackInfo channel = new TrackInfo();
                channel.setId(svc.serviceId);
                channel.setTrack(svc.name);
                channel.setAlbum(svc.description);
                channel.setImageSource(svc.imageUrl.tn253x151s1);

                channels.add(channel);
                Debug.d("WDTV", "SVC ITEM: " + channel.toString());
            }
            appList.setTracks(channels);
        }
    }

    @Override
    public void onSuccess(OnPlaylistLoadListener listener, Void result) {
        listener.onPlaylistLoaded(appList);
    }


    @Override
    public void onFail(OnPlaylistLoadListener listener, Throwable error) {
        listener.onPlaylistLoadFailed(-1);
    }
}
