// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: a set of lights taking commands together.
package lifx.java.android.light;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.entities.LFXLightTarget;
import lifx.java.android.entities.LFXTypes;
import lifx.java.android.entities.internal.LFXTarget;

/**
 * Holds lights under the lock on lights; the commands copy the list first and then send to each
 * light in turn, so light calls and listeners run outside the lock, while setLabel only keeps the
 * label here.
 */
public class LFXLightCollection extends LFXLightTarget {
    public interface LFXLightCollectionListener {
        void lightCollectionDidAddLight(LFXLightCollection lightCollection, LFXLight light);

        void lightCollectionDidRemoveLight(LFXLightCollection lightCollection, LFXLight light);

        void lightCollectionDidChangeLabel(LFXLightCollection lightCollection, String label);

        void lightCollectionDidChangeColor(LFXLightCollection lightCollection, LFXHSBKColor color);

        void lightCollectionDidChangeFuzzyPowerState(LFXLightCollection lightCollection, LFXTypes.LFXFuzzyPowerState fuzzyPowerState);
    }

    protected final ArrayList<LFXLight> lights = new ArrayList<>();
    protected final List<LFXLightCollectionListener> listeners = new CopyOnWriteArrayList<>();
    protected String label = "";

    public ArrayList<LFXLight> getLights() {
        return lights;
    }

    @Override
    public LFXTarget getTarget() {
        return new LFXTarget(LFXTarget.LFXTargetType.BROADCAST, null);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public LFXHSBKColor getColor() {
        synchronized (lights) {
            // An empty collection gives hue 0, saturation 0, brightness 0 at 3500 K; otherwise the
            // first light's colour stands for all of them.
            return lights.isEmpty() ? LFXHSBKColor.getColor(0, 0, 0, 3500) : lights.get(0).getColor();
        }
    }

    @Override
    public void setColor(LFXHSBKColor color) {
        for (LFXLight light : snapshot()) {
            light.setColor(color);
        }
    }

    @Override
    public LFXTypes.LFXFuzzyPowerState getFuzzyPowerState() {
        boolean anyOn = false;
        boolean anyOff = false;
        for (LFXLight light : snapshot()) {
            anyOn |= light.getPowerState() == LFXTypes.LFXPowerState.ON;
            anyOff |= light.getPowerState() == LFXTypes.LFXPowerState.OFF;
        }
        return anyOn && anyOff ? LFXTypes.LFXFuzzyPowerState.MIXED
                : anyOn ? LFXTypes.LFXFuzzyPowerState.ON : LFXTypes.LFXFuzzyPowerState.OFF;
    }

    @Override
    public void setPowerState(LFXTypes.LFXPowerState powerState) {
        for (LFXLight light : snapshot()) {
            light.setPowerState(powerState);
        }
    }

    private List<LFXLight> snapshot() {
        synchronized (lights) {
            return new ArrayList<>(lights);
        }
    }

    public void addLightCollectionListener(LFXLightCollectionListener listener) {
        listeners.add(listener);
    }

    public void removeLightCollectionListener(LFXLightCollectionListener listener) {
        listeners.remove(listener);
    }

    public void addLight(LFXLight light) {
        synchronized (lights) {
            if (lights.contains(light)) {
                return;
            }
            lights.add(light);
        }
        for (LFXLightCollectionListener l : listeners) {
            l.lightCollectionDidAddLight(this, light);
        }
    }

    /** A member reported its state. */
    public void lightDidUpdate(LFXLight light) {
        for (LFXLightCollectionListener l : listeners) {
            l.lightCollectionDidChangeLabel(this, label);
            l.lightCollectionDidChangeColor(this, getColor());
            l.lightCollectionDidChangeFuzzyPowerState(this, getFuzzyPowerState());
        }
    }
}
