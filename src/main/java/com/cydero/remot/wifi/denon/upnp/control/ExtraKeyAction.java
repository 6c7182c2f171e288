/*
 * Sends one Denon extra-key press to the remote's currently controlled device. The first
 * parameter's id is checked against several key tables in turn: the generic feature keys, then
 * input and record sources, then tuner and surround lookups, then the zone 2 power and volume ids.
 * Each table whose id matches triggers its DenonDevice call. The checks are not exclusive, so a
 * failed feature lookup still lets the later tables act on the same key.
 */
package com.cydero.remot.wifi.denon.upnp.control;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.tcp.Zone;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.denon.upnp.command.InputSource;
import com.cydero.remot.wifi.denon.upnp.command.Menu;
import com.cydero.remot.wifi.denon.upnp.command.Power;
import com.cydero.remot.wifi.denon.upnp.command.Surround;
import com.cydero.remot.wifi.denon.upnp.command.TunerControl;

/**
 * Action which sends commands designated through the WifiFeatureExtraKey enum
 * and the Denon specific extra keys to the currently controlled device.
 * 
 */
public class ExtraKeyAction extends RemoteAction<WifiExtraKey, Void, Void, Void> {

	private static final String TAG = ExtraKeyAction.class.getSimpleName();
	
	public ExtraKeyAction(WifiExtraKey... params) {
		super(null, null, params);
	}
	
	@Override
	public void execute(WifiExtraKey... params) throws Exception {
		// A null or empty argument list does nothing. Only the first key is used.
		if(params!=null && params.length>0) {
			int key = params[0].getId();
			// The cast requires the action's remote to be a DenonUpnpWifiRemote; any other remote
			// type throws ClassCastException here.
			DenonDevice device = ((DenonUpnpWifiRemote)wifiRemote).getCurrentControlledDevice();
			// This is null when the id is not a generic feature key. The switch is then skipped
			// and only the Denon-specific tables below can match.
			WifiFeatureExtraKey featureExtraKey = WifiFeatureExtraKey.getExtraKeyForId(key);
			
			if(featureExtraKey!=null) {
				switch(featureExtraKey) {
				
				//Generic key actions.
				case KEY_POWER_OFF:
					// The power key toggles based on the device's current state rather than always
					// switching off.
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
					device.menuOption(Menu.Option.MEN, "ON");
					break;
				// For this key the level comes from the value carried on the same key object.
				case SET_SPECIFIC_VOLUME:
					device.setVolume(params[0].getValue());
					break;
					
				// Publishing the failure does not return, so the source, tuner, surround and zone
				// checks below still run for this key.
				default:
					publishFailure(new UnsupportedOperationException(featureExtraKey.name()));
				}
			}
			
			
			//Input Source
			for(InputSource.Input src : InputSource.Input.values()) {
				// Each input has two ids: its own _hashCode selects it as the input source, and
				// that value plus "R".hashCode() (82, the char code of 'R') selects it as the
				// record source. For example, an input with id 1000 is recorded by key 1082.
				if(key==src._hashCode()) {
					device.setInputSource(src);
				}
				if(key=="R".hashCode()+src._hashCode()) {
					device.setRecordSource(src);
				}
			}
			
			//Tuner
			TunerControl tuner = TunerControl.getTunerControlForWiFiExtraKey(params[0]);
			if(tuner!=null) {
				device.controlTuner(tuner);
			}
			
			//Surround Mode
			Surround surroundMode = Surround.getParamForWiFiExtraKey(params[0]);
			if(surroundMode!=null) {
				device.setSurroundMode(surroundMode);
			}
			
			//ZONE: ZONE2
			if(key==Zone.ZONE2._hashCode()+Power.State.STANDBY._hashCode()) {
				device.powerOff(Zone.ZONE2);
			}
			if(key==Zone.ZONE2._hashCode()+Power.State.ON._hashCode()) {
				device.powerOn(Zone.ZONE2);
			}
			if(key==Zone.ZONE2._hashCode()+" volume".hashCode()) {
				device.setVolume(Zone.ZONE2, params[0].getValue());
			}
		}
	}
}
