/*
 * Event carrying the single token from a finished authorization.
 */
package com.cydero.remot.wifi.ottoevents;

public class NestAuthComplete {

    public String token = "";

    public NestAuthComplete(String token) {
        super();
        this.token = token;
    }

}
