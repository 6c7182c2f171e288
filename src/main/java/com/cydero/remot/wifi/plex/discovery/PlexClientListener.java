/*
 * Callback that is handed a PlexClient when discovery finds one.
 */
package com.cydero.remot.wifi.plex.discovery;

import com.cydero.remot.wifi.plex.model.PlexClient;

public interface PlexClientListener {
	public void onClientFound(final PlexClient client);
}
