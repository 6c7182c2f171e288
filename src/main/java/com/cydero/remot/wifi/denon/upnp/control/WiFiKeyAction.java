/*
 * Maps one generic WifiFeature key to a call on the Denon remote's currently controlled device. It
 * is the enum-based counterpart of the extra-key action, with the same key-to-command table but no
 * source, tuner, surround or zone handling. Features without a mapping are reported through
 * publishFailure instead of being sent.
 */
package com.cydero.remot.wifi.denon.upnp.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.denon.upnp.command.Menu;
import com.cydero.remot.wifi.util.Debug;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {

	public WiFiKeyAction(WifiFeature... params) {
		super(null, null, params);
	}
	
	@Override
	public void execute(WifiFeature... params) throws Exception {
		if(params!=null && params.length>0) {
			WifiFeature key = params[0];
			// The cast requires the remote to be a DenonUpnpWifiRemote; otherwise
			// ClassCastException is thrown.
			DenonDevice device = ((DenonUpnpWifiRemote)wifiRemote).getCurrentControlledDevice();
			
			Debug.d("CMD "+key);
			
			// A null key makes the enum switch throw NullPointerException.
			switch(key) {
			// This toggles power from the device's current on state, so the same key switches the
			// device on when it is off.
			case KEY_POWEROFF:
				if(device.isOn()) {
					device.powerOff();
				} else {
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
			case KEY_MENU:
				// The menu is opened by passing the "ON" argument with the MEN option, unlike the
				// other menu keys, which send no argument.
				device.menuOption(Menu.Option.MEN, "ON");
				break;
			
			// Any feature not listed above, including future enum constants, lands here and is
			// reported by name.
			default:
				publishFailure(new UnsupportedOperationException(key.name()));
			}
		}
	}
}
