/*
 * A mutable bean for one VLC playlist entry or playing item, filled through setters.
 * TEXT_ELEMENTS_MAP lets a parser set a meta field by its VLC name through reflection, for example
 * TEXT_ELEMENTS_MAP.get("artist").invoke(track, value). getText1 and getText2 supply the display
 * lines. isVideo and isAudio classify the entry by the extension of its uri, or of its name when
 * there is no uri.
 */
package com.cydero.remot.wifi.vlc.model;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A playlist entry or the playing item of VLC, with the meta fields VLC reports for it.
 */
public class Track implements PlaylistItem, Serializable {

    /** VLC's meta field names mapped to the String setters that take them. */
    public static final Map<String, Method> TEXT_ELEMENTS_MAP;

    static {
        // A LinkedHashMap keeps the fields in the order listed below when the map is iterated.
        Map<String, Method> map = new LinkedHashMap<String, Method>();
        String[][] fields = {{"title", "setTitle"}, {"artist", "setArtist"}, {"album", "setAlbum"},
                {"genre", "setGenre"}, {"artwork_url", "setArtUrl"}, {"track_number", "setTrackNumber"}};
        for (String[] field : fields) {
            try {
                // Each listed setter must be public and take one String. If one is missing, class
                // initialization fails with this IllegalStateException as the cause.
                map.put(field[0], Track.class.getMethod(field[1], String.class));
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        TEXT_ELEMENTS_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Lowercase extensions, compared exactly against the lowercased result of extension().
     */
    private static final String[] VIDEO = {"avi", "mkv", "mp4", "m4v", "mov", "wmv", "mpg", "mpeg", "flv", "webm", "ts", "ogv", "3gp"};

    private int id;
    private boolean current;
    private String uri;
    private String name;
    private int duration;
    private String title;
    private String artist;
    private String album;
    private String genre;
    private String artUrl;
    private String trackNumber;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public void setArtUrl(String artUrl) {
        this.artUrl = artUrl;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    /** The title, else the name. */
    @Override
    public CharSequence getText1() {
        // An empty title also falls back to the name, and a missing name gives "", so the result
        // is never null.
        return title != null && title.length() > 0 ? title : name != null ? name : "";
    }

    /** The artist, never null. */
    @Override
    public CharSequence getText2() {
        return artist != null ? artist : "";
    }

    public boolean isVideo() {
        String ext = extension();
        for (String v : VIDEO) {
            if (v.equals(ext)) return true;
        }
        return false;
    }

    /** Anything playing that is not a video. */
    public boolean isAudio() {
        // A track with neither uri nor name is neither audio nor video.
        return (uri != null || name != null) && !isVideo();
    }

    private String extension() {
        String s = uri != null ? uri : name;
        int dot = s == null ? -1 : s.lastIndexOf('.');
        return dot < 0 ? "" : s.substring(dot + 1).toLowerCase(Locale.US);
    }

    @Override
    public String toString() {
        return "Track{id=" + id + ", name='" + name + "', title='" + title + "', artist='" + artist + "'}";
    }
}
