/*
 * Track info that counts as a playlist item exactly when its track number is not -1.
 */
package com.cydero.remot.wifi.vlc.model;

import com.cydero.remot.wifi.TrackInfo;

public class VlcTrackInfo
        extends TrackInfo
{
    public static final int NO_TRACK_NUMBER = -1;

    public boolean isPlaylistItem()
    {
        return getTrackNumber() != -1;
    }
}
