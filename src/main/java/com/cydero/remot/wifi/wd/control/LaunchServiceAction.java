/*
 * Starts an app on the controlled WD TV by passing the id of the first TrackInfo argument to
 * launchApp, the id that GetPlaylistAction filled from a service. Without arguments nothing is
 * sent.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

public class LaunchServiceAction extends RemoteAction<TrackInfo, Void, Void, Void> {
    public LaunchServiceAction(TrackInfo... params) {
        super(null, null, params);
    }

    @Override
    public void execute(TrackInfo... params) throws Exception {
        if (params != null && params.length > 0) {
            TrackInfo app = params[0];
            WdTvDevice device = ((WdTvWifiRemote) wifiRemote).getCurrentControlledDevice();
            device.launchApp(app.getId());
        }
    }
}
