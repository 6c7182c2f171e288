package com.cydero.remot.wifi.nest.API;

/** A Nest access token and when it expires (ms since the epoch). */
public class AccessToken {
    private final String token;
    private final long expiresIn;

    public AccessToken(String token, long expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
    }

    public String getToken() {
        return token;
    }
}
