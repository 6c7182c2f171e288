/*
 * Holds one entry of a VLC folder listing as Jackson binds it, and classifies the entry by its
 * type and extension. getExtension prefers the reported extension, and otherwise takes the text
 * after the last dot of the name or path. isAudio, isVideo and isPlayable match that extension
 * against fixed lowercase lists and never match a directory. getMrl builds a locator when VLC sent
 * no uri.
 */
package com.cydero.remot.wifi.vlc.model;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An entry of a folder listing from VLC's HTTP interface (browse.json): a file or a folder, with
 * its path and the media resource locator VLC plays it from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class File {

    /**
     * Entries are lowercase and compared exactly, which is why getExtension lowercases its result.
     */
    private static final String[] AUDIO = {"mp3", "flac", "ogg", "oga", "wav", "wma", "m4a", "aac", "opus", "ape", "mka", "aiff"};
    private static final String[] VIDEO = {"avi", "mkv", "mp4", "m4v", "mov", "wmv", "mpg", "mpeg", "flv", "webm", "ts", "ogv", "3gp", "divx", "vob"};
    private static final String[] PLAYLIST = {"m3u", "m3u8", "pls", "xspf", "asx", "iso"};

    @JsonProperty("type")
    private String type;
    @JsonProperty("size")
    private Long size;
    @JsonProperty("date")
    private String date;
    @JsonProperty("path")
    private String path;
    @JsonProperty("name")
    private String name;
    @JsonProperty("extension")
    private String extension;
    /**
     * Filled from the JSON key "uri", not "mrl".
     */
    @JsonProperty("uri")
    private String mrl;

    public File() {
    }

    public File(String type, Long size, String date, String path, String name, String extension) {
        this.type = type;
        this.size = size;
        this.date = date;
        this.path = path;
        this.name = name;
        this.extension = extension;
    }

    public String getType() {
        return type;
    }

    public Long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /** The locator VLC plays: the given uri, else a file URI made from the path. */
    public String getMrl() {
        if (mrl != null) {
            return mrl;
        }
        return path == null ? null : "file://" + (path.startsWith("/") ? "" : "/") + path.replace('\\', '/');
    }

    public String getExtension() {
        if (extension != null) {
            return extension.toLowerCase(Locale.US);
        }
        // With no reported extension the name is used, else the path. "Song.FLAC" gives "flac",
        // and text without a dot gives "".
        String n = name != null ? name : path;
        int dot = n == null ? -1 : n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.US);
    }

    public boolean isDirectory() {
        return "dir".equals(type) || "directory".equals(type);
    }

    public boolean isAudio() {
        return !isDirectory() && contains(AUDIO, getExtension());
    }

    public boolean isVideo() {
        return !isDirectory() && contains(VIDEO, getExtension());
    }

    /** Audio, video or a playlist file. */
    public boolean isPlayable() {
        // Playlist extensions count as playable even though they are neither audio nor video.
        return isAudio() || isVideo() || (!isDirectory() && contains(PLAYLIST, getExtension()));
    }

    private static boolean contains(String[] list, String value) {
        for (String s : list) {
            if (s.equals(value)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return name + " (" + path + ")";
    }
}
