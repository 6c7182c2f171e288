/*
 * Sends a next-track command to the connected iTunes session.
 */
package com.cydero.remot.wifi.apple.itunes.control;

public class NextAction extends ITunesRemoteAction<Void, Void, Void, Void> {

	public NextAction() {
		super(null, null, new Void[]{});
	}

	@Override
	public void execute(Void... unused) throws Exception {
		iTunesService.getLibrary().getSession().controlNext();		
	}
}
