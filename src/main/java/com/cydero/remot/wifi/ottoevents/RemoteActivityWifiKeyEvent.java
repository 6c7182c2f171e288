/*
 * Immutable event wrapping a single WifiFeature value for a remote key action.
 */
package com.cydero.remot.wifi.ottoevents;

import com.cydero.remot.wifi.WifiFeature;

public class RemoteActivityWifiKeyEvent {


    public final WifiFeature key;

    public RemoteActivityWifiKeyEvent(WifiFeature key) {
        super();
        this.key = key;
    }


}
