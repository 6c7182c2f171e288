/*
 * Types a string on the currently controlled Roku device, sending one character key at a time.
 */
package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;

import java.nio.charset.UnsupportedCharsetException;

public class SendTextAction extends RemoteAction<String, Void, Void, Void> {

    public SendTextAction(String... params) {
        super(null, null, params);
    }

    @Override
    public void execute(String... params) throws Exception {
        // Only the first string is typed, and a null or empty array does nothing.
        if (params == null || params.length <= 0) return;

        String str = params[0];

        RokuDevice connectedDevice =  ((RokuWifiRemote) wifiRemote).getCurrentControlledDevice();

        boolean result;

        // Characters are sent in order. A rejected character publishes its own failure and the
        // loop keeps going, so with "ab" and 'a' rejected, 'b' is still sent.
        for(char charKey : str.toCharArray()) {
            result = connectedDevice.sendCharKey(charKey);
            if (!result) publishFailure(new UnsupportedCharsetException("" + charKey));
        }
    }

}
