/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api, a
 * sign-in and device service that is not rebuilt). Play services are not on this machine: a client
 * for Google+ sign-in connects (on the main thread) with the device's Google account (the
 * AccountManager's first account of type "com.google") when there is one; an API that reaches a
 * device itself (Cast, see Api's opener) connects by opening its link on a thread of its own, then
 * the connection callbacks hear onConnected on the main thread; every other connect() tells the
 * failure listeners SERVICE_MISSING, so the code takes its own path for a phone without them.
 * With no account on the device no one is signed in.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private final Map<Api<?>, Closeable> links = new LinkedHashMap<>();
    private volatile boolean linked;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        final Handler main = new Handler(Looper.getMainLooper());
        boolean ownLinks = !builder.apis.isEmpty();
        for (Api<?> api : builder.apis.keySet()) {
            ownLinks &= api.getOpener() != null;
        }
        if (ownLinks) {
            new Thread("GoogleApiClient connect") {
                @Override
                public void run() {
                    try {
                        for (Map.Entry<Api<?>, Object> e : builder.apis.entrySet()) {
                            links.put(e.getKey(), open(e.getKey(), e.getValue()));
                        }
                        linked = true;
                        main.post(() -> connected());
                    } catch (IOException e) {
                        disconnect();
                        main.post(() -> fail(ConnectionResult.NETWORK_ERROR));
                    }
                }
            }.start();
            return;
        }
        Account[] accounts = builder.signIn ? AccountManager.get(builder.context).getAccountsByType("com.google") : new Account[0];
        main.post(() -> {
            if (accounts.length > 0) {
                accountName = accounts[0].name;
                connected();
                return;
            }
            fail(ConnectionResult.SERVICE_MISSING);
        });
    }

    @SuppressWarnings("unchecked")
    private static <O> Closeable open(Api<O> api, Object options) throws IOException {
        return api.getOpener().open((O) options);
    }

    private void connected() {
        for (ConnectionCallbacks callbacks : builder.callbacks) {
            callbacks.onConnected(null);
        }
    }

    private void fail(int code) {
        for (OnConnectionFailedListener listener : builder.failedListeners) {
            listener.onConnectionFailed(new ConnectionResult(code));
        }
    }

    public void disconnect() {
        accountName = null;
        linked = false;
        for (Closeable link : links.values()) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
        links.clear();
    }

    public boolean isConnected() {
        return accountName != null || linked;
    }

    /** The signed-in account's name, or null. */
    public String getAccountName() {
        return accountName;
    }

    /** The open link of an API with an opener (for that API's calls), or null. */
    public Closeable getLink(Api<?> api) {
        return linked ? links.get(api) : null;
    }

    public static class Builder {

        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean signIn;

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            signIn |= api.getName().equals("Plus.API");
            apis.put(api, options);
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
