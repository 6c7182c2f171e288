// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: a bridge's address and the user name to use on it.
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {
    private String ipAddress;
    private String macAddress;
    private String username;

    public PHAccessPoint() {
    }

    public PHAccessPoint(String ipAddress, String username, String macAddress) {
        this.ipAddress = ipAddress;
        this.username = username;
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
