package com.cydero.remot.wifi.plex.model;

import com.google.gson.annotations.SerializedName;

/** A library section listed by a server's /library/sections, as Gson reads it. */
public class PlexSection {

    @SerializedName("key")
    private String mKey;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("type")
    private String mType;

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }
}
