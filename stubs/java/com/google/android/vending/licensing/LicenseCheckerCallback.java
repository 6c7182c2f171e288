/*
 * Stand-in for the Play licence-check callback (com.google.android.vending.licensing, the Play
 * store's licence server, which is not rebuilt).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
