/*
 * Changes volume on the media server either to an absolute percentage given as the first argument
 * or by one fixed step up or down, chosen by the direction passed at construction.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class VolumeAction
        extends RemoteAction<Integer, Void, Void, Void>
{
    /**
     * The value that 100 percent maps to in execute, so percentages land on a 0 to 512 scale.
     */
    public static final int MAX_VOLUME = 512;
    private VolumeDirection direction;

    public VolumeAction(VolumeDirection direction)
    {
        super(null, null, new Integer[0]);
        this.direction = direction;
    }

    public VolumeAction(Integer... args)
    {
        super(null, null, args);
    }

    @Override
    public void execute(Integer... args)
            throws Exception
    {
        MediaServer mediaServer = ((VlcWiFiRemote)this.wifiRemote).getMediaServer();
        if ((args != null) && (args.length > 0))
        {
            int volume = args[0];
            // Integer math scales the percent: 50 becomes 50 * 512 / 100 = 256, and 33 becomes
            // 16896 / 100 = 168 after truncation.
            mediaServer.status().command.volume(volume * MAX_VOLUME / 100);
        }
        else if (this.direction == VolumeDirection.DOWN) {
            mediaServer.status().command.volumeDown();
        } else {
            mediaServer.status().command.volumeUp();
        }
    }

    public enum VolumeDirection
    {
        UP,  DOWN;
    }
}
