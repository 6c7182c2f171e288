/*
 * Controls LIFX lights on the local network through the LIFX client library, behind the generic
 * WifiRemote interface, where most media and playback methods do nothing. Discovery and connection
 * both start the RemoteController if it is idle, register a DiscoverAction or ConnectAction as a
 * listener on the shared local network context, and pass it to executeAction. getExtraKeys turns
 * the current target, one light or a tag of lights, into power buttons and per-light sliders, and
 * sendExtraKey runs an ExtraKeyAction and then signals the state listener after one second. The
 * network context field is cleared when the context reports a disconnect and is fetched again
 * lazily.
 */
package com.cydero.remot.wifi.lifx;

import android.content.Context;
import android.graphics.Color;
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
import com.cydero.remot.wifi.lifx.control.ConnectAction;
import com.cydero.remot.wifi.lifx.control.DiscoverAction;
import com.cydero.remot.wifi.lifx.control.ExtraKeyAction;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.List;

import lifx.java.android.client.LFXClient;
import lifx.java.android.entities.LFXLightTarget;
import lifx.java.android.entities.LFXTypes;
import lifx.java.android.entities.internal.LFXTarget;
import lifx.java.android.light.LFXLight;
import lifx.java.android.light.LFXTaggedLightCollection;
import lifx.java.android.network_context.LFXNetworkContext;

/**
 * LIFX implementation for the WifiRemote - this class represents linked LIFX WiFi remote
 */
public class LifxWiFiRemote extends WifiRemote implements LFXNetworkContext.LFXNetworkContextListener {

    /**
     * Base ids for extra keys. Per-light keys add them to the light's device-id hash, so each
     * light gets its own id range.
     */
    public static final class LifxFeatureIndex{
        public static final int EXTRA_KEY_FEATURE_TOGGLE = 1;
        public static final int EXTRA_KEY_FEATURE_INTENSITY = 2;
        public static final int EXTRA_KEY_FEATURE_HUE = 3;
        public static final int EXTRA_KEY_FEATURE_SATURATION = 4;
        public static final int EXTRA_KEY_FEATURE_KELVIN = 5;
        public static final int EXTRA_KEY_FEATURE_ON = 6;
        public static final int EXTRA_KEY_FEATURE_OFF = 7;
        public static final int EXTRA_KEY_FEATURE_COLOR = 8;
    }

    /**
     * transient fields are skipped by Java serialization, so after restoring, setCtx must run to
     * rebuild the controller and the network context.
     */
    private static final transient String TAG = LifxWiFiRemote.class.getSimpleName();

    private transient LFXNetworkContext lifxCtx;

    private transient RemoteController remoteController;
    /**
     * The light or tag the extra keys act on. getExtraKeys dereferences it, so it must be set
     * before that call.
     */
    private transient LFXLightTarget remoteControlPoint;
    /**
     * Only one listener is kept. A new registration replaces the old one, and unregister leaves it
     * in place.
     */
    private transient OnWifiRemoteStateChangeListener stateListener;

    /**
     * Default blank constructor
     */
    public LifxWiFiRemote() {
    }

