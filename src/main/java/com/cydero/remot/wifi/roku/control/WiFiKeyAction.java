package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;

/**
 * Maps standard remote features to Roku ECP keys on the current device. Unmapped features, and
 * keys the device refuses, fail with the feature name.
 */
public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {

    public WiFiKeyAction(WifiFeature... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiFeature... params) throws Exception {
        if (params == null || params.length == 0) return;
        WifiFeature key = params[0];
        RokuDevice device = ((RokuWifiRemote) wifiRemote).getCurrentControlledDevice();
        String ecpKey = toEcpKey(key);
        if (ecpKey == null || !device.sendKey(ecpKey)) {
            publishFailure(new UnsupportedOperationException(key.name()));
        }
    }

    static String toEcpKey(WifiFeature key) {
        switch (key) {
            case KEY_PLAY:
            case KEY_PAUSE: return "Play";
            case KEY_FAST_BACKWARD: return "Rev";
            case KEY_FAST_FORWARD: return "Fwd";
            case KEY_ARROW_DOWN: return "Down";
            case KEY_ARROW_UP: return "Up";
            case KEY_ARROW_LEFT: return "Left";
            case KEY_ARROW_RIGHT: return "Right";
            case KEY_SELECT: return "Select";
            case KEY_BACK: return "Back";
            case KEY_HOME: return "Home";
            case KEY_INSTANT_REPLAY: return "InstantReplay";
            case KEY_SEARCH: return "Search";
            case KEY_INFO:
            case KEY_STAR: return "Info";
            case KEY_APP_LIST: return "Home";
            case KEY_CHANNEL_UP: return "ChannelUp";
            case KEY_CHANNEL_DOWN: return "ChannelDown";
            case KEY_VOLUME_UP: return "VolumeUp";
            case KEY_VOLUME_DOWN: return "VolumeDown";
            case KEY_MUTE: return "VolumeMute";
            case KEY_HDMI1: return RokuDevice.Input.HDMI1.key;
            case KEY_HDMI2: return RokuDevice.Input.HDMI2.key;
            case KEY_HDMI3: return RokuDevice.Input.HDMI3.key;
            case KEY_HDMI4: return RokuDevice.Input.HDMI4.key;
            default: return null;
        }
    }
}
