/*
 * Stand-in for Google Play services' GoogleAuthUtil (a sign-in service that is not rebuilt): there
 * is no Google account service on this machine. For a Google account the device holds (the
 * AccountManager's accounts of type "com.google") it issues a plain local token, the same one for
 * the same account and scope, as a cached token is; for any other name it issues none.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "local-" + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new GoogleAuthException("no Google account " + accountName + " on this machine");
    }

    public static void clearToken(Context context, String token)
            throws IOException, GoogleAuthException {
    }
}
