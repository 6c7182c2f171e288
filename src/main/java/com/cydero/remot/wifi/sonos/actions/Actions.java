/*
 * Holds the stream actions offered for tracks (play, add to queue, replace queue) and the single
 * play action for radio streams.
 */
package com.cydero.remot.wifi.sonos.actions;

import com.cydero.remot.wifi.sonos.stream.StreamAction;

public class Actions {

	public static final StreamAction[] TRACK_ACTIONS = {
		new PlayAction(),
		new AddQueueAction(),
		new ReplaceQueueAction()
	};

	public static final StreamAction[] RADIO_ACTIONS = {
		new PlayRadioAction()
	};
}
