/*
 * Applies one extra key to the receiver the Yamaha remote is currently controlling. Only the first
 * key's id is used, and it is compared with _hashCode() of every constant in four YamahaDevice
 * enums. Each match calls the matching device setter. The loops never break, so an id equal to
 * constants in more than one enum triggers each of them.
 */
package com.cydero.remot.wifi.yamaha.control;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.yamaha.YamahaDevice;
import com.cydero.remot.wifi.yamaha.YamahaDevice.ExtraCmds;
import com.cydero.remot.wifi.yamaha.YamahaDevice.InputSource;
import com.cydero.remot.wifi.yamaha.YamahaDevice.MenuControl;
import com.cydero.remot.wifi.yamaha.YamahaDevice.SurroundType;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;

public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void> {

  private static final String TAG = ExtraKeyAction.class.getSimpleName();

  public ExtraKeyAction(WifiExtraKey... keys) {
    super(null, null, keys);
  }

  @Override
  public void execute(WifiExtraKey... keys) throws Exception {
    // Null or empty input does nothing and publishes no result.
    if(keys != null && keys.length > 0) {
      int key = keys[0].getId();
      YamahaDevice device = ((YamahaWifiRemote) wifiRemote).getCurrentControlledDevice();
      for (InputSource src : InputSource.values()) {
        if (key == src._hashCode()) {
          device.changeSource(src);
        }
      }
      for (SurroundType srnd : SurroundType.values()) {
        if (key == srnd._hashCode()) {
          device.setSurroundType(srnd);
        }
      }
      for (MenuControl mnu : MenuControl.values()) {
        if (key == mnu._hashCode()) {
          device.setMenuControl(mnu);
        }
      }
      for (ExtraCmds extraCmd : ExtraCmds.values()) {
        if (key == extraCmd._hashCode()) {
          // The toggle keys read the device's current flag and write the inverse, so a flag that
          // is true becomes false on one press and true again on the next.
          switch (extraCmd) {
            case STRAIGHT:
              device.setStraight(!device.isStraight());
              break;
            case BASS:
              device.setBass(!device.isBass());
              break;
            case ENHANCER:
              device.setEnhancer(!device.isEnhancer());
              break;
            case DIRECT:
              device.setDirect(!device.isDirect());
              break;
            case FM:
              // FM and AM pass the constant's own toString() as the band value.
              device.setAmFm(extraCmd.toString());
              break;
            case AM:
              device.setAmFm(extraCmd.toString());
              break;
            // The sleep keys send fixed timer labels rather than toggling, so pressing the same
            // one twice sets the same value.
            case SLEEPOFF:
              device.setSleep("Off");
              break;
            case SLEEP30:
              device.setSleep("30 min");
              break;
            case SLEEP60:
              device.setSleep("60 min");
              break;
            case SLEEP90:
              device.setSleep("90 min");
              break;
            case SLEEP120:
              device.setSleep("120 min");
              break;
          }
        }
      }
    }
  }
}
