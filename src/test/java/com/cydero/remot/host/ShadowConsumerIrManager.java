package com.cydero.remot.host;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's IR emitter on the Robolectric host, which publishes no consumer_ir service: it has an
 * emitter and keeps every pattern transmitted (frequency first, then the durations in microseconds).
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

    private static final List<int[]> transmitted = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return true;
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        int[] sent = new int[pattern.length + 1];
        sent[0] = carrierFrequency;
        System.arraycopy(pattern, 0, sent, 1, pattern.length);
        synchronized (transmitted) {
            transmitted.add(sent);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (transmitted) {
            transmitted.clear();
        }
    }

    /** Each pattern transmitted so far, frequency first. */
    public static List<int[]> transmitted() {
        synchronized (transmitted) {
            return new ArrayList<>(transmitted);
        }
    }
}
