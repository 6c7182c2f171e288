/*
 * Seeks the coordinator player to an absolute position given in seconds as the first parameter,
 * sent as an hours:minutes:seconds string. Missing or null parameters do nothing.
 */
package com.cydero.remot.wifi.sonos.control;

public class SeekAction extends SonosRemoteAction<Integer, Void, Void, Void> {

	public SeekAction(Integer... params) {
		super(null, null, params);
	}

	@Override
	public void execute(Integer... params) {
		if (params != null && params.length > 0 && params[0] != null) {
			int position = params[0];
			player.seek(formatTime(position));
		}
	}

	/**
	 * Each field is zero-padded to two digits and hours never wrap, e.g. 3725 gives 01:02:05.
	 */
	private String formatTime(int seconds) {
		String secs = (seconds % 60) + "";
		if (secs.length() == 1)
			secs = "0" + secs;
		String mins = (seconds / 60 % 60) + "";
		if (mins.length() == 1)
			mins = "0" + mins;
		String hours = (seconds / (60 * 60)) + "";
		if (hours.length() == 1)
			hours = "0" + hours;
		return hours + ":" + mins + ":" + secs;
	}
}
