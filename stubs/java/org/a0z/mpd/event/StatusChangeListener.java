/*
 * Stand-in for the MPD client library: told what changed between two status polls.
 */
package org.a0z.mpd.event;

import org.a0z.mpd.MPDStatus;

public interface StatusChangeListener {
    void connectionStateChanged(boolean connected, boolean connectionFailed);
    void libraryStateChanged(boolean isUpdating, boolean dbChanged);
    void playlistChanged(MPDStatus mpdStatus, int oldPlaylistVersion);
    void randomChanged(boolean random);
    void repeatChanged(boolean repeating);
    void stateChanged(MPDStatus mpdStatus, int oldState);
    void stickerChanged(MPDStatus mpdStatus);
    void trackChanged(MPDStatus mpdStatus, int oldTrack);
    void volumeChanged(MPDStatus mpdStatus, int oldVolume);
}
