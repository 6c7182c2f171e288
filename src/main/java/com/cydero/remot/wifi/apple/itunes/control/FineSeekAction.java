/*
 * Starts fast-forward or rewind on the iTunes session, depending on the direction given at
 * construction.
 */
package com.cydero.remot.wifi.apple.itunes.control;

public class FineSeekAction extends ITunesRemoteAction<Integer, Void, Void, Void> {

	public static final int SEEK_RWD = -1;
	public static final int SEEK_FFWD = 1;

	public FineSeekAction(int direction) {
		super(null, null, new Integer[]{direction});
	}
	
	@Override
	public void execute(Integer... direction) {
		if(direction != null && direction[0] != null) {
			// Only SEEK_FFWD starts fast-forward; any other value, including SEEK_RWD or 0, starts
			// rewind.
			if(direction[0] == SEEK_FFWD) {
				iTunesService.getLibrary().getSession().startFF();
			} else {
				iTunesService.getLibrary().getSession().startREW();				
			}
		}
	}
	
}
