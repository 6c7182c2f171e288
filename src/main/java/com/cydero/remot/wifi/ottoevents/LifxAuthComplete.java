/*
 * Event holding access and refresh tokens from a finished authorization; creating one writes a
 * debug log line.
 */
package com.cydero.remot.wifi.ottoevents;

import com.cydero.remot.wifi.util.Debug;

public class LifxAuthComplete {

    public String authToken = "";
    public String refreshToken = "";

    public LifxAuthComplete(String authToken, String refreshToken) {
        super();
        Debug.d("#LIFX OTTO AUTH RECEIVED");
        this.authToken = authToken;
        this.refreshToken = refreshToken;

    }

}
