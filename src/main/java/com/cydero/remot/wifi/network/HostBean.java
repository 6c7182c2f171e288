package com.cydero.remot.wifi.network;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A host found on the network. hardwareAddress stays all zeros until a MAC is known, and
 * deviceType 0 marks the gateway, which scanners do not report.
 */
public class HostBean {

    public int deviceType = 1;
    public int responseTime = 0;
    public String ipAddress = null;
    public String hostname = null;
    public String hardwareAddress = MacAddress.NOMAC;
    public ArrayList<Integer> portsOpen = null;
    public HashMap<Integer, String> banners = null;

    @Override
    public String toString() {
        return "HostBean{" + ipAddress + ", " + hostname + ", " + hardwareAddress + ", ports=" + portsOpen + "}";
    }
}
