/*
 * Sends one key name to VLC through the media server's key command. Only the first argument is
 * used, and a null or empty argument list, or a null first key, sends nothing.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class KeyAction extends RemoteAction<String, Void, Void, Void> {

    public KeyAction(String... key) {
        super(null, null, key);
    }

    @Override
    public void execute(String... key) throws Exception {
        if (key != null && key.length > 0 && key[0] != null) {
            String k = key[0];
            MediaServer mediaServer = ((VlcWiFiRemote) wifiRemote).getMediaServer();
            mediaServer.status().command.key(k);
        }
    }
}
