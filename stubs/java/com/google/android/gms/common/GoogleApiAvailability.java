/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), a
 * plain stand-in that lets the project's code run: the parts of Play services the code uses are
 * the stand-ins in com.google.android.gms, so the availability check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
