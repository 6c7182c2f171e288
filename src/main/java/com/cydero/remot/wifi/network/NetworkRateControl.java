package com.cydero.remot.wifi.network;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Keeps the probe timeout of a host scan (rate, in milliseconds) near twice the time the
 * indicator host takes to answer.
 */
public class NetworkRateControl {

    private static final int RATE_DEFAULT = 500;
    private static final int RATE_MIN = 50;
    private static final int RATE_MAX = 5000;
    private static final int RATE_MULT = 2;

    public String indicator = null;
    public int rate = RATE_DEFAULT;

    /**
     * Times a reachability check of the indicator. An unreachable indicator leaves rate as it is.
     */
    public void adaptRate() {
        String host = indicator;
        if (host == null) {
            return;
        }
        try {
            long start = System.nanoTime();
            if (InetAddress.getByName(host).isReachable(RATE_MAX)) {
                int took = (int) ((System.nanoTime() - start) / 1000000L);
                rate = Math.max(RATE_MIN, Math.min(RATE_MAX, took * RATE_MULT));
            }
        } catch (IOException e) {
            // rate stays
        }
    }
}
