/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api, a
 * sign-in and device service that is not rebuilt). Play services are not on this machine: for the
 * APIs they serve, connect() never connects, it tells the failure listeners SERVICE_MISSING (on the
 * main thread), so the code takes its own path for a phone without them. No one is signed in.
 * An API that reaches a device itself (Cast, see Api's opener) is connected by opening its link on
 * a thread of its own, then the connection callbacks hear onConnected on the main thread.
 */
package com.google.android.gms.common.api;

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

    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Map<Api<?>, Closeable> links = new LinkedHashMap<>();
    private volatile boolean connected;

    private GoogleApiClient(Map<Api<?>, Object> apis, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        this.apis = apis;
        this.callbacks = callbacks;
        this.failedListeners = failedListeners;
    }

    public void connect() {
        final Handler main = new Handler(Looper.getMainLooper());
        boolean ownLinks = !apis.isEmpty();
        for (Api<?> api : apis.keySet()) {
            ownLinks &= api.getOpener() != null;
        }
        if (!ownLinks) {
            main.post(() -> fail(ConnectionResult.SERVICE_MISSING));
            return;
        }
        new Thread("GoogleApiClient connect") {
            @Override
            public void run() {
                try {
                    for (Map.Entry<Api<?>, Object> e : apis.entrySet()) {
                        links.put(e.getKey(), open(e.getKey(), e.getValue()));
                    }
                    connected = true;
                    main.post(() -> {
                        for (ConnectionCallbacks c : callbacks) {
                            c.onConnected(null);
                        }
                    });
                } catch (IOException e) {
                    disconnect();
                    main.post(() -> fail(ConnectionResult.NETWORK_ERROR));
                }
            }
        }.start();
    }

    @SuppressWarnings("unchecked")
    private static <O> Closeable open(Api<O> api, Object options) throws IOException {
        return api.getOpener().open((O) options);
    }

    private void fail(int code) {
        for (OnConnectionFailedListener listener : failedListeners) {
            listener.onConnectionFailed(new ConnectionResult(code));
        }
    }

    public void disconnect() {
        connected = false;
        for (Closeable link : links.values()) {
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
        links.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /** The open link of an API with an opener (for that API's calls), or null. */
    public Closeable getLink(Api<?> api) {
        return connected ? links.get(api) : null;
    }

    public static class Builder {

        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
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
            return new GoogleApiClient(apis, callbacks, failedListeners);
        }
    }
}
