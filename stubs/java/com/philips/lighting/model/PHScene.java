// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: a scene stored on the bridge.
package com.philips.lighting.model;

public class PHScene {
    private final String sceneIdentifier;
    private final String name;

    public PHScene(String sceneIdentifier, String name) {
        this.sceneIdentifier = sceneIdentifier;
        this.name = name;
    }

    public String getSceneIdentifier() {
        return sceneIdentifier;
    }

    public String getName() {
        return name;
    }
}
