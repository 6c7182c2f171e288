/*
 * Toggles random playback on the media server by sending the pl_random command through a new
 * status request; the action takes no arguments.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class ShuffleAction
        extends RemoteAction<Void, Void, Void, Void>
{
    public ShuffleAction()
    {
        super(null, null, new Void[0]);
    }

    @Override
    public void execute(Void... args)
            throws Exception
    {
        MediaServer mediaServer = ((VlcWiFiRemote)this.wifiRemote).getMediaServer();
        mediaServer.status().command.playback.random();
    }
}
