/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome
 * of reaching Play services, which are not on this machine, or a device an API links to itself.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int NETWORK_ERROR = 7;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    /** No installer or sign-in screen exists here that could resolve a failure. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + (errorCode == SUCCESS ? "SUCCESS"
                : errorCode == NETWORK_ERROR ? "NETWORK_ERROR" : "SERVICE_MISSING") + "}";
    }
}
