/*
 * Stand-in for Google Play services' sign-in error that the user could fix (a sign-in service that
 * is not rebuilt). The stand-in never raises it: there is nothing here for a user to fix.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
