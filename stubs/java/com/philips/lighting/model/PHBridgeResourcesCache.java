// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: the lights, scenes and settings last read from the bridge.
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeResourcesCache {
    private final List<PHLight> lights = new ArrayList<>();
    private final List<PHScene> scenes = new ArrayList<>();
    private PHBridgeConfiguration configuration;

    public synchronized List<PHLight> getAllLights() {
        return new ArrayList<>(lights);
    }

    public synchronized List<PHScene> getAllScenes() {
        return new ArrayList<>(scenes);
    }

    public PHBridgeConfiguration getBridgeConfiguration() {
        return configuration;
    }

    public synchronized void update(List<PHLight> newLights, List<PHScene> newScenes, PHBridgeConfiguration config) {
        lights.clear();
        lights.addAll(newLights);
        scenes.clear();
        scenes.addAll(newScenes);
        configuration = config;
    }
}
