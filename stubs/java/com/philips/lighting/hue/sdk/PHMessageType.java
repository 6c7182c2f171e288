// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: the codes it reports.
package com.philips.lighting.hue.sdk;

public class PHMessageType {
    public static final int LIGHTS_CACHE_UPDATED = 1;
    public static final int SCENE_CACHE_UPDATED = 2;
    public static final int BRIDGE_NOT_RESPONDING = 46;
    public static final int BRIDGE_NOT_FOUND = 1157;
    public static final int PUSHLINK_AUTHENTICATION_FAILED = 1158;
}
