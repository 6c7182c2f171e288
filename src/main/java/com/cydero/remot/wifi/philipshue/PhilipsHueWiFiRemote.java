/*
 * Adapts a Philips Hue bridge to the generic WifiRemote interface, exposing scenes as a playlist
 * and lights and scenes as extra keys. A Context must reach initialize, through the Context
 * constructor or setCtx, before other methods run, because initialize creates the RemoteController
 * and the Hue SDK handle they use. Discovery and connection wrap the SDK in DiscoverAction and
 * ConnectAction, register each one as an SDK listener and pass it to executeAction; scene playback
 * and extra keys go through ExtraKeyAction. Scenes and lights are read from the selected bridge's
 * resource cache, and many of the media-style methods do nothing.
 */
package com.cydero.remot.wifi.philipshue;

import android.content.Context;
import android.os.Handler;

import com.cydero.remot.wifi.ImageHoldingObject;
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
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.philipshue.control.ConnectAction;
import com.cydero.remot.wifi.philipshue.control.DiscoverAction;
import com.cydero.remot.wifi.philipshue.control.ExtraKeyAction;
import com.cydero.remot.wifi.util.Debug;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the PHSDKListener callbacks it implements, only onCacheUpdated does any work.
 */
public class PhilipsHueWiFiRemote extends WifiRemote implements PHSDKListener {

    private transient static final String TAG = PhilipsHueWiFiRemote.class.getSimpleName();

    /**
     * Marked transient, so serialization skips these fields; a restored instance needs setCtx to
     * rebuild the SDK handle and controller.
     */
    private transient PHHueSDK phHueSDK;
    private transient RemoteController remoteController;
    /**
     * Pending debounce task queued by onCacheUpdated; it is null when nothing is queued.
     */
    private Runnable notificationRunnable;
    private transient OnWifiRemoteStateChangeListener stateListener;
    /**
     * Stored as the value of the per-light ON and OFF button keys in getExtraKeys. Those two
     * buttons share the same id and type, so this value is what separates them apart from the
     * label.
     */
    public static final int LIGHT_ON = 7722;
    public static final int LIGHT_OFF = 7799;

    /**
     * Leaves the SDK handle and controller null; setCtx must be called before any method that uses
     * them.
     */
    public PhilipsHueWiFiRemote() {
        super();
    }

    public PhilipsHueWiFiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    /**
     * Runs initialize again on every call, even when the context is unchanged; the log line shows
     * whether the context actually changed.
     */
    @Override
    public void setCtx(Context ctx) {
        Debug.w(TAG, "Calling setCtx: " + (ctx != this.getCtx()));
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * A running controller is kept and only given a handler for the new context's main looper, so
     * work already in progress carries on; a stopped or absent controller is replaced. It then
     * obtains the SDK through PHHueSDK.create, names the device after the app label and registers
     * this object for SDK callbacks.
     */
    private void initialize(Context ctx) {
        Debug.w(TAG, "Calling initialize");
        Handler mainTheadHandler = new Handler(ctx.getMainLooper());
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.setMainThreadHandler(mainTheadHandler);
        } else {
            remoteController = new RemoteController(this, mainTheadHandler);
        }
        phHueSDK = PHHueSDK.create();
        phHueSDK.setDeviceName(ctx.getString(ctx.getApplicationInfo().labelRes));
        phHueSDK.getNotificationManager().registerSDKListener(this);
    }

    /**
     * Returns the bridge the SDK has selected; getCurrentPlaylist and getExtraKeys read its cache,
     * so a bridge must be selected before they run.
     */
    public PHBridge getRemoteControlPoint() {
        return phHueSDK.getSelectedBridge();
    }

