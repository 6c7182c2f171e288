/*
 * Stand-in for the Play licence checker (com.google.android.vending.licensing, the Play store's
 * licence server, which is not rebuilt). There is no licence server here: every check is refused
 * (dontAllow with Policy.NOT_LICENSED), told on the main thread as the real check's answer arrives
 * later. Nothing makes it pass.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    public void onDestroy() {
    }
}
