/*
 * Holds one folder's identity, title and contents. The title is also its sort key, and the
 * contents are kept as the lists a remote hands in.
 */
package com.cydero.remot.wifi;

import java.util.ArrayList;

/**
 * A browsable folder of a Wi-Fi remote: child folders and tracks. Both lists stay null until a
 * remote sets them. Folders sort by title.
 */
public class WifiFolder extends ImageHoldingObject implements Comparable<WifiFolder> {

    private String id;
    private String title;
    private String subtitle;
    private ArrayList<WifiFolder> childFolders;
    private ArrayList<TrackInfo> tracks;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ArrayList<WifiFolder> getChildFolders() {
        return childFolders;
    }

    public void setChildFolders(ArrayList<WifiFolder> childFolders) {
        this.childFolders = childFolders;
    }

    public ArrayList<TrackInfo> getTracks() {
        return tracks;
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller show through.
     */
    public void setTracks(ArrayList<TrackInfo> tracks) {
        this.tracks = tracks;
    }

    /**
     * Compares titles ignoring case, with a null title counted as empty. So "abc" sorts before
     * "ABD", and an untitled folder sorts first.
     */
    @Override
    public int compareTo(WifiFolder another) {
        String mine = title == null ? "" : title;
        String theirs = another.title == null ? "" : another.title;
        return mine.compareToIgnoreCase(theirs);
    }
}
