package com.cydero.remot.wifi.sonos.control;

/**
 * An action to switch the mute state of a {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}
 */
public class MuteAction extends SonosRemoteAction<Void, Void, Void, Void> {

	public MuteAction() {
		super(null, null);
	}
	
	@Override
	public void execute(Void... params) {
		// Reads the group mute state and sends the opposite.
		controlledGroup.setMute(!controlledGroup.isMute());
	}

}
