package com.cydero.remot.wifi.sonos.control;

/**
 * An action to switch loudness support on or off on a {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}
 */
public class LoudnessAction extends SonosRemoteAction<Void, Void, Void, Void> {

	public LoudnessAction() {
		super(null, null);
	}
	
	@Override
	public void execute(Void... params) {
		// Reads the current loudness and sends the opposite.
		player.controlLoudness(!player.isLoudness());
	}

}
