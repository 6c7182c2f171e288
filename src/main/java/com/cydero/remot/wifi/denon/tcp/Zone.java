/*
 * Lists the zones a device can be controlled in, each with a display name and the query string
 * sent to ask for that zone's power state.
 */
package com.cydero.remot.wifi.denon.tcp;

public enum Zone {
    _NOZONE_("Dummy", " "),
    MAIN("Main Zone", "PWRQSTN"),
    ZONE2("Zone 2", "ZPWQSTN"),
    ZONE3("Zone 3", "PW3QSTN"),
    ZONE4("Zone 4", "PW4QSTN"),
    ZONE5("Zone 5", "PW5QSTN"),
    ZONE6("Zone 6", "PW6QSTN"),
    ZONE7("Zone 7", "PW7QSTN"),
    ZONE8("Zone 8", "PW8QSTN"),
    ZONE9("Zone 9", "PW9QSTN");

    private String description;
    private String pingCmd; //the command to send to request the power state

    Zone(String description, String pingCmd) {
        this.description = description;
        this.pingCmd = pingCmd;
    }

    public String getDescription() {
        return description;
    }

    public String getPingCmd() {
        return pingCmd;
    }

    /**
     * Adds the ordinal to the name's String hash, giving a value that is the same on every run.
     * MAIN gives 1 + 2358713 = 2358714. The extra-key ids in DenonWifiRemote are built from values
     * of this kind.
     */
    public int _hashCode() {
        int result = ordinal();
        result = result
                + ((name() == null) ? 0 : name().hashCode());
        return result;
    }

}
