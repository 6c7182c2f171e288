/*
 * Sends one WifiFeature button press to the Fire TV the remote currently controls, mapping each
 * supported feature to a FireTvDevice call.
 */
package com.cydero.remot.wifi.firetv.control;

import android.view.KeyEvent;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.firetv.FireTvDevice;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {

    public WiFiKeyAction(WifiFeature... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiFeature... params) throws Exception {
        // Only the first feature is used; null or empty params send nothing, but a null first
        // element makes the enum switch throw NullPointerException.
        if (params != null && params.length > 0) {
            WifiFeature key = params[0];

            FireTvDevice device = ((FireTvWifiRemote) wifiRemote).getCurrentControlledDevice();

            switch (key) {
                case KEY_POWEROFF:
                    // Power is sent as the raw Android KEYCODE_POWER key code rather than through
                    // a named device method.
                    device.sendKeyCode(KeyEvent.KEYCODE_POWER);
                    break;
                case KEY_PLAY:
                    device.play();
                    break;
                case KEY_PAUSE:
                    device.play();
                    break;
                case KEY_FAST_BACKWARD:
                    device.rewind();
                    break;
                case KEY_FAST_FORWARD:
                    device.fastForward();
                    break;
                case KEY_ARROW_DOWN:
                    device.down();
                    break;
                case KEY_ARROW_UP:
                    device.up();
                    break;
                case KEY_ARROW_LEFT:
                    device.left();
                    break;
                case KEY_ARROW_RIGHT:
                    device.right();
                    break;
                case KEY_SELECT:
                    device.select();
                    break;
                case KEY_BACK:
                    device.back();
                    break;
                case KEY_HOME:
                    device.home();
                    break;
                case KEY_MENU:
                    device.menu();
                    break;
                // SEND_STRING_TEXT, though listed as supported by FireTvWifiRemote, lands here
                // because text goes through SendTextAction; it and any unlisted feature publish an
                // UnsupportedOperationException named after the constant.
                default:
                    publishFailure(new UnsupportedOperationException(key.name()));
                    break;
            }
        }
    }
}
