package com.cydero.remot.wifi.itunes.control;

/**
 * Action responsible for issuing a control->prev to an active {@link com.cydero.remot.wifi.itunes.ITunesWiFiRemote ITunesWiFiRemote}
 * 
 */
public class PreviousAction extends
		ITunesRemoteAction<Void, Void, Void, Void> {

	/**
	 * Constructor
	 */
	public PreviousAction() {
		super(null, null);
	}

	@Override
	public void execute(Void... params) throws Exception {
		// Sent through the current library session; there is no listener and no result.
		iTunesService.getLibrary().getSession().controlPrev();
	}

}
