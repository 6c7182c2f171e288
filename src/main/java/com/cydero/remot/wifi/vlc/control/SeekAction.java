/*
 * Seeks the media server's current playback to the integer in the first argument, sending it as
 * the seek value through a fresh status request.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;

public class SeekAction
        extends RemoteAction<Integer, Void, Void, Void>
{
    public SeekAction(Integer... args)
    {
        super(null, null, args);
    }

    @Override
    public void execute(Integer... args)
            throws Exception
    {
        // A null array, an empty array or a null first element sends nothing, so the action does
        // no work.
        if ((args == null) || (args.length <= 0) || (args[0] == null)) {
            return;
        }
        int position = args[0];
        MediaServer mediaServer = ((VlcWiFiRemote)this.wifiRemote).getMediaServer();
        // The value goes out as its decimal string, so 90 yields the query command=seek&val=90.
        mediaServer.status().command.seek(String.valueOf(position));
    }

    private String formatTime(int sec)
    {
        int duration = this.wifiRemote.getCurrentTrack().getDuration();
        Debug.e("SEEK", sec * 100 / duration + "%");
        return sec * 100 / duration + "%";
    }
}
