/*
 * Stand-in for HTC's IR data class (com.htc.htcircontrol.HtcIrData, part of HTC phones' CIR
 * module): one IR command as repeat count, carrier frequency and the frame of durations.
 */
package com.htc.htcircontrol;

import java.io.Serializable;

public class HtcIrData implements Serializable {

    private final int repeatCount;
    private final int frequency;
    private final int[] frame;

    public HtcIrData(int repeatCount, int frequency, int[] frame) {
        this.repeatCount = repeatCount;
        this.frequency = frequency;
        this.frame = frame;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getFrame() {
        return frame;
    }
}
