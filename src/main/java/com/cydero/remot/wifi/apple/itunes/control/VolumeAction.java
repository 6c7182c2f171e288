/*
 * Holds either a fixed level or a direction: each constructor sets one and leaves the other null,
 * and execute chooses its path by whether direction is null. The direction path starts from the
 * volume in the remote's cached status, not from a fresh query.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import com.cydero.remot.wifi.apple.itunes.AppleTvWiFiRemote;
import com.cydero.remot.wifi.itunes.network.http.daap.Status;

/**
 * Sets the volume (0..100) to a level, or moves it one step of 5 up or down from the level in the
 * remote's last status.
 */
public class VolumeAction extends ITunesRemoteAction<Void, Void, Void, Void> {

    public enum VolumeDirection { UP, DOWN }

    public static final int STEP = 5;

    private final Integer level;
    private final VolumeDirection direction;

    public VolumeAction(int level) {
        super(null, null, new Void[]{});
        this.level = level;
        this.direction = null;
    }

    public VolumeAction(VolumeDirection direction) {
        super(null, null, new Void[]{});
        this.level = null;
        this.direction = direction;
    }

    @Override
    public void execute(Void... params) throws Exception {
        long target;
        if (direction == null) {
            target = level;
        } else {
            Status status = ((AppleTvWiFiRemote) wifiRemote).getiTunesStatus();
            // With no status yet the step starts from 0, so UP sends 5.
            long current = status == null ? 0 : status.getVolume();
            target = current + (direction == VolumeDirection.UP ? STEP : -STEP);
            // From 98, UP gives 103 and is cut to 100; from 3, DOWN gives -2 and becomes 0.
            target = Math.max(0, Math.min(100, target));
        }
        iTunesService.getLibrary().getSession().controlVolume(target);
    }
}
