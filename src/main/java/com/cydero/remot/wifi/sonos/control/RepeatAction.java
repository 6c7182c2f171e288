/*
 * Toggles repeat on the coordinator player, passing its current shuffle setting back unchanged.
 */
package com.cydero.remot.wifi.sonos.control;

public class RepeatAction extends SonosRemoteAction<Void, Void, Void, Void>{

	public RepeatAction() {
		super(null, null);
	}

	@Override
	public void execute(Void... params) {
		player.controlPlayMode(player.isShuffle(), !player.isRepeat());
	}

}
