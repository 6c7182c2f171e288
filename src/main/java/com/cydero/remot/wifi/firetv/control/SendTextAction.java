/*
 * Types a text string on the Fire TV the remote currently controls.
 */
package com.cydero.remot.wifi.firetv.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.firetv.FireTvDevice;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;

public class SendTextAction extends RemoteAction<String, Void, Void, Void> {

    public SendTextAction(String... params) {
        super(null, null, params);
    }

    @Override
    public void execute(String... params) throws Exception {
        // Only the first string is sent; null or empty params do nothing, and the device is
        // fetched at execution time.
        if (params != null && params.length > 0) {
            FireTvDevice device = ((FireTvWifiRemote) wifiRemote).getCurrentControlledDevice();
            device.sendText(params[0]);
        }
    }
}
