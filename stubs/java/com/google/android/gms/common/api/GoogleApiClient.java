/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api, a
 * sign-in and device service that is not rebuilt). Play services are not on this machine: a client
 * for Google+ sign-in connects (on the main thread) with the device's Google account (the
 * AccountManager's first account of type "com.google") when there is one; every other connect()
 * tells the failure listeners SERVICE_MISSING, so the code takes its own path for a phone without
 * them. With no account on the device no one is signed in.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Builder builder;
    private String accountName;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        Account[] accounts = builder.signIn ? AccountManager.get(builder.context).getAccountsByType("com.google") : new Account[0];
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accounts.length > 0) {
                accountName = accounts[0].name;
                for (ConnectionCallbacks callbacks : builder.callbacks) {
                    callbacks.onConnected(null);
                }
                return;
            }
            for (OnConnectionFailedListener listener : builder.failedListeners) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        });
    }

    public void disconnect() {
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /** The signed-in account's name, or null. */
    public String getAccountName() {
        return accountName;
    }

    public static class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean signIn;

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            signIn |= api.getName().equals("Plus.API");
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
