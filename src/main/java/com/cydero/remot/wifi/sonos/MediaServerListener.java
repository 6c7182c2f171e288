/*
 * Callback that receives the whole current collection of media servers when it changes.
 */
package com.cydero.remot.wifi.sonos;

import java.util.Collection;

public interface MediaServerListener {
	void serversChanged(Collection<MediaServer> servers);
}