    /**
     * Debounces light-cache updates: each one cancels any pending task and queues a new one 1000
     * ms later on the main thread. For updates arriving at 0, 300 and 800 ms, a single task runs
     * at 1800 ms. Updates are ignored while no state listener is registered or the controller is
     * not running.
     */
    @Override
    public void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge) {
        Debug.d("onCacheUpdated:........ ");
        if (cacheNotifications.contains(PHMessageType.LIGHTS_CACHE_UPDATED)) {

            if (stateListener != null && remoteController.isRunning()) {

                Debug.d("stateListener: ", stateListener.toString());

                if (notificationRunnable != null) {
                    remoteController.getMainThreadHandler().removeCallbacks(notificationRunnable);
                }
                notificationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field marks that nothing is pending, so the next update has
                        // nothing to cancel.
                        notificationRunnable = null;
                    }
                };
                remoteController.getMainThreadHandler().postDelayed(notificationRunnable, 1000);
            }

        }
    }

    /**
     * These SDK callbacks stay empty here; DiscoverAction and ConnectAction register as SDK
     * listeners themselves.
     */
    @Override
    public void onBridgeConnected(PHBridge bridge, String username) {

    }

    @Override
    public void onAuthenticationRequired(PHAccessPoint accessPoint) {

    }

    @Override
    public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {

    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onConnectionResumed(PHBridge bridge) {

    }

    @Override
    public void onConnectionLost(PHAccessPoint accessPoint) {

    }

    @Override
    public void onParsingErrors(List<PHHueParsingError> parsingErrors) {

    }

    /**
     * Starts the controller if needed, then registers the action as an SDK listener before
     * executing it, so the callbacks the search triggers can reach it. Each call registers a new
     * action.
     */
    @Override
    public void discoverDevices(Context context, OnWifiDiscoveryListener listener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        DiscoverAction discoverAction = new DiscoverAction(phHueSDK, listener);
        phHueSDK.getNotificationManager().registerSDKListener(discoverAction);
        executeAction(discoverAction);
    }

    /**
     * Only starts the controller if it is not already running.
     */
    @Override
    public void stopDeviceDiscovery() {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
    }

    @Override
    public void stopDeviceConnection() {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener listener) {
        // TODO IMPL
    }

    /**
     * Same pattern as discoverDevices: start the controller if needed, register the ConnectAction
     * for SDK callbacks, then execute it.
     */
    @Override
    public void connect(OnWifiConnectCallback callback) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        ConnectAction connectAction = new ConnectAction(phHueSDK, callback);
        phHueSDK.getNotificationManager().registerSDKListener(connectAction);
        executeAction(connectAction);
    }

    /**
     * Builds an access point from the stored IP, MAC and username and asks the SDK whether it is
     * connected. The null checks are evaluated first, so an instance made with the no-arg
     * constructor reports false instead of throwing.
     */
    @Override
    public boolean isConnected() {

        PHAccessPoint lastKnownAccessPoint = new PHAccessPoint();
        lastKnownAccessPoint.setIpAddress(getIpAddress());
        lastKnownAccessPoint.setMacAddress(getMacAddress());
        lastKnownAccessPoint.setUsername(getUsername());

        return remoteController != null && remoteController.isRunning() && phHueSDK != null
                && phHueSDK.isAccessPointConnected(lastKnownAccessPoint);
    }

    /**
     * Does nothing when no bridge is selected; otherwise it disables all heartbeats first and then
     * disconnects the selected bridge.
     */
    @Override
    public void disconnect() {
        if (phHueSDK.getSelectedBridge() != null) {
            phHueSDK.disableAllHeartbeat();
            phHueSDK.disconnect(phHueSDK.getSelectedBridge());
        }
    }

    /**
     * Linear scan over a freshly built feature list; a null feature never matches, so it yields
     * false.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature) {

        boolean isSupported = false;

        for (WifiFeature wf : getSupportedFeatures()) {
            if (wf.equals(feature)) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {

        // Double-brace initialization creates an anonymous ArrayList subclass. A new list is built
        // on each call, so a caller can change it without affecting later calls.
        ArrayList<WifiFeature> features = new ArrayList<WifiFeature>() {

            {
                add(WifiFeature.GET_REMOTE_STATE);
                add(WifiFeature.GET_CURRENT_PLAYLIST);
            }

        };

        return features;
    }

    @Override
    public void setVolume(int volume) {
        // Nothing to do here
    }

    @Override
    public void setUnitVolume(String id, int volume) {
        // Nothing to do here
    }

    @Override
    public void setBass(int bass) {
        // Nothing to do here
    }

    @Override
    public void setTreble(int treble) {
        // Nothing to do here
    }

    @Override
    public void setBalance(int balance) {
        // Nothing to do here
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Nothing to do here
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
        // Not supported
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener listener) {
        // Not supported
    }

    /**
     * Turns each scene in the selected bridge's cache into a track. Scenes whose name contains
     * "off" anywhere (case-sensitive) are skipped. The listener gets the folder synchronously on
     * the calling thread.
     */
    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
        // Get current scene and create a playlist from scenes
        WifiFolder scenesFolder = new WifiFolder();
        List<PHScene> scenes = getRemoteControlPoint().getResourceCache().getAllScenes();

        ArrayList<TrackInfo> infos = new ArrayList<>();
        for (PHScene scene : scenes) {
            TrackInfo newTrack = new TrackInfo();
            newTrack.setId(scene.getSceneIdentifier());
            if (!scene.getName().contains("off")) {
                // Keeps the text before the first " on" or " off": "Relax on" becomes "Relax", and
                // a name with neither, such as "Reading", is kept whole.
                newTrack.setTrack(scene.getName().split(" on| off")[0]);
                infos.add(newTrack);
            }

        }

        scenesFolder.setTracks(infos);
        listener.onPlaylistLoaded(scenesFolder);

    }

    @Override
    public TrackInfo getCurrentTrack() {
        // Not supported
        return null;
    }

    @Override
    public void sendButtonKey(WifiFeature key) {
        // Nothing to do here
    }

    @Override
    public void setModeRepeat() {
        // Nothing to do here
    }

    @Override
    public void setModeShuffle() {
        // Nothing to do here
    }

    /**
     * Sends the scene as a button key whose id is the hash of the scene identifier. That is the
     * same id getExtraKeys gives the scene's button, so both paths address the scene the same way.
     */
    @Override
    public void playTrack(final TrackInfo track) {
        // Get identifier from track
        WifiExtraKey key = new WifiExtraKey(track.getId().hashCode(), track.getTrack());
        key.setType(WifiExtraKey.Type.BUTTON);
        executeAction(new ExtraKeyAction(key));
    }

    @Override
    public void scrollAspectRatio() {
        // Nothing to do here
    }

    @Override
    public void seek(int seekPosition) {
        // Nothing to do here
    }

    @Override
    public void toggleCrossfade() {
        // Nothing to do here
    }

    @Override
    public void toggleFullscreen() {
        // Nothing to do here
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        // Nothing to do here
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        // Nothing to do here
    }

    @Override
    public void sendKeyboardKey(char key) {
        // Nothing to do here
    }

    @Override
    public void sendText(String text) {
        // Nothing to do here
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    /**
     * Holds one listener, and a new registration replaces the previous one; onCacheUpdated only
     * queues its debounce task while one is set.
     */
    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener remoteStateChangeListener) {
        stateListener = remoteStateChangeListener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        // Nothing
    }

    /**
     * Builds the key list from the selected bridge's cached lights and scenes: two global keys
     * first, then five keys per light, then one button per scene. So n lights and m scenes give 2
     * + 5n + m keys; for example, 2 lights and 3 scenes give 15 keys.
     */
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        final List<PHScene> inputScenes = getRemoteControlPoint().getResourceCache().getAllScenes();
        final List<PHLight> inputLights = getRemoteControlPoint().getResourceCache().getAllLights();

        return new ArrayList<WifiExtraKey>() {
            {

                // all ends true if any light was last known on, and brightness ends at the highest
                // last-known level (lights at 120 and 200 give 200). With no lights they stay
                // false and 0.
                boolean all = false;
                int brightness = 0;
                for (PHLight light : inputLights) {
                    brightness = Math.max(brightness, light.getLastKnownLightState().getBrightness().intValue());
                    all = all || light.getLastKnownLightState().isOn().booleanValue();
                }

                add(new WifiExtraKey(PhilipsHueFeatureIndex.EXTRA_KEY_FEATURE_ALL_OFF,
                        "All On / Off".toUpperCase(), WifiExtraKey.Type.TOGGLE, all));
                add(new WifiExtraKey(PhilipsHueFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY, "Brightness",
                        WifiExtraKey.Type.SLIDER, 0, 255, brightness));

                for (PHLight light : inputLights) {
                    Debug.d("#HUE BRIGHTNESS " + light.getLastKnownLightState().getBrightness());
                    // All five keys of a light use the hash of its identifier as id, and light
                    // names are cut at the first " on" or " off". Type, label and, for the two
                    // buttons, the LIGHT_ON or LIGHT_OFF value tell them apart.
                    add(new WifiExtraKey(light.getIdentifier().hashCode(),
                            light.getName().split(" on| off")[0] + " brightness",
                            WifiExtraKey.Type.SLIDER, 0, 255, light.getLastKnownLightState()
                            .getBrightness().intValue()));
                    add(new WifiExtraKey(light.getIdentifier().hashCode(),
                            light.getName().split(" on| off")[0] + " Toggle",
                            WifiExtraKey.Type.TOGGLE, light.getLastKnownLightState().isOn()
                            .booleanValue()));
                    WifiExtraKey discreteOnFeature = new WifiExtraKey(light.getIdentifier()
                            .hashCode(), light.getName().split(" on| off")[0] + " ON",
                            WifiExtraKey.Type.BUTTON, light.getLastKnownLightState().isOn()
                            .booleanValue());
                    discreteOnFeature.setValue(PhilipsHueWiFiRemote.LIGHT_ON);
                    add(discreteOnFeature);
                    WifiExtraKey discreteOffFeature = new WifiExtraKey(light.getIdentifier()
                            .hashCode(), light.getName().split(" on| off")[0] + " OFF",
                            WifiExtraKey.Type.BUTTON, light.getLastKnownLightState().isOn()
                            .booleanValue());
                    discreteOffFeature.setValue(PhilipsHueWiFiRemote.LIGHT_OFF);
                    add(discreteOffFeature);
                    PHLightState currentState = light.getLastKnownLightState();
                    int color = 0;
                    // Converts the last-known xy point to a color for this light model; any
                    // exception leaves color at 0.
                    try {
                        float[] xy = {
                                currentState.getX(), currentState.getY()
                        };

                        color = PHUtilities.colorFromXY(xy, light.getModelNumber());

                    } catch (Exception e) {

                    }
                    WifiExtraKey colorFeature = new WifiExtraKey(light.getIdentifier()
                            .hashCode(), light.getName().split(" on| off")[0] + " COLOR",
                            WifiExtraKey.Type.COLOR_PICKER);
                    colorFeature.setValue(color);
                    add(colorFeature);

                }

                // Scene labels drop the last space-separated word, so "Sunset on" gives "SCENE
                // Sunset". A name with no space makes lastIndexOf return -1, substring throws, and
                // the catch uses the whole name, so "Bright" gives "SCENE Bright". Unlike
                // getCurrentPlaylist, scenes with "off" in the name are listed here too.
                for (PHScene scene : inputScenes) {
                    try {
                        WifiExtraKey ex = new WifiExtraKey(scene.getSceneIdentifier().hashCode(), "SCENE "
                                + scene.getName().substring(0, scene.getName().lastIndexOf(' ')).trim(),
                                WifiExtraKey.Type.BUTTON, true);
                        add(ex);
                    } catch (Exception e) {
                        WifiExtraKey ex = new WifiExtraKey(scene.getSceneIdentifier().hashCode(), "SCENE "
                                + scene.getName(), WifiExtraKey.Type.BUTTON, true);
                        add(ex);
                    }
                }
            }
        };
    }

    /**
     * Slider values above 254 are lowered to 254 and written back into the caller's key, so the
     * top of a 0–255 slider sends 254. Smaller values and other key types pass through unchanged:
     * 255 becomes 254, while 100 stays 100.
     */
    @Override
    public void sendExtraKey(final WifiExtraKey key) {
        int value = 0;
        if (key.getType() == WifiExtraKey.Type.SLIDER) {
            if (key.getValue() > 254) {
                value = 254;
                key.setValue(value);
            }
        }
        executeAction(new ExtraKeyAction(key));
    }

    /**
     * Fixed ids for the two global keys that getExtraKeys adds first.
     */
    public static final class PhilipsHueFeatureIndex {

        public static final int EXTRA_KEY_FEATURE_ALL_OFF = 1;
        public static final int EXTRA_KEY_FEATURE_INTENSITY = 2;

    }

}
