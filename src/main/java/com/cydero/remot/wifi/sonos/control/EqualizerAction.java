package com.cydero.remot.wifi.sonos.control;

/**
 * An action to control the bass, treble and balance settings of a {@link com.cydero.remot.wifi.sonos.ZoneGroup ZoneGroup}
 */
public class EqualizerAction extends SonosRemoteAction<Integer, Void, Void, Void> {

	private EqualizerControl control;
	
	public EqualizerAction(EqualizerControl control, Integer... params) { //params has to be an array since we inherit from RemoteAction
		super(null, null, params);
		this.control = control;
	}
	
	@Override
	public void execute(Integer... vals) {
		
		// Only the first value is used; with no values or no control nothing is sent.
		if(vals != null && vals.length > 0) {
			int val = vals[0];
			
			if(control != null) {
				switch(control) {
					case BASS:
						controlledGroup.setBass(val);
						break;
					case TREBLE:
						controlledGroup.setTreble(val);
						break;
					case BALANCE:
						controlledGroup.setBalance(val);
						break;
				}
			}
		}
	}
	
	public enum EqualizerControl {
		BASS,
		TREBLE,
		BALANCE;
	}

}
