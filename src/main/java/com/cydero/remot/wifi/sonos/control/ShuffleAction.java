/*
 * Toggles shuffle on the coordinator player while passing its current repeat setting back
 * unchanged to controlPlayMode.
 */
package com.cydero.remot.wifi.sonos.control;

public class ShuffleAction extends SonosRemoteAction<Void, Void, Void, Void> {

	public ShuffleAction() {
		super(null, null);
	}

	@Override
	public void execute(Void... params) {
		player.controlPlayMode(!player.isShuffle(), player.isRepeat());
	}

}
