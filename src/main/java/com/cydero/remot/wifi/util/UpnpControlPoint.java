package com.cydero.remot.wifi.util;

import org.cybergarage.upnp.ControlPoint;

public class UpnpControlPoint {

    private static ControlPoint cp = null;

    /**
     * Lazily creates the shared ControlPoint on first call; the null check is unsynchronized.
     */
    public static ControlPoint getControlPoint() {
        if (cp == null) {
            cp = new ControlPoint();

        }
        return cp;
    }

}
