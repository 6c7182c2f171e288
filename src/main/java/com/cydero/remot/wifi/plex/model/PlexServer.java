package com.cydero.remot.wifi.plex.model;

/** A Plex Media Server that answered GDM discovery. */
public class PlexServer {

    private final String mName;
    private final String mResourceId;
    private final String mAddress;
    private final int mPort;

    public PlexServer(String name, String resourceId, String address, int port) {
        mName = name;
        mResourceId = resourceId;
        mAddress = address;
        mPort = port;
    }

    public String getName() {
        return mName;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    /** "http://address:port", the base of the server's HTTP API. */
    public String getUrl() {
        return "http://" + mAddress + ":" + mPort;
    }

    @Override
    public String toString() {
        return mName + " (" + mResourceId + ") " + getUrl();
    }
}
