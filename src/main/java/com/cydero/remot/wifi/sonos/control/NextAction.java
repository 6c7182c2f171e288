package com.cydero.remot.wifi.sonos.control;

/**
 * An action to switch to the next track in the current play mode list.
 */
public class NextAction extends SonosRemoteAction<Void, Void, Void, Void> {

	public NextAction() {
		super(null, null);
	}
	
	@Override
	public void execute(Void... params) {
		player.next();
	}

}
