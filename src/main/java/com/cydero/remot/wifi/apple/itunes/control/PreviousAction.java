/*
 * Sends a previous-track command to the connected iTunes session.
 */
package com.cydero.remot.wifi.apple.itunes.control;

public class PreviousAction extends ITunesRemoteAction<Void, Void, Void, Void> {

	public PreviousAction() {
		super(null, null, new Void[]{});
	}

	@Override
	public void execute(Void... unused) throws Exception {
		iTunesService.getLibrary().getSession().controlPrev();		
	}
}
