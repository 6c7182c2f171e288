/*
 * Sends one standard remote key to the Yamaha receiver currently set on the remote, mapping each
 * supported WifiFeature to a single YamahaDevice command. Only keys[0] is handled, and null or
 * empty input does nothing. A key with no case here is reported through publishFailure with an
 * UnsupportedOperationException carrying the key's name.
 */
package com.cydero.remot.wifi.yamaha.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.yamaha.YamahaDevice;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {

    public WiFiKeyAction(WifiFeature... keys) {
        super(null, null, keys);
    }

    @Override
    public void execute(WifiFeature... keys) throws Exception {
        if(keys != null && keys.length > 0) {
            WifiFeature key = keys[0];
            // The device is the remote's current controlled device, which ConnectAction sets after
            // a validated connection.
            YamahaDevice device = ((YamahaWifiRemote) wifiRemote).getCurrentControlledDevice();
            switch (key) {
              case KEY_POWERON:
                  device.powerOn();
                break;
              case KEY_POWEROFF:
                  device.powerOff();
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
              case KEY_FAST_FORWARD:
                  device.ffwd();
                  break;
              case KEY_FAST_BACKWARD:
                  device.rev();
                  break;
              case KEY_ARROW_UP:
                  device.up();
                  break;
              case KEY_ARROW_DOWN:
                  device.down();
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
              // The info key is mapped to the device's options command.
              case KEY_INFO:
                  device.options();
                  break;
              case KEY_BACK:
                  device.back();
                  break;
              case KEY_HOME:
                  device.home();
                  break;
              case KEY_VOLUME_UP:
                  device.volumeUp();
                  break;
              case KEY_VOLUME_DOWN:
                  device.volumeDown();
                  break;
              case KEY_MUTE:
                  device.toggleMute();
                  break;
              case KEY_MENU:
                  device.menu();
                  break;
              // Any other WifiFeature fails visibly instead of being silently dropped, so the
              // caller learns the key was not sent.
              default:
                  publishFailure(new UnsupportedOperationException(key.name()));
                  break;
            }
        }
    }
}
