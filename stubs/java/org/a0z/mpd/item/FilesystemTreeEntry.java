/*
 * Stand-in for the MPD client library: an entry of the music database, named by its path.
 */
package org.a0z.mpd.item;

public abstract class FilesystemTreeEntry {

    protected String fullPath;

    protected FilesystemTreeEntry(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }

    /** The last part of the path. */
    public String getName() {
        if (fullPath == null) return null;
        int slash = fullPath.lastIndexOf('/');
        return slash < 0 ? fullPath : fullPath.substring(slash + 1);
    }
}
