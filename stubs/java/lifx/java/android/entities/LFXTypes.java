// Stand-in for the LIFX Android SDK (lifx.java.android, served by no registry), written from its callers: power states.
package lifx.java.android.entities;

public class LFXTypes {
    public enum LFXPowerState {
        ON, OFF
    }

    public enum LFXFuzzyPowerState {
        ON, OFF, MIXED
    }
}
