/*
 * Stand-in for Google Play services' sign-in error (com.google.android.gms.auth, a sign-in service
 * that is not rebuilt).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
