// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: something that takes light commands: a light or a collection of lights.
package lifx.java.android.entities;

import lifx.java.android.entities.internal.LFXTarget;

public abstract class LFXLightTarget {
    public abstract LFXTarget getTarget();

    public LFXTarget.LFXTargetType getTargetType() {
        return getTarget().getTargetType();
    }

    public abstract String getLabel();

    public abstract void setLabel(String label);

    public abstract LFXHSBKColor getColor();

    public abstract void setColor(LFXHSBKColor color);

    public abstract LFXTypes.LFXFuzzyPowerState getFuzzyPowerState();

    public abstract void setPowerState(LFXTypes.LFXPowerState powerState);
}
