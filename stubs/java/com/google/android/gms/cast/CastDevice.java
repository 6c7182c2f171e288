/*
 * Stand-in for Google Cast's CastDevice (com.google.android.gms.cast, the Cast SDK of Play
 * services, not served): the Cast device a media route stands for, read from the route's extras.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    public static final String EXTRA_KEY = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** The device carried in a route's extras, or null when there is none. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_KEY) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_KEY), extras.getString(EXTRA_KEY + ".NAME"));
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String toString() {
        return "CastDevice{" + friendlyName + " (" + deviceId + ")}";
    }
}
