package com.cydero.remot.wifi.vnc.util;

import com.cydero.remot.BuildConfig;

/** Helpers of the VNC client. */
public class Utils {

    /** Whether verbose input logging is on: in debug builds only. */
    public static boolean DEBUG() {
        return BuildConfig.DEBUG;
    }
}
