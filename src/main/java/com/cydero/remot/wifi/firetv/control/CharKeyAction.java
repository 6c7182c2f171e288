/*
 * Sends one keyboard character to the Fire TV that the remote currently controls.
 */
package com.cydero.remot.wifi.firetv.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.firetv.FireTvDevice;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;

public class CharKeyAction extends RemoteAction<Character, Void, Void, Void> {

    public CharKeyAction(Character... params) {
        super(null, null, params);
    }

    /**
     * Only the first character is sent; null or empty params do nothing, and the device is looked
     * up at execution time.
     */
    @Override
    public void execute(Character... params) throws Exception {
        if (params != null && params.length > 0) {
            Character charKey = params[0];

            FireTvDevice device = ((FireTvWifiRemote) wifiRemote).getCurrentControlledDevice();
            device.sendChar(charKey);
        }
    }
}
