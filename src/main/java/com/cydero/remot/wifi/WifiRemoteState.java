/*
 * Holds a snapshot of what a remote reports about playback and sound: track status, repeat and
 * shuffle modes, mute, crossfade, loudness, volume, treble, bass, balance, aspect ratio and
 * per-unit volumes. It is a plain Serializable bean whose getters and setters read and write the
 * fields without checks or side effects.
 */
package com.cydero.remot.wifi;

import java.io.Serializable;
import java.util.Map;

public class WifiRemoteState implements Serializable {

    /**
     * Possible trackStatus values. They are distinct from the mode codes below, so one int field
     * cannot confuse a status with a mode.
     */
    public static final int STATUS_PLAYING = 0x1;
    public static final int STATUS_PAUSED = 0x2;
    public static final int STATUS_STOPPED = 0x3;

    /**
     * MODE_REPEAT is the default for repeatMode. Shuffle is kept separately as a boolean, and
     * nothing in this class reads MODE_SHUFFLE.
     */
    public static final int MODE_REPEAT = 0x4;
    public static final int MODE_SHUFFLE = 0x5;

    public int getTrackStatus() {
        return trackStatus;
    }

    public void setTrackStatus(int trackStatus) {
        this.trackStatus = trackStatus;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isCrossfade() {
        return crossfade;
    }

    public void setCrossfade(boolean crossfade) {
        this.crossfade = crossfade;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getTreble() {
        return treble;
    }

    public void setTreble(int treble) {
        this.treble = treble;
    }

    public int getBass() {
        return bass;
    }

    public void setBass(int bass) {
        this.bass = bass;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public boolean isLoudness() {
        return loudness;
    }

    public void setLoudness(boolean loudness) {
        this.loudness = loudness;
    }

    public Map<String, Integer> getUnitsVolume() {
        return unitsVolume;
    }

    public void setUnitsVolume(Map<String, Integer> unitsVolume) {
        this.unitsVolume = unitsVolume;
    }

    /**
     * A new state reports stopped, repeat mode and every flag off. The levels start at 0, and
     * unitsVolume and aspectRatio stay null until they are set.
     */
    private int trackStatus = STATUS_STOPPED;
    private int repeatMode = MODE_REPEAT;
    private boolean shuffle = false;
    private boolean muted = false;
    private boolean crossfade = false;
    private int volume;
    private int treble;
    private int bass;
    private int balance;
    private boolean loudness = false;

    /**
     * Maps a unit id to that unit's volume level, in the same form as WifiRemote.setUnitVolume
     * takes them; it is null until setUnitsVolume is called.
     */
    private Map<String, Integer> unitsVolume;

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    private String aspectRatio;

}
