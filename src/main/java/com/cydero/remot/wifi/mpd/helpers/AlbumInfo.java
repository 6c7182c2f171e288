package com.cydero.remot.wifi.mpd.helpers;

/**
 * The album of a song: artist, album name and the database folder holding the song, where a cover
 * file lies.
 */
public class AlbumInfo {

    private final String artist;
    private final String album;
    private final String path;

    public AlbumInfo(String artist, String album, String path) {
        this.artist = artist;
        this.album = album;
        this.path = path;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return artist + " - " + album + " (" + path + ")";
    }
}
