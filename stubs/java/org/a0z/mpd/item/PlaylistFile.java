package org.a0z.mpd.item;

/** Stand-in for the MPD client library: a stored playlist. */
public class PlaylistFile extends FilesystemTreeEntry {
    public PlaylistFile(String path) {
        super(path);
    }
}
