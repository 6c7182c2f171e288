package com.cydero.remot.wifi.sonos.control;

/**
 * An action to switch a {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}
 * between standard play mode and crossfade mode.
 */
public class CrossFadeAction extends SonosRemoteAction<Void, Void, Void, Void> {

	public CrossFadeAction() {
		super(null, null);
	}
	
	@Override
	public void execute(Void... params) {
		player.controlCrossfadeMode(!player.isCrossfade());
	}

}
