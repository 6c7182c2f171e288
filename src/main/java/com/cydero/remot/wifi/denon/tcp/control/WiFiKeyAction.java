/*
 * Sends one WifiFeature key as a command to the DenonWifiRemote's current DenonDevice through a
 * single switch; only params[0] is used, and null or empty params do nothing. Unlike
 * ExtraKeyAction there is no id lookup, and the power key toggles based on the device's state.
 */
package com.cydero.remot.wifi.denon.tcp.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.tcp.DenonDevice;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;
import com.cydero.remot.wifi.denon.tcp.command.Menu;

/**
 * @description: Remote action for denon.
 */
public class WiFiKeyAction extends RemoteAction<WifiFeature,Void,Void,Void> {

    public WiFiKeyAction(WifiFeature...params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiFeature...params) throws Exception {

        if (params == null || params.length <= 0) return;
        WifiFeature key = params[0];
        // Requires wifiRemote to be a DenonWifiRemote; otherwise the cast throws
        // ClassCastException.
        DenonDevice device = ((DenonWifiRemote) wifiRemote).getCurrentControlledDevice();

        // Switching on a null enum throws NullPointerException, so a null first element fails
        // here.
        switch (key)
        {
            // One key serves both directions: the isOn answer at this moment decides whether off
            // or on is sent.
            case KEY_POWEROFF:
                // toggle
                if (device.isOn())
                {
                    device.powerOff();
                } else
                {
                    device.powerOn();

                }
                break;
            case KEY_PLAY:
                device.play();
                break;
            case KEY_STOP:
                device.stop();
                break;
            case KEY_PAUSE:
                device.pause();
                break;
            case KEY_FAST_BACKWARD:
                device.rev();
                break;
            case KEY_FAST_FORWARD:
                device.ffwd();
                break;
            case MODE_REPEAT:
                device.repeat();
                break;
            case MODE_SHUFFLE:
                device.shuffle();
                break;
            case KEY_ARROW_DOWN:
                device.menuOption(Menu.Option.CDN);
                break;
            case KEY_ARROW_UP:
                device.menuOption(Menu.Option.CUP);
                break;
            case KEY_ARROW_LEFT:
                device.menuOption(Menu.Option.CLT);
                break;
            case KEY_ARROW_RIGHT:
                device.menuOption(Menu.Option.CRT);
                break;
            case KEY_SELECT:
                device.menuOption(Menu.Option.ENT);
                break;
            case KEY_INFO:
                device.menuOption(Menu.Option.INF);
                break;
            case KEY_BACK:
                device.menuOption(Menu.Option.RTN);
                break;
            // Relative steps; absolute levels go through setVolume, as VolumeAction does.
            case KEY_VOLUME_UP:
                device.adjustVolume("UP");
                break;
            case KEY_VOLUME_DOWN:
                device.adjustVolume("DOWN");
                break;
            case KEY_STAR:
                device.menuOption(Menu.Option.OPT);
                break;
            case KEY_MUTE:
                device.mute();
                break;
            // Menu is the only case that passes an extra argument, "ON", to menuOption.
            case KEY_MENU:
                device.menuOption(Menu.Option.MEN, "ON");
                break;
            // Features without a case are reported as an UnsupportedOperationException carrying
            // the enum name.
            default:
                publishFailure(new UnsupportedOperationException(key.name()));
                break;
        }
    }
}
