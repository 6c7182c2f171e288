// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: the lights under one tag (a group on the bulbs).
package lifx.java.android.light;

import lifx.java.android.entities.internal.LFXTarget;

public class LFXTaggedLightCollection extends LFXLightCollection {
    private final String tag;

    public LFXTaggedLightCollection(String tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public LFXTarget getTarget() {
        return new LFXTarget(LFXTarget.LFXTargetType.TAG, tag);
    }

    @Override
    public String toString() {
        return "tag " + label;
    }
}
