/*
 * A named playlist node that is both a list of PlaylistItem children and a PlaylistItem itself, so
 * playlists can nest. It is never the current item and shows no second text line.
 */
package com.cydero.remot.wifi.vlc.model;

import java.util.ArrayList;

/** A node of VLC's playlist tree: its tracks and nested playlists, in order. */
public class Playlist extends ArrayList<PlaylistItem> implements PlaylistItem {

    private final int id;
    private final String name;

    public Playlist(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CharSequence getText1() {
        return name;
    }

    @Override
    public CharSequence getText2() {
        return null;
    }

    @Override
    public boolean isCurrent() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality replaces ArrayList's content comparison. Two playlists with the same
        // children stay distinct, and the hash stays stable while children change.
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
