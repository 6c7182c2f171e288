/*
 * Stand-in for HTC's CIR control (com.htc.circontrol.CIRControl, present only on HTC phones with
 * the CIR module). This machine has no HTC IR blaster: creating one fails, as on other phones.
 */
package com.htc.circontrol;

import android.content.Context;
import android.os.Handler;

import com.htc.htcircontrol.HtcIrData;

public class CIRControl {

    public CIRControl(Context context, Handler handler) {
        throw new UnsupportedOperationException("no HTC IR blaster on this machine");
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean isStarted() {
        return false;
    }

    public void cancelCommand() {
    }

    public void transmitIRCmd(HtcIrData data, boolean continuous) {
    }

    public void learnIRCmd(int timeoutSeconds) {
    }
}
