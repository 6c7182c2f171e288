/*
 * Discovery contract: find() starts a search, and results go to the PlexServerListener given
 * through setListener.
 */
package com.cydero.remot.wifi.plex.discovery;

import com.cydero.remot.wifi.plex.Shutdownable;

public interface PlexFinder extends Shutdownable {

	public void find();
	
	public void setListener(final PlexServerListener listener);
}
