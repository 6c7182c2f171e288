/*
 * Stand-in for the MPD client library: a folder of the music database. Its content is filled by
 * MPD.refreshDirectory from the answer to "lsinfo".
 */
package org.a0z.mpd.item;

import java.util.ArrayList;
import java.util.List;

public class Directory extends FilesystemTreeEntry {

    private final List<Directory> directories = new ArrayList<Directory>();
    private final List<Music> files = new ArrayList<Music>();
    private final List<PlaylistFile> playlistFiles = new ArrayList<PlaylistFile>();

    private Directory(String path) {
        super(path);
    }

    /** The database root (path ""). */
    public static Directory getRoot() {
        return new Directory("");
    }

    /** A folder below this one; name may hold several parts separated by '/'. */
    public Directory makeChildDirectory(String name) {
        return new Directory(fullPath.isEmpty() ? name : fullPath + "/" + name);
    }

    @Override
    public String getName() {
        return fullPath.isEmpty() ? null : super.getName();
    }

    public synchronized void setContent(List<String> lines) {
        directories.clear();
        playlistFiles.clear();
        files.clear();
        for (String line : lines) {
            if (line.startsWith("directory: ")) {
                directories.add(new Directory(line.substring("directory: ".length())));
            } else if (line.startsWith("playlist: ")) {
                playlistFiles.add(new PlaylistFile(line.substring("playlist: ".length())));
            }
        }
        files.addAll(Music.parse(lines));
    }

    public synchronized List<Directory> getDirectories() {
        return new ArrayList<Directory>(directories);
    }

    public synchronized List<Music> getFiles() {
        return new ArrayList<Music>(files);
    }

    public synchronized List<PlaylistFile> getPlaylistFiles() {
        return new ArrayList<PlaylistFile>(playlistFiles);
    }
}
