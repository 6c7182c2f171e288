/*
 * Stand-in for the MPD client library: a stored playlist.
 */
package org.a0z.mpd.item;

public class PlaylistFile extends FilesystemTreeEntry {
    public PlaylistFile(String path) {
        super(path);
    }
}
