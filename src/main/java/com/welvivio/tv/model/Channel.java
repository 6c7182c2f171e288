/*
 * Data holder for one channel: id, name, logo URL, favorite flag, list position and its shows. Its
 * fields are filled one by one through the setters, either from the listings reply or by
 * loadFromCursor from a table row. shows starts as an empty list, not null. getShows returns that
 * same list, so a caller that adds to it changes the channel.
 */
package com.welvivio.tv.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A TV channel of the listings, with its shows. Read from the listings reply (Jackson) and from
 * TVDb's channel table.
 */
public class Channel {

    private int id;

    private String name;

    private String logoUrl;

    private boolean favorite;

    private int position;

    private ArrayList<Show> shows = new ArrayList<Show>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ArrayList<Show> getShows() {
        return shows;
    }

    /**
     * Replaces the list reference outright; passing null makes getShows return null.
     */
    public void setShows(ArrayList<Show> shows) {
        this.shows = shows;
    }

    /**
     * Cursor must expose columns id, name, logo, favorite and position.
     */
    public void loadFromCursor(Cursor cursor) {
        // Reads only the row the cursor is currently on; the caller positions it first.
        setId(cursor.getInt(cursor.getColumnIndex("id")));
        setName(cursor.getString(cursor.getColumnIndex("name")));
        setLogoUrl(cursor.getString(cursor.getColumnIndex("logo")));
        // Favorite is stored as an integer, and only exactly 1 reads as true, so 0, 2 or any other
        // value gives false.
        setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) == 1);
        setPosition(cursor.getInt(cursor.getColumnIndex("position")));
    }
}
