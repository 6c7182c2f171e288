/*
 * Sends one character key to the Roku device that the remote currently controls, and publishes a
 * failure when the device rejects it.
 */
package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;

import java.nio.charset.UnsupportedCharsetException;

public class CharKeyAction extends RemoteAction<Character, Void, Void, Void> {

    public CharKeyAction(Character... chars) {
        super(null, null, chars);

    }

    @Override
    public void execute(Character... params) throws Exception {
        // Only the first character is sent. Any further characters are ignored, and a null or
        // empty array does nothing.
        if (params == null || params.length <= 0) return;

        Character charKey = params[0];

        RokuDevice connectedDevice =  ((RokuWifiRemote) wifiRemote).getCurrentControlledDevice();

        boolean result = connectedDevice.sendCharKey(charKey);

        // A false result from the device is reported as an UnsupportedCharsetException whose
        // message is the character.
        if (!result) publishFailure(new UnsupportedCharsetException(charKey.toString()));
    }

}
