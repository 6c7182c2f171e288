package com.cydero.remot.wifi.apple.itunes.control;

/**
 * Action responsible for seeking forward/backward within a track.
 * 
 */
public class SeekAction extends ITunesRemoteAction<Integer, Void, Void, Void> {

	/**
	 * Constructor
	 * 
	 * @param position
	 *            The offset from the start of the track to seek to (in seconds)
	 */
	public SeekAction(Integer... position) {
		super(null, null, position);
	}

	@Override
	public void execute(Integer... params) throws Exception {
		if (params != null && params.length > 0 && params[0] != null) {
			// The position is in seconds from the start of the track and is sent unchanged. A null
			// or missing position sends nothing.
			int position = params[0];
			iTunesService.getLibrary().getSession().controlProgress(position);
		}
	}
}
