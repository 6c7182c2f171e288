/*
 * Skips the controlled group's coordinator player to the previous track.
 */
package com.cydero.remot.wifi.sonos.control;

public class PreviousAction extends SonosRemoteAction<Void, Void, Void, Void> {

	public PreviousAction() {
		super(null, null);
	}

	@Override
	public void execute(Void... params) {
		player.prev();
	}

}
