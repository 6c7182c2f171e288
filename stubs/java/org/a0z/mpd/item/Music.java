/*
 * Stand-in for the MPD client library: one song, read from "file: ..." answer blocks.
 */
package org.a0z.mpd.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds songs from MPD-style "key: value" answer lines: parse starts a song at each file line,
 * skips directory and playlist entries, and hands other tags to set, which ignores unparsable
 * numbers.
 */
public class Music extends FilesystemTreeEntry {

    private String artist, albumArtist, album, title;
    private int songId = -1, pos = -1;

    public Music(String file) {
        super(file);
    }

    /** Splits lines into songs: each "file:" line starts a new one. Other entries are skipped. */
    public static List<Music> parse(List<String> lines) {
        List<Music> list = new ArrayList<Music>();
        Music current = null;
        for (String line : lines) {
            int colon = line.indexOf(": ");
            if (colon < 0) continue;
            String key = line.substring(0, colon), value = line.substring(colon + 2);
            if (key.equals("file")) {
                current = new Music(value);
                list.add(current);
            } else if (key.equals("directory") || key.equals("playlist")) {
                current = null;
            } else if (current != null) {
                current.set(key, value);
            }
        }
        return list;
    }

    void set(String key, String value) {
        try {
            switch (key) {
                case "Artist": artist = value; break;
                case "AlbumArtist": albumArtist = value; break;
                case "Album": album = value; break;
                case "Title": title = value; break;
                case "Id": songId = Integer.parseInt(value); break;
                case "Pos": pos = Integer.parseInt(value); break;
                default: break;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    public String getFilename() { return fullPath; }
    public String getArtist() { return artist; }
    public String getAlbumArtistOrArtist() { return albumArtist != null ? albumArtist : artist; }
    public String getAlbum() { return album; }
    /** The title tag, else the file name. */
    public String getTitle() { return title != null ? title : getName(); }
    public int getSongId() { return songId; }
    public int getPos() { return pos; }

    @Override
    public String toString() {
        return getTitle() + " (" + fullPath + ")";
    }
}
