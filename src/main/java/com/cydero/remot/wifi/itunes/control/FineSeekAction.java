/*
 * Starts fast-forward or rewind in the current session, depending on the direction given at
 * construction; any value other than SEEK_FFWD, not only SEEK_RWD, starts rewinding.
 */
package com.cydero.remot.wifi.itunes.control;

/**
 * Action responsible for fast-forwarding/rewinding within a track.
 * 
 */
public class FineSeekAction extends
		ITunesRemoteAction<Integer, Void, Void, Void> {
	public static final int SEEK_FFWD = 1;
	public static final int SEEK_RWD = -1;

	public FineSeekAction(int seekDirection) {
		super(null, null, seekDirection);
	}

	@Override
	public void execute(Integer... params) {
		if (params != null && params[0] != null) {
			if (params[0] == SEEK_FFWD) {
				iTunesService.getLibrary().getSession().startFF();
			} else {
				iTunesService.getLibrary().getSession().startREW();
			}
		}
	}

}
