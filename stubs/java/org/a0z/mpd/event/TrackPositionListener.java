/*
 * Stand-in for the MPD client library: told the elapsed time of the playing song.
 */
package org.a0z.mpd.event;

import org.a0z.mpd.MPDStatus;

public interface TrackPositionListener {
    void trackPositionChanged(MPDStatus status);
}
