/*
 * Stand-in for LG's IR blaster (com.lge.hardware.IRBlaster.IRBlaster, present only on LG phones).
 * This machine has no LG IR blaster: the SDK reports itself unsupported and hands out no blaster.
 */
package com.lge.hardware.IRBlaster;

import android.content.Context;

public class IRBlaster {

    public static boolean isSdkSupported(Context context) {
        return false;
    }

    public static IRBlaster getIRBlaster(Context context, IRBlasterCallback callback) {
        return null;
    }

    public int sendIRPattern(int frequency, int[] pattern) {
        return -1;
    }

    public void close() {
    }
}
