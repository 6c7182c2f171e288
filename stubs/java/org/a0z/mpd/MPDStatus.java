/*
 * Stand-in for the MPD client library: the answer to "status".
 */
package org.a0z.mpd;

import java.util.List;

/**
 * Reads a "status" answer line by line as "key: value". Lines without ": " and unknown keys are
 * skipped. A value that fails to parse leaves that field at its default: -1 for volume and song,
 * STATE_UNKNOWN for state, 0 otherwise. "time" gives elapsed and total seconds, and any
 * "updating_db" line sets updating.
 */
public class MPDStatus {

    public static final int STATE_PLAYING = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_UNKNOWN = 3;

    private int volume = -1;
    private boolean repeat, random, updating;
    private int playlistVersion, playlistLength, state = STATE_UNKNOWN, crossfade;
    private int songPos = -1, songId = -1;
    private long elapsedTime, totalTime;

    public MPDStatus() {
    }

    public MPDStatus(List<String> lines) {
        for (String line : lines) {
            int colon = line.indexOf(": ");
            if (colon < 0) continue;
            String key = line.substring(0, colon), value = line.substring(colon + 2);
            try {
                switch (key) {
                    case "volume": volume = Integer.parseInt(value); break;
                    case "repeat": repeat = "1".equals(value); break;
                    case "random": random = "1".equals(value); break;
                    case "playlist": playlistVersion = Integer.parseInt(value); break;
                    case "playlistlength": playlistLength = Integer.parseInt(value); break;
                    case "xfade": crossfade = Integer.parseInt(value); break;
                    case "song": songPos = Integer.parseInt(value); break;
                    case "songid": songId = Integer.parseInt(value); break;
                    case "updating_db": updating = true; break;
                    case "state":
                        state = "play".equals(value) ? STATE_PLAYING : "stop".equals(value) ? STATE_STOPPED
                                : "pause".equals(value) ? STATE_PAUSED : STATE_UNKNOWN;
                        break;
                    case "time": {
                        String[] t = value.split(":");
                        elapsedTime = Long.parseLong(t[0]);
                        if (t.length > 1) totalTime = Long.parseLong(t[1]);
                        break;
                    }
                    default: break;
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public int getVolume() { return volume; }
    public boolean isRepeat() { return repeat; }
    public boolean isRandom() { return random; }
    public boolean isUpdating() { return updating; }
    public int getPlaylistVersion() { return playlistVersion; }
    public int getPlaylistLength() { return playlistLength; }
    public int getState() { return state; }
    public boolean isState(int state) { return this.state == state; }
    public int getCrossfade() { return crossfade; }
    public int getSongPos() { return songPos; }
    public int getSongId() { return songId; }
    public long getElapsedTime() { return elapsedTime; }
    public long getTotalTime() { return totalTime; }

    @Override
    public String toString() {
        return "volume: " + volume + ", repeat: " + repeat + ", random: " + random + ", state: " + state
                + ", song: " + songPos + ", time: " + elapsedTime + "/" + totalTime;
    }
}