    /**
     * Use this constructor to create the object
     *
     * @param ctx
     */
    public LifxWiFiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    @Override
    public void setCtx(Context ctx) {
        Debug.w(TAG, "Calling setCtx: " + (ctx != getCtx()));
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * A controller that is still running keeps its state and only receives the new main-thread
     * handler, so switching Context does not restart it. A stopped or missing controller is
     * replaced with a new one.
     */
    private void initialize(Context ctx) {
        Debug.w(TAG, "Calling initialize");
        Handler mainThreadHandler = new Handler(ctx.getMainLooper());
        if (remoteController != null && remoteController.isRunning())
            remoteController.setMainThreadHandler(mainThreadHandler);
        else
            remoteController = new RemoteController(this, mainThreadHandler);

        lifxCtx = LFXClient.getSharedInstance(ctx).getLocalNetworkContext();
    }


    public LFXLightTarget getRemoteControlPoint() {
        return remoteControlPoint;
    }

    public void setRemoteControlPoint(LFXLightTarget remoteControlPoint) {
        this.remoteControlPoint = remoteControlPoint;
    }

    public LFXNetworkContext getLifxNetworkContext() {
        return lifxCtx;
    }

    /** The local network context, fetched again when a disconnect has cleared it. */
    private LFXNetworkContext localContext(Context ctx) {
        if (lifxCtx == null)
            lifxCtx = LFXClient.getSharedInstance(ctx).getLocalNetworkContext();
        return lifxCtx;
    }

    /**
     * discoverDevices requires initialize to have run, since remoteController is dereferenced
     * without a null check.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener callback) {
        Debug.e(TAG, "Calling discoverDevices !remoteController.isRunning()" + !remoteController.isRunning());
        if (!remoteController.isRunning())
            remoteController.start();

        // localContext is evaluated as the argument first, so lifxCtx is non-null again by the
        // time the listener is added on the next line, even after a disconnect cleared it.
        DiscoverAction action = new DiscoverAction(localContext(ctx), callback);
        lifxCtx.addNetworkContextListener(action);
        executeAction(action);
    }

    /**
     * The null check is needed because networkContextDidDisconnect may already have cleared
     * lifxCtx.
     */
    @Override
    public void stopDeviceDiscovery() {
        if (remoteController.isRunning())
            remoteController.stop();

        if (lifxCtx != null && lifxCtx.isConnected())
            lifxCtx.disconnect();
    }

    @Override
    public void stopDeviceConnection() {
        if (remoteController.isRunning())
            remoteController.stop();

        if (lifxCtx != null && lifxCtx.isConnected())
            lifxCtx.disconnect();
    }

    @Override
    public void loadImage(ImageHoldingObject obj, OnWifiImageLoadListener callback) {
        //Not supported
    }

    @Override
    public void connect(OnWifiConnectCallback callback) {
        Debug.e(TAG, "Calling connect !remoteController.isRunning()" + !remoteController.isRunning());
        if (!remoteController.isRunning())
            remoteController.start();

        // Uses getCtx(), unlike discoverDevices, so the Context given at construction or in setCtx
        // must still be set.
        ConnectAction action = new ConnectAction(localContext(getCtx()), callback);
        lifxCtx.addNetworkContextListener(action);
        executeAction(action);
    }

    /**
     * A connection counts only when both the controller thread is running and the LIFX context
     * reports connected. Either one alone returns false.
     */
    @Override
    public boolean isConnected() {
        Debug.w(TAG, "isConnected()" + (remoteController != null && remoteController.isRunning() && lifxCtx != null
                && lifxCtx.isConnected()));
        return remoteController != null && remoteController.isRunning() && lifxCtx != null && lifxCtx.isConnected();
    }

    @Override
    public void disconnect() {
        if (remoteController.isRunning())
            remoteController.stop();

        if (lifxCtx != null && lifxCtx.isConnected()) {
            // The listener is removed only while the context is connected, so an
            // already-disconnected context keeps this listener registered.
            lifxCtx.removeNetworkContextListener(this);
            lifxCtx.disconnect();
        }
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        for (WifiFeature f : getSupportedFeatures()) {
            if (f.equals(feature))
                return true;
        }
        return false;
    }

    /**
     * The list is built fresh on each call, so callers may modify it. Its single entry means
     * isFeatureSupported returns true only for GET_REMOTE_STATE.
     */
    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        return new ArrayList<WifiFeature>() {
            {
                add(WifiFeature.GET_REMOTE_STATE);
            }
        };
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public void setUnitVolume(String unitId, int volume) {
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
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener callback) {
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener callback) {
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener callback) {
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void sendButtonKey(WifiFeature feature) {
    }

    @Override
    public void setModeRepeat() {
    }

    @Override
    public void setModeShuffle() {
    }

    @Override
    public void playTrack(TrackInfo track) {
    }

    @Override
    public void scrollAspectRatio() {
    }

    @Override
    public void seek(int posInMillis) {
    }

    @Override
    public void toggleCrossfade() {
    }

    @Override
    public void toggleFullscreen() {
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener callback) {
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener callback) {
    }

    @Override
    public void sendKeyboardKey(char key) {
    }

    @Override
    public void sendText(String txt) {
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener callback) {
        this.stateListener = callback;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener callback) {
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        List<WifiExtraKey> keys = new ArrayList<>();

        List<LFXLight> lights;
        // A single-device target is used directly. Otherwise the target's tag selects the lights
        // in the tagged collection of the local context.
        if (getRemoteControlPoint().getTargetType() == LFXTarget.LFXTargetType.DEVICE && getRemoteControlPoint() instanceof LFXLight)
            lights = new ArrayList<LFXLight>() {{ add((LFXLight) getRemoteControlPoint()); }};
        else
            lights = localContext(getCtx()).getTaggedLightCollectionForTag(getRemoteControlPoint().getTarget().getTag()).getLights();

        boolean on = false;
        float masterBrightnessValue = 0.0f;
        // The brightness values, each 0 to 1, are summed for the average below. Because of the "on
        // ||" test, on ends true if any light is ON. For example, lights OFF, ON, OFF give true.
        for (LFXLight light : lights) {
            masterBrightnessValue += light.getColor().getBrightness();
            if (on || light.getFuzzyPowerState() == LFXTypes.LFXFuzzyPowerState.ON)
                on = true;
            else
                on = false;
        }

        // The toggle's state reflects whether any light in the target is on, not all of them.
        WifiExtraKey extraKey = new WifiExtraKey(LifxFeatureIndex.EXTRA_KEY_FEATURE_TOGGLE, "POWER TOGGLE", WifiExtraKey.Type.TOGGLE, on);
        keys.add(extraKey);

        extraKey = new WifiExtraKey(LifxFeatureIndex.EXTRA_KEY_FEATURE_ON, "POWER ON", WifiExtraKey.Type.BUTTON);
        extraKey.setValue(7722);
        keys.add(extraKey);

        extraKey = new WifiExtraKey(LifxFeatureIndex.EXTRA_KEY_FEATURE_OFF, "POWER OFF", WifiExtraKey.Type.BUTTON);
        extraKey.setValue(7799);
        keys.add(extraKey);

        // Turns the sum into a mean. For example, brightness values 0.2 and 0.6 give 0.4, which
        // the tag slider shows as 40.
        masterBrightnessValue  /= lights.size();
        // The combined brightness slider only appears for tag targets. A single light gets just
        // its own sliders.
        if (getRemoteControlPoint().getTargetType() == LFXTarget.LFXTargetType.TAG) {
            extraKey = new WifiExtraKey( LifxFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY, "Brightness", WifiExtraKey.Type.SLIDER, 0, 100, (int) (masterBrightnessValue * 100.0f));
            keys.add(extraKey);
        }
        for (LFXLight light : lights) {
            Debug.d("LIFX " + light.getLabel() + " brightness: " + (int)(light.getColor().getBrightness() * 100.0f) + " / " + light.getColor().getBrightness());
            // Brightness and saturation are scaled from 0–1 to 0–100 by truncation, so 0.456 shows
            // as 45. Hue is shown as 0–360 and Kelvin unscaled.
            extraKey = new WifiExtraKey(light.getDeviceID().hashCode() +  LifxFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY, light.getLabel() + " Brightness", WifiExtraKey.Type.SLIDER, 0, 100, (int) (light.getColor().getBrightness() * 100.0f));
            keys.add(extraKey);
            extraKey = new WifiExtraKey(light.getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_HUE, light.getLabel() + " Hue", WifiExtraKey.Type.SLIDER, 0, 360, (int) light.getColor().getHue());
            keys.add(extraKey);
            extraKey = new WifiExtraKey(light.getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_SATURATION, light.getLabel() + " Saturation", WifiExtraKey.Type.SLIDER, 0, 100, (int) (light.getColor().getSaturation() * 100.0f));
            keys.add(extraKey);
            extraKey = new WifiExtraKey(light.getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_KELVIN, light.getLabel() + " Kelvin", WifiExtraKey.Type.SLIDER, 0, 10000, light.getColor().getKelvin());
            keys.add(extraKey);
            // The picker preview uses the light's hue and saturation with HSV value fixed at 0.5,
            // so it shows the hue, not the current brightness. The 0x1000000 bound covers every
            // 24-bit RGB value.
            extraKey = new WifiExtraKey(light.getDeviceID().hashCode() + LifxFeatureIndex.EXTRA_KEY_FEATURE_COLOR, light.getLabel() + " Color", WifiExtraKey.Type.COLOR_PICKER, 0, 0x1000000, Color.HSVToColor(new float[] {light.getColor().getHue(), light.getColor().getSaturation(), 0.5f} ));
            keys.add(extraKey);
        }

        return keys;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        Debug.w(TAG, "Is connected? : " + isConnected());

        // The state update is not tied to the action finishing. It fires on a timer whether or not
        // the action has completed.
        executeAction(new ExtraKeyAction(extraKey));

        //notify the state listener one second after the extra key was sent
        new Thread() {
            @Override
            public void run() {
                // If no listener was registered, the call throws and the catch ignores it. The
                // listener runs on this background thread, not the main thread.
                try {
                    Thread.sleep(1000);
                    stateListener.onStateChanged(new WifiRemoteState());
                } catch (Exception e){
                    //no op
                }
            }
        }.start();
    }

    @Override
    public void networkContextDidConnect(LFXNetworkContext networkContext) {
    }

    @Override
    public void networkContextDidDisconnect(LFXNetworkContext networkContext) {
        Debug.e(TAG, "networkContextDidDisconnect -----------------");
        // The stop methods and isConnected check lifxCtx for null; initialize and localContext
        // (for connect, discoverDevices and getExtraKeys) fetch it again.
        lifxCtx = null;
    }

    @Override
    public void networkContextDidAddTaggedLightCollection(LFXNetworkContext networkContext, LFXTaggedLightCollection taggedLightCollection) {
    }

    @Override
    public void networkContextDidRemoveTaggedLightCollection(LFXNetworkContext networkContext, LFXTaggedLightCollection taggedLightCollection) {
    }
}
