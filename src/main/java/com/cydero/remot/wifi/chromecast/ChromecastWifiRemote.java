/*
 * Discovers cast routes through the support MediaRouter, reports each route to the discovery
 * listener, and opens a Google Play services Cast client for it that joins the running receiver
 * app. discoverDevices moves to the main thread, where startDiscovery registers a route callback
 * and starts a background thread that posts a route check back to the main thread once a second.
 * Each check walks the router's routes and builds a GoogleApiClient per route, keeping the most
 * recent one in mApiClient. Its connection callbacks set a message listener, then join the app,
 * request status and send a pause message. The remaining WifiRemote methods do nothing, or return
 * false or null.
 */
package com.cydero.remot.wifi.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.WifiUnit;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChromecastWifiRemote extends WifiRemote {

    /**
     * Set by each startDiscovery call from MediaRouter.getInstance(ctx), and read by the posted
     * route checks, which run on the main thread.
     */
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * Static, so it is shared by every instance: a discovery started from any instance unregisters
     * the callback left by the previous one before registering its own.
     */
    private static MediaRouter.Callback mMediaRouterCallback;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Rebuilt on each startDiscovery call. Routes supporting any of the three categories listed
     * there match it.
     */
    private MediaRouteSelector mRouteSelector;


    /**
     * Leaves the context unset. Discovery still works without it because it uses the context
     * argument it is given.
     */
    public ChromecastWifiRemote() {
    }

    /**
     * Discovery uses the context passed to discoverDevices, not the stored one.
     */
    public ChromecastWifiRemote(Context ctx) {
        this();
        setCtx(ctx);
    }

    /**
     * Bound to the main looper. All MediaRouter and client work below is posted through it because
     * MediaRouter must be used on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void discoverDevices(final Context ctx, final OnWifiDiscoveryListener callback) {
        Log.d("DICOVER CHROMECAST ", "CHROMECAST");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDiscovery(ctx, callback);
                    }
                });
    }

    private void startDiscovery(final Context ctx, final OnWifiDiscoveryListener callback){
        mRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .build();

        mMediaRouter = MediaRouter.getInstance(ctx);
        // Without this removal, repeated discovery calls would stack callbacks on the router, each
        // receiving the same events.
        if (mMediaRouterCallback != null)
            mMediaRouter.removeCallback(mMediaRouterCallback);
        // Both overrides only call super, and one of them logs, so route selection and volume
        // changes trigger no other action here.
        mMediaRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteSelected(router, route);

            }

            @Override
            public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteVolumeChanged(router, route);
                Log.d("VOLUME VOLUME ", "VOLUME VOLUME");
            }

        };
        // Flag value 4 is the library's request-discovery flag, which keeps route discovery going
        // for as long as this callback stays registered.
        mMediaRouter.addCallback(mRouteSelector, mMediaRouterCallback, 4);
        // poll the router once a second until routes show up
        new Thread(){

            // Written by the posted checks on the main thread and read by this loop thread. The
            // loop stops only after a check has run and seen a route, so one or more further
            // checks may already be queued by then.
            boolean foundRoues = false;

            @Override
            public void run() {
                // At most 1000 passes of one-second sleeps, so polling gives up after roughly 1000
                // seconds if no route ever appears.
                for (int i = 0 ; i < 1000 && !foundRoues; i++){
                    try {
                        // An interrupt is swallowed and the loop goes on to the next check.
                        Thread.sleep(1000);
                    }catch (Exception ex){}

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Setting the flag does not end this pass: the route loop below still
                            // runs for every route in the list.
                            if( mMediaRouter.getRoutes().size() > 0)
                                foundRoues = true;
                            // The whole list is processed again on each check, so a route present
                            // during several checks is reported and connected once per check.
                            List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
                            for (MediaRouter.RouteInfo route : routes) {
                                // Routes lacking a description are skipped before any Cast device
                                // is read from their extras.
                                if( route == null || route.getDescription() == null )
                                    continue;

                                Log.e("#step", "1 " + route.getName() + " : " + route.getId());
                                // For a route whose extras hold no Cast device this yields null,
                                // and the listener call below then throws inside its try block.
                                CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                                Log.e("#step", "2: " + castDevice);
                                try {
                                    // Arguments go in this order: host address, port as a decimal
                                    // string (port 8009 becomes "8009"), route id, route name,
                                    // CHROMECAST, and a null version.
                                    callback.onWifiRemoteDiscovered(castDevice.getIpAddress().getHostAddress(), castDevice.getServicePort() + "", route.getId(), route.getName(), RemoteType.CHROMECAST, null);
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                // Each Cast.Listener override calls super and logs, with no
                                // further handling of app, volume, input or standby changes.
                                Cast.CastOptions.Builder apiOptions = Cast.CastOptions.builder(castDevice, new Cast.Listener() {

                                    @Override
                                    public void onApplicationStatusChanged() {
                                        super.onApplicationStatusChanged();
                                        Log.e("#apiOptions", "onApplicationStatusChanged");
                                    }

                                    @Override
                                    public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
                                        super.onApplicationMetadataChanged(applicationMetadata);
                                        Log.e("#apiOptions", "onApplicationMetadataChanged");
                                    }

                                    @Override
                                    public void onApplicationDisconnected(int statusCode) {
                                        super.onApplicationDisconnected(statusCode);
                                        Log.e("#apiOptions", "onApplicationDisconnected: "+statusCode);
                                    }

                                    @Override
                                    public void onActiveInputStateChanged(int activeInputState) {
                                        super.onActiveInputStateChanged(activeInputState);
                                        Log.e("#apiOptions", "onActiveInputStateChanged: "+activeInputState);
                                    }

                                    @Override
                                    public void onStandbyStateChanged(int standbyState) {
                                        super.onStandbyStateChanged(standbyState);
                                        Log.e("#apiOptions", "onStandbyStateChanged: " + standbyState);
                                    }

                                    @Override
                                    public void onVolumeChanged() {
                                        super.onVolumeChanged();
                                        Log.e("#apiOptions", "onVolumeChanged");
                                    }
                                });
                                Log.e("#step", "3");
                                // A new client is built for each route on each check, and each
                                // assignment replaces mApiClient. The callbacks below read the
                                // field when they fire, so they use the most recently built
                                // client.
                                mApiClient = new GoogleApiClient.Builder(ctx)
                                        .addApi(Cast.API, apiOptions.build())
                                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                            @Override
                                            public void onConnected(Bundle bundle) {
                                                Log.e("#apiClient", "onConnected: " + bundle);

                                                try {
                                                    // Registered inside onConnected because message
                                                    // callbacks need a connected client. Messages on the
                                                    // media namespace are only logged.
                                                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, "urn:x-cast:com.google.cast.media", new Cast.MessageReceivedCallback() {
                                                        @Override
                                                        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                                                            Log.e("#message recv", castDevice + " / " + namespace + " / " + message);

                                                        }
                                                    });
                                                } catch (Exception ex){
                                                    ex.printStackTrace();
                                                }

                                                try {
                                                    // joinApplication without an app id joins whatever
                                                    // receiver app is running. The outcome arrives
                                                    // asynchronously in onResult.
                                                    Cast.CastApi.joinApplication(mApiClient)
                                                            .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                                                                @Override
                                                                public void onResult(Cast.ApplicationConnectionResult result) {
                                                                    // On a failed join the code only logs; it does not
                                                                    // request status or send the pause message.
                                                                    if (!result.getStatus().isSuccess()) {
                                                                        Log.e("#rmp status", "Failed to join");
                                                                    } else {
                                                                        Log.e("#rmp status", "JOINED !!!! " + result.getApplicationStatus() + " / " + result.getStatus());
                                                                        try{
                                                                            // Asks the receiver for its current status; any
                                                                            // reply arrives through the Cast listener and
                                                                            // message callback rather than here.
                                                                            Cast.CastApi.requestStatus(mApiClient);

                                                                            // Serialises to {"requestId":9999,"type":"PAUSE"}
                                                                            // and sends that text on the same media namespace
                                                                            // the message callback listens to.
                                                                            JSONObject obj = new JSONObject();
                                                                            obj.put("requestId",9999);
                                                                            obj.put("type","PAUSE");
                                                                            Cast.CastApi.sendMessage(mApiClient,"urn:x-cast:com.google.cast.media",obj.toString());
                                                                        }catch (Exception ex){
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                }catch (Exception ex){ ex.printStackTrace(); }
                                            }

                                            @Override
                                            public void onConnectionSuspended(int cause) {
                                                // A suspension is only logged, and the client is not
                                                // reconnected here.
                                                Log.e("#apiClient", "onConnectionSuspended: " + cause);
                                            }
                                        })
                                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                            @Override
                                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                                // A failed connection is only logged, and neither
                                                // the discovery listener nor any connect callback
                                                // hears of it.
                                                Log.e("#apiClient", "onConnectionFailed: " + connectionResult);
                                            }
                                        })
                                        .build();
                                Log.e("#step","4");
                                // connect() returns before the connection is made; success or
                                // failure arrives later through the callbacks registered above.
                                mApiClient.connect();
                                Log.e("#step", "5");
                            }

                        }
                    });
                }

            }
        }.start();

    }

    /**
     * Null until the first route is processed; afterwards it holds the last client built.
     * Package-private and not cleared by disconnect().
     */
    GoogleApiClient mApiClient = null;

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Returns false for every feature, so any feature check against this remote fails.
        return false;
    }

    @Override
    public void loadImage(ImageHoldingObject ihobj, OnWifiImageLoadListener callback) {

    }

    @Override
    public void connect(OnWifiConnectCallback onWifiConnectCallback) {

    }

    @Override
    public boolean isConnected() {
        // Always reports not connected, even while a client built during discovery is connected.
        return false;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    @Override
    public void setVolume(int vol) {

    }

    @Override
    public void setUnitVolume(String unitId, int vol) {

    }

    @Override
    public void sendButtonKey(WifiFeature key) {

    }

    @Override
    public void setBass(int bass) {

    }

    @Override
    public void setTreble(int treble) {

    }

    @Override
    public void setBalance(int balance) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Null rather than an empty list; callers must handle null.
        return null;
    }

    @Override
    public void setModeShuffle() {

    }

    @Override
    public void setModeRepeat() {

    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener onPlaylistsLoadedListener) {

    }

    @Override
    public void browse(WifiFolder wifiFolder, OnPlaylistLoadListener onPlaylistLoadListener) {

    }

    @Override
    public void playTrack(TrackInfo trackInfo) {

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener onPlaylistLoadListener) {

    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public TrackInfo getCurrentTrack() {
        // No track is ever reported; callers get null.
        return null;
    }

    @Override
    public void seek(int seek) {

    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener onTrackInfoUpdateListener) {

    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener onTrackInfoUpdateListener) {

    }

    @Override
    public void sendKeyboardKey(char c) {

    }

    @Override
    public void sendText(String s) {

    }

    @Override
    public WifiRemoteState getRemoteState() {
        // Returns null, so callers reading the remote state must handle null.
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener onWifiRemoteStateChangeListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener onWifiRemoteStateChangeListener) {

    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        // Null rather than an empty list, so code listing extra keys must check for null first.
        return null;
    }

    @Override
    public void sendExtraKey(WifiExtraKey wifiExtraKey) {

    }
}
