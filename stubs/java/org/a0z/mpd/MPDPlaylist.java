/*
 * Stand-in for the MPD client library: the play queue as last read with "playlistinfo".
 */
package org.a0z.mpd;

import org.a0z.mpd.item.Music;

import java.util.ArrayList;
import java.util.List;

public class MPDPlaylist {

    private final List<Music> musicList;

    MPDPlaylist(List<Music> musicList) {
        this.musicList = musicList;
    }

    public List<Music> getMusicList() {
        return new ArrayList<Music>(musicList);
    }
}
