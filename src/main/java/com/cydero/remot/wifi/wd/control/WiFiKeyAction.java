/*
 * Turns a generic WifiFeature key into one command on the remote's currently controlled WD TV
 * device. Only the first parameter is used. The volume keys read the current level and write it
 * back adjusted, and any key the switch does not list is published as a failure carrying the key's
 * name.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.wd.WdTvDevice;
import com.cydero.remot.wifi.wd.WdTvWifiRemote;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void>{
    public WiFiKeyAction(WifiFeature... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiFeature... params) throws Exception {
        if (params!=null&&params.length>0){
            WifiFeature key = params[0];
            WdTvDevice device = ((WdTvWifiRemote)wifiRemote).getCurrentControlledDevice();
            // A null key makes the enum switch throw NullPointerException before any case runs.
            switch (key) {
                // power on / off
                case KEY_POWEROFF: device.power(); break;
                // player ctrl
                case KEY_PLAY: device.play(); break;
                case KEY_PAUSE: device.play(); break;
                case KEY_FAST_BACKWARD: device.rewind(); break;
                case KEY_FAST_FORWARD: device.ffwd(); break;
                case KEY_STOP: device.stop(); break;
                case KEY_NEXT_TRACK: device.next(); break;
                case KEY_PREV_TRACK: device.previous(); break;
                // the volume steps by 5 within 0..100
                case KEY_VOLUME_UP: device.setVolume(Math.min(100, device.getVolume() + 5)); break;
                case KEY_VOLUME_DOWN: device.setVolume(Math.max(0, device.getVolume() - 5)); break;
                // Nav
                case KEY_ARROW_DOWN: device.down(); break;
                case KEY_ARROW_UP: device.up(); break;
                case KEY_ARROW_LEFT: device.left(); break;
                case KEY_ARROW_RIGHT: device.right(); break;
                case KEY_SELECT: device.enter(); break;
                case KEY_BACK: device.back(); break;
                case KEY_HOME: device.home(); break;
                case KEY_MENU: device.option(); break;
                case KEY_SEARCH: device.search(); break;
                case KEY_EJECT: device.eject(); break;
                case KEY_MUTE: device.mute(); break;
                // The UnsupportedOperationException message is the enum constant's name, so the
                // failure tells which key has no command here.
                default: publishFailure(new UnsupportedOperationException(key.name())); break;
            }
        }
    }
}
