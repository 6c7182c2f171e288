/*
 * Event carrying the IP address, port, MAC address, name, remote type and extra data of a paired
 * device, all held as public mutable fields.
 */
package com.cydero.remot.wifi.ottoevents;

import com.cydero.remot.wifi.RemoteType;

public class AppleTvPairedEvent {

    public String ip;
    public String port;
    public String macAddress;
    public String name;
    public String extraData;

    public RemoteType type;

    /**
     * The arguments put type before extraData, unlike the field order.
     */
    public AppleTvPairedEvent(String ip, String port, String macAddress, String name, RemoteType type,
                              String extraData) {
        super();
        this.ip = ip;
        this.port = port;
        this.macAddress = macAddress;
        this.name = name;
        this.type = type;
        this.extraData = extraData;
    }

}
