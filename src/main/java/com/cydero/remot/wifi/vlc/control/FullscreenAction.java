/*
 * Sends the fullscreen command to the VLC media server that ConnectAction set up. It has no
 * callback and no result.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class FullscreenAction extends RemoteAction<Void, Void, Void, Void> {
    public FullscreenAction() {
        super(null, null);
    }

    @Override
    public void execute(Void... status) throws Exception {
        MediaServer mediaServer = ((VlcWiFiRemote) wifiRemote).getMediaServer();
        mediaServer.status().command.fullscreen();
    }
}
