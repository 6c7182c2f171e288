/*
 * Sets volume three ways: one player chosen by unit id, or the whole controlled group, to an
 * absolute level from the first parameter. Without parameters it steps the group volume by
 * direction.
 */
package com.cydero.remot.wifi.sonos.control;

import com.cydero.remot.wifi.WifiUnit;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;
import com.cydero.remot.wifi.sonos.ZonePlayer;

public class VolumeAction extends SonosRemoteAction<Integer, Void, Void, Void> {

	private int direction;

	private String unitId;

	public VolumeAction(int direction) {
		super(null, null);
		this.direction = direction;
	}

	public VolumeAction(String unitId, Integer... params) {
		super(null, null, params);
		this.unitId = unitId;
	}

	@Override
	public void execute(Integer... params) {
		// With no params the relative step applies, e.g. volume 20 with direction -2 becomes 18.
		if (params != null && params.length > 0) {
			int volume = params[0];
			if (unitId != null) {
				// The player is set only when the id appears among the available units.
				for (WifiUnit unit : wifiRemote.getAvailableUnits()) {
					if (unit.getId().equals(unitId)) {
						ZonePlayer player = ((SonosWifiRemote) wifiRemote)
								.getPlayer(unitId);
						if (player != null)
							player.controlVolume(volume);
					}
				}
			} else {
				controlledGroup.controlVolume(volume);
			}
		} else {
			controlledGroup.controlVolume(controlledGroup.getVolume()
					+ direction);
		}
	}

}
