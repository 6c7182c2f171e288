/*
 * Types text on the controlled WD TV by passing the first string argument to sendText. A null or
 * empty argument list sends nothing.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

public class SendTextAction extends RemoteAction<String, Void, Void, Void> {
    public SendTextAction(String... params) {
        super(null, null, params);
    }

    @Override
    public void execute(String... params) throws Exception {
        if (params != null && params.length > 0) {
            String text = params[0];
            WdTvDevice device = ((WdTvWifiRemote) wifiRemote).getCurrentControlledDevice();
            device.sendText(text);
        }
    }
}
