// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: the bridge's own settings.
package com.philips.lighting.model;

public class PHBridgeConfiguration {
    private final String ipAddress;
    private final String name;

    public PHBridgeConfiguration(String ipAddress, String name) {
        this.ipAddress = ipAddress;
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }
}
