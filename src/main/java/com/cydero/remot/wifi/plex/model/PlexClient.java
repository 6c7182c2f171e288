package com.cydero.remot.wifi.plex.model;

import com.google.gson.annotations.SerializedName;

/** A player listed by a server's /clients, as Gson reads it. */
public class PlexClient {

    @SerializedName("name")
    private String mName;
    @SerializedName("host")
    private String mHost;
    @SerializedName("address")
    private String mAddress;
    @SerializedName("port")
    private int mPort;
    @SerializedName("machineIdentifier")
    private String mMachineIdentifier;
    @SerializedName("protocol")
    private String mProtocol;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMachineIdentifier() {
        return mMachineIdentifier;
    }

    public void setMachineIdentifier(String machineIdentifier) {
        mMachineIdentifier = machineIdentifier;
    }

    public int getPort() {
        return mPort;
    }

    /** The player's address, else its host name. */
    public String getAddress() {
        return mAddress != null ? mAddress : mHost;
    }

    /** Players speaking the "plex" remote protocol take commands directly. */
    public boolean supportsPlexRemoteProtocol() {
        return "plex".equals(mProtocol);
    }

    public String getUrl() {
        return "http://" + getAddress() + ":" + mPort;
    }

    @Override
    public String toString() {
        return mName + " (" + mMachineIdentifier + ") " + getUrl();
    }
}
