/*
 * Stand-in for HTC's native IR interface (com.htc.htcircontrol.HtcIrInterface, backed on HTC phones
 * by the library htcirinterface_jni). This machine has no HTC IR blaster: every call fails as the
 * missing native library would.
 */
package com.htc.htcircontrol;

public class HtcIrInterface {

    private static UnsupportedOperationException absent() {
        return new UnsupportedOperationException("no HTC IR blaster on this machine");
    }

    public static void enableIR(int mode) {
        throw absent();
    }

    public static void doReset() {
        throw absent();
    }

    public static void transmitIR(HtcIrData data) {
        throw absent();
    }

    public static HtcIrData learnIR(int timeoutSeconds) {
        throw absent();
    }
}
