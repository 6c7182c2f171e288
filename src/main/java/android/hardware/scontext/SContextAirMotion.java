package android.hardware.scontext;

/**
 * Both getters always return -1; no direction or angle value is ever reported.
 */
public class SContextAirMotion {

    public int getDirection() {
        return -1;
    }
    public int getAngle() {
        return -1;
    }
}
