// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: one light known to the bridge.
package com.philips.lighting.model;

public class PHLight {
    private final String identifier;
    private final String name;
    private final String modelNumber;
    private final PHLightState lastKnownLightState;

    public PHLight(String identifier, String name, String modelNumber, PHLightState state) {
        this.identifier = identifier;
        this.name = name;
        this.modelNumber = modelNumber;
        this.lastKnownLightState = state;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public PHLightState getLastKnownLightState() {
        return lastKnownLightState;
    }
}
