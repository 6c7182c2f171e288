/*
 * Stand-in for Google Cast's CastDevice (com.google.android.gms.cast, the Cast SDK of Play
 * services, not served): the Cast device a media route stands for (its id, name, address and
 * port), read from the route's extras.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CastDevice {

    public static final String EXTRA_KEY = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;
    private final String host;
    private final int port;

    public CastDevice(String deviceId, String friendlyName, String host, int port) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.host = host;
        this.port = port;
    }

    /** The device carried in a route's extras, or null when there is none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_KEY) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_KEY), extras.getString(EXTRA_KEY + ".NAME"),
                extras.getString(EXTRA_KEY + ".HOST"), extras.getInt(EXTRA_KEY + ".PORT"));
    }

    /** Puts this device into a route's extras, the way getFromBundle reads it. */
    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_KEY, deviceId);
        extras.putString(EXTRA_KEY + ".NAME", friendlyName);
        extras.putString(EXTRA_KEY + ".HOST", host);
        extras.putInt(EXTRA_KEY + ".PORT", port);
    }

    /** Null when the device's address is not known. */
    public InetAddress getIpAddress() throws UnknownHostException {
        return host == null ? null : InetAddress.getByName(host);
    }

    public int getServicePort() {
        return port;
    }

    @Override
    public String toString() {
        return "CastDevice{" + friendlyName + " (" + deviceId + ")}";
    }
}
