/*
 * Reads a volume level or sets one, reporting whether setting succeeded.
 */
package com.cydero.remot.wifi.sonos;

public interface Volume {
	int getVolume();
	boolean controlVolume(int volume);
}
