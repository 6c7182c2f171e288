/*
 * Sends a context-menu command to the connected iTunes session.
 */
package com.cydero.remot.wifi.apple.itunes.control;

public class MenuAction extends ITunesRemoteAction<Void, Void, Void, Void> {

	public MenuAction() {
		// Passes a null params array rather than an empty one.
		super(null, null, null);
	}

	@Override
	public void execute(Void... unused) throws Exception {
		iTunesService.getLibrary().getSession().contextmenu();		
	}
}
