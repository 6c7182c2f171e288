/*
 * Stand-in for Google Cast's Cast API (com.google.android.gms.cast, part of Play services, which
 * are not on this machine and not served). Its calls go through a GoogleApiClient that has added
 * Cast.API with the device's options: connecting that client opens a CastChannel to the device
 * (its address and port from the CastDevice). Joining reports success once the link is open;
 * status requests and messages are sent over it, and the device's messages reach the callback
 * set for their namespace. Without an open link, joining reports failure and the rest throws.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API",
            options -> CastChannel.open(options.castDevice, options.listener));
    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onActiveInputStateChanged(int activeInputState) {
        }

        public void onStandbyStateChanged(int standbyState) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult {
        Status getStatus();

        String getApplicationStatus();
    }

    public static final class CastOptions {

        final CastDevice castDevice;
        final Listener listener;

        private CastOptions(CastDevice castDevice, Listener listener) {
            this.castDevice = castDevice;
            this.listener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice castDevice;
            private final Listener listener;

            Builder(CastDevice castDevice, Listener listener) {
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, listener);
            }
        }
    }

    public static final class CastApi {

        private static final int NOT_CONNECTED = 7;

        private int requestId;

        CastApi() {
        }

        private static CastChannel channel(GoogleApiClient client) throws IOException {
            CastChannel channel = client == null ? null : (CastChannel) client.getLink(API);
            if (channel == null) {
                throw new IOException("not connected to a Cast device");
            }
            return channel;
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            channel(client).setCallback(namespace, callbacks);
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client) {
            final Status status = new Status(client != null && client.getLink(API) != null ? 0 : NOT_CONNECTED);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public String getApplicationStatus() {
                    return null;
                }
            });
        }

        public void requestStatus(GoogleApiClient client) throws IOException {
            channel(client).send(MEDIA_NAMESPACE, "{\"type\":\"GET_STATUS\",\"requestId\":" + (++requestId) + "}");
        }

        public void sendMessage(GoogleApiClient client, String namespace, String message) throws IOException {
            channel(client).send(namespace, message);
        }
    }
}
