// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: one bulb; commands go to it over the LAN protocol through its network context.
package lifx.java.android.light;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.entities.LFXLightTarget;
import lifx.java.android.entities.LFXTypes;
import lifx.java.android.entities.internal.LFXTarget;
import lifx.java.android.network_context.LFXNetworkContext;

/**
 * Keeps a bulb's label, colour and power state; each setter stores the new value at once and
 * passes it to the network context, and updateFromDevice overwrites all three and calls every
 * listener's three methods, whether or not a value changed.
 */
public class LFXLight extends LFXLightTarget {
    public interface LFXLightListener {
        void lightDidChangeLabel(LFXLight light, String label);

        void lightDidChangeColor(LFXLight light, LFXHSBKColor color);

        void lightDidChangePowerState(LFXLight light, LFXTypes.LFXPowerState powerState);
    }

    private final LFXNetworkContext context;
    private final String deviceID;
    private final List<LFXLightListener> listeners = new CopyOnWriteArrayList<>();
    private String label = "";
    private LFXHSBKColor color = LFXHSBKColor.getColor(0, 0, 1, 3500);
    private LFXTypes.LFXPowerState powerState = LFXTypes.LFXPowerState.OFF;

    public LFXLight(LFXNetworkContext context, String deviceID) {
        this.context = context;
        this.deviceID = deviceID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    @Override
    public LFXTarget getTarget() {
        return new LFXTarget(LFXTarget.LFXTargetType.DEVICE, deviceID);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
        context.sendSetLabel(this, label);
    }

    @Override
    public LFXHSBKColor getColor() {
        return color;
    }

    @Override
    public void setColor(LFXHSBKColor color) {
        this.color = color;
        context.sendSetColor(this, color);
    }

    public LFXTypes.LFXPowerState getPowerState() {
        return powerState;
    }

    @Override
    public LFXTypes.LFXFuzzyPowerState getFuzzyPowerState() {
        return powerState == LFXTypes.LFXPowerState.ON ? LFXTypes.LFXFuzzyPowerState.ON : LFXTypes.LFXFuzzyPowerState.OFF;
    }

    @Override
    public void setPowerState(LFXTypes.LFXPowerState powerState) {
        this.powerState = powerState;
        context.sendSetPower(this, powerState == LFXTypes.LFXPowerState.ON);
    }

    public void addLightListener(LFXLightListener listener) {
        listeners.add(listener);
    }

    public void removeLightListener(LFXLightListener listener) {
        listeners.remove(listener);
    }

    /** The state the bulb reported. */
    public void updateFromDevice(String label, LFXHSBKColor color, LFXTypes.LFXPowerState powerState) {
        this.label = label;
        this.color = color;
        this.powerState = powerState;
        for (LFXLightListener l : listeners) {
            l.lightDidChangeLabel(this, label);
            l.lightDidChangeColor(this, color);
            l.lightDidChangePowerState(this, powerState);
        }
    }
}
