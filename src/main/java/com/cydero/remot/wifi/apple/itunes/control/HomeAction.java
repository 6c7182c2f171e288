/*
 * Sends a home command to the connected iTunes session.
 */
package com.cydero.remot.wifi.apple.itunes.control;

public class HomeAction extends ITunesRemoteAction<Void, Void, Void, Void> {

	public HomeAction() {
		// Passes a null params array rather than an empty one.
		super(null, null, null);
	}

	@Override
	public void execute(Void... unused) throws Exception {
		iTunesService.getLibrary().getSession().home();		
	}
}
