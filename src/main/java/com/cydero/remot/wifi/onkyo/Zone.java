/*
 * Lists the receiver zones, each pairing a display name with the query string that asks that zone
 * for its power state.
 */
package com.cydero.remot.wifi.onkyo;

public enum Zone {

    MAIN("Main Zone", "PWRQSTN"),
    ZONE2("Zone 2", "ZPWQSTN"),
    ZONE3("Zone 3", "PW3QSTN"),
    ZONE4("Zone 4", "PW4QSTN");

    private String description;
    private String pingCmd;

    private Zone(String zoneDesc, String zonePing) {
        description = zoneDesc;
        pingCmd = zonePing;
    }

    public String getDescription() {
        return description;
    }

    public String getPingCmd() {
        return pingCmd;
    }
}
