/*
 * Turns a WifiExtraKey into a Fire TV command by looking its id up as a WifiFeatureExtraKey and
 * switching on the result; the cases mirror WiFiKeyAction's switch one for one.
 */
package com.cydero.remot.wifi.firetv.control;

import android.view.KeyEvent;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.firetv.FireTvDevice;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;

public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void> {

    public ExtraKeyAction(WifiExtraKey... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiExtraKey... params) throws Exception {
        if (params != null && params.length > 0) {
            WifiExtraKey key = params[0];

            // params[0] must be non-null, since its id is read directly.
            int keyId = key.getId();
            // The device is read when the action runs; if none is connected, the first device call
            // throws NullPointerException.
            FireTvDevice device = ((FireTvWifiRemote) wifiRemote).getCurrentControlledDevice();

            // An id with no matching WifiFeatureExtraKey gives null here, and then nothing is sent
            // and no failure is published.
            WifiFeatureExtraKey featureExtraKey = WifiFeatureExtraKey.getExtraKeyForId(keyId);

            if (featureExtraKey != null) {
                switch (featureExtraKey) {
                    case KEY_POWER_OFF:
                        // Power is sent as the raw Android KEYCODE_POWER key code, while the other
                        // keys use named device methods.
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
                    // Any other WifiFeatureExtraKey value publishes an
                    // UnsupportedOperationException carrying the constant's name instead of
                    // sending anything.
                    default:
                        publishFailure(new UnsupportedOperationException(featureExtraKey.name()));
                        break;
                }
            }

        }
    }
}
