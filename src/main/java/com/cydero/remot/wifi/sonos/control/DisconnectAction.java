package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;

/**
 * An action to disconnect a {@link com.cydero.remot.wifi.sonos.SonosWifiRemote SonosWifiRemote} from the user's
 * currently controlled {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}
 */
public class DisconnectAction extends RemoteAction<Void, Void, Void, Void> {

	public DisconnectAction() {
		super(null, null);
	}
	
	@Override
	public void execute(Void... noParams) throws Exception {
		
		((SonosWifiRemote)wifiRemote).stop();
		
	}
	
}
