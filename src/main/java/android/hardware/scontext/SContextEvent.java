package android.hardware.scontext;

public class SContextEvent {

    /**
     * Always returns null, so callers must handle a missing air-motion context.
     */
    public SContextAirMotion getAirMotionContext() {
        return null;
    }
}
