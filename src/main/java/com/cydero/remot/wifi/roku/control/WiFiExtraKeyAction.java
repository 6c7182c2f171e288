/*
 * Switches the input of the currently controlled Roku device according to the first extra key
 * passed in.
 */
package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;

public class WiFiExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void> {

    public WiFiExtraKeyAction(WifiExtraKey... keys) {
        super(null, null, keys);
    }

    @Override
    public void execute(WifiExtraKey... params) throws Exception {
        // Further keys are ignored, and a null or empty array does nothing.
        if (params == null || params.length <= 0) return;

        WifiExtraKey extraKey = params[0];

		RokuDevice connectedDevice = ((RokuWifiRemote) wifiRemote).getCurrentControlledDevice();

        // A key's id is compared with the hashCode of an Input constant's name, so an id equal to
        // "AV1".hashCode() selects AV1. Ids that match neither constant do nothing.
        if(extraKey.getId() == RokuDevice.Input.AV1.name().hashCode()) connectedDevice.switchInput(RokuDevice.Input.AV1);
        if(extraKey.getId() == RokuDevice.Input.TUNER.name().hashCode()) connectedDevice.switchInput(RokuDevice.Input.TUNER);

    }

}
