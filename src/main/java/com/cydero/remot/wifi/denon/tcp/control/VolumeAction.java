/*
 * Sets the absolute volume of the DenonWifiRemote's current DenonDevice to the first Integer
 * parameter; null or empty params do nothing and extra values are ignored.
 */
package com.cydero.remot.wifi.denon.tcp.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.tcp.DenonDevice;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;

/**
 * @description: Remote action for denon.
 */
public class VolumeAction extends RemoteAction<Integer, Void, Void, Void> {

    public VolumeAction(Integer... params) {
        super(null, null, params);
    }

    @Override
    public void execute(Integer... params) throws Exception {

        if (params == null || params.length <= 0) return;
        // Unboxing throws NullPointerException if the first element is null.
        int volume = params[0];
        DenonDevice device = ((DenonWifiRemote) wifiRemote).getCurrentControlledDevice();
        device.setVolume(volume);
    }
}
