/*
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service that is not rebuilt): there
 * is no Google account service on this machine, so no token is ever issued and no one is signed in.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("no Google sign-in service on this machine");
    }

    public static void clearToken(Context context, String token)
            throws IOException, GoogleAuthException {
    }
}
