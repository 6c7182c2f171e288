/*
 * Sets the controlled WD TV's volume to the first Integer argument, unboxed before the call. With
 * no arguments the volume is left unchanged.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

import java.io.IOException;

import org.a0z.mpd.exception.MPDException;

public class VolumeAction extends RemoteAction<Integer, Void, Void, Void>{

    public VolumeAction(Integer... params) {
        super(null, null, params);
    }

    @Override
    public void execute(Integer... params) throws IOException, MPDException {
        if (params!=null&&params.length>0){
            // Unboxing throws NullPointerException if the first element is null.
            int volume = params[0];
            WdTvDevice dev = ((WdTvWifiRemote)wifiRemote).getCurrentControlledDevice();
            dev.setVolume(volume);
        }
    }
}
