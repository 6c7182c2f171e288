/*
 * Moves the player to the next aspect ratio in a fixed cycle: it first reads the current status to
 * learn the active ratio, then sends a command that picks the ratio after it, so each call makes
 * two requests.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.model.Status;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

import java.io.IOException;

public class ToggleAspectAction
        extends RemoteAction<Void, Void, Void, Void>
{
    public ToggleAspectAction()
    {
        super(null, null, new Void[0]);
    }

    @Override
    public void execute(Void... args)
            throws Exception
    {
        try
        {
            MediaServer mediaServer = ((VlcWiFiRemote)this.wifiRemote).getMediaServer();
            Status status = mediaServer.status().read();
            mediaServer.status().command.toggleAspect(status.getAspectRatio());
        }
        catch (IOException e)
        {
            // The read failure is rethrown unchanged, so callers see the same IOException they
            // would see without the catch.
            throw e;
        }
    }
}
