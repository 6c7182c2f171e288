/*
 * Picks loop and repeat commands from VLC's current mode. With loop set it sends loop and then
 * repeat, with only repeat set it sends repeat, and with neither set it sends loop.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.model.Status;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class RepeatAction extends RemoteAction<Void, Void, Void, Void> {
    public RepeatAction() {
        super(null, null);
    }

    @Override
    public void execute(Void... status) throws Exception {
        MediaServer mediaServer = ((VlcWiFiRemote) wifiRemote).getMediaServer();
        // Status is read once before any command, so the branch is chosen from a single snapshot
        // rather than from state changed by the commands it sends.
        Status s = mediaServer.status().read();
        if (s.isLoop()) {
            mediaServer.status().command.playback.loop();
            mediaServer.status().command.playback.repeat();
        } else if (s.isRepeat()) {
            mediaServer.status().command.playback.repeat();
        } else if (!s.isLoop() && !s.isRepeat()) {
            mediaServer.status().command.playback.loop();
        }
    }
}
