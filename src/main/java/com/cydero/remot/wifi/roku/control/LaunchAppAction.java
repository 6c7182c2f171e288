/*
 * Launches an app on the currently controlled Roku device using the id of the first TrackInfo
 * passed in, such as one built by GetPlaylistAction.
 */
package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;

public class LaunchAppAction extends RemoteAction<TrackInfo, Void, Void, Void> {

    public LaunchAppAction(TrackInfo... apps) {
        super(null, null, apps);
    }

    @Override
    public void execute(TrackInfo... params) throws Exception {
        // Further TrackInfos are ignored, and a null or empty array does nothing.
        if (params == null || params.length <= 0) return;

        TrackInfo app = params[0];

        RokuDevice connectedDevice =  ((RokuWifiRemote) wifiRemote).getCurrentControlledDevice();

        boolean result = connectedDevice.launchApp(app.getId());

        // If the device refuses, the failure carries the TrackInfo's track field as its message.
        if(!result) publishFailure(new UnsupportedOperationException(app.getTrack()));
    }

}
