// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: what a command is addressed to, one light (by device id) or a tag.
package lifx.java.android.entities.internal;

public class LFXTarget {
    public enum LFXTargetType {
        BROADCAST, DEVICE, TAG
    }

    private final LFXTargetType type;
    private final String id;

    public LFXTarget(LFXTargetType type, String id) {
        this.type = type;
        this.id = id;
    }

    public LFXTargetType getTargetType() {
        return type;
    }

    /** The light's id; for a tag, the tag. */
    public String getDeviceID() {
        return id;
    }

    public String getTag() {
        return type == LFXTargetType.TAG ? id : null;
    }
}
