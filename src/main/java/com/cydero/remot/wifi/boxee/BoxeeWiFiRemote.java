/*
 * Sends Boxee remote-control commands through the generic WifiRemote API: each user command
 * becomes an action object that is run through a RemoteController, while a separate Remote
 * instance holds the HTTP link to the chosen server. discoverDevices and connect start the
 * controller if it is not running before they queue their action, but key, character and text
 * sends queue their actions without that check. startStatusUpdater polls the server once a second
 * on a Timer thread through loadCurrentState. It then posts the new state and track to the
 * registered listeners on the main thread, using the controller's Handler. disconnect stops the
 * controller and cancels the poller, and because the runtime fields are transient, a deserialized
 * object needs setCtx to rebuild its controller.
 */
package com.cydero.remot.wifi.boxee;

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
import com.cydero.remot.wifi.boxee.control.CharKeyAction;
import com.cydero.remot.wifi.boxee.control.ConnectAction;
import com.cydero.remot.wifi.boxee.control.DiscoverAction;
import com.cydero.remot.wifi.boxee.control.SendTextAction;
import com.cydero.remot.wifi.boxee.control.WiFiKeyAction;
import com.cydero.remot.wifi.boxee.network.http.discovery.BoxeeServer;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.control.RemoteController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BoxeeWiFiRemote extends WifiRemote {

    /**
     * HTTP endpoint used by the poller and by isConnected; it stays null until
     * setRemoteControlPoint is called, and isConnected returns false while it is null.
     */
    private transient Remote remoteControlPoint;

    /**
     * Runs queued actions and owns the main-thread Handler that poll results are posted through;
     * initialize either creates it or points it at a new Handler.
     */
    private transient RemoteController remoteController;

    private transient ArrayList<BoxeeServer> availableServers;

    private transient WifiRemoteState currentState;

    private transient TrackInfo currentTrack;

    /**
     * Poll timer; startStatusUpdater replaces it on every call because a cancelled java.util.Timer
     * cannot be scheduled again.
     */
    private transient Timer ticker;

    /**
     * Single listener slot: registering replaces the previous listener, and the unregister method
     * clears the slot whatever listener is passed in; trackInfoListener behaves the same way.
     */
    private transient OnWifiRemoteStateChangeListener stateListener;

    private transient OnTrackInfoUpdateListener trackInfoListener;

    /**
     * Leaves remoteController unset, so setCtx must be called before discoverDevices, connect or
     * disconnect, which all dereference it.
     */
    public BoxeeWiFiRemote() {
        super();
    }

    public BoxeeWiFiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    public void setRemoteControlPoint(Remote remoteControlPoint) {
        this.remoteControlPoint = remoteControlPoint;
    }

    public Remote getRemoteControlPoint() {
        return remoteControlPoint;
    }

    /**
     * A controller that is still running is kept, so its queued work survives a context change,
     * and only its Handler is moved to the new context's main looper; a controller that is missing
     * or stopped is replaced.
     */
    private void initialize(Context context) {
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        if (remoteController == null || !remoteController.isRunning()) {
            remoteController = new RemoteController(this, mainThreadHandler);
        } else {
            remoteController.setMainThreadHandler(mainThreadHandler);
        }
    }

    public ArrayList<BoxeeServer> getAvailableServers() {
        return availableServers;
    }

    public void setAvailableServers(ArrayList<BoxeeServer> availableServers) {
        this.availableServers = availableServers;
    }

    public void startStatusUpdater() {
        ticker = new Timer();
        // The first tick comes after 1000 ms and then one every 1000 ms on the Timer's own thread,
        // which keeps the network calls in loadCurrentState off the main thread.
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    loadCurrentState();
                    // The fields are copied into locals so the posted runnables deliver this
                    // tick's values, even if the next tick replaces currentState or currentTrack
                    // before they run.
                    final WifiRemoteState state = currentState;
                    final TrackInfo track = currentTrack;
                    final OnWifiRemoteStateChangeListener sListener = stateListener;
                    final OnTrackInfoUpdateListener tListener = trackInfoListener;
                    // Nothing is posted once the controller is stopped, although the Timer keeps
                    // ticking until disconnect cancels it.
                    if (sListener != null && remoteController.isRunning()) {
                        remoteController.getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {

                                sListener.onStateChanged(state);
                            }
                        });

                    }
                    if (tListener != null && remoteController.isRunning()) {

                        remoteController.getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                tListener.onTrackInfoUpdated(track);

                            }
                        });

                    }
                } catch (IOException e) {
                    // An IOException only skips this tick; an unchecked exception thrown here
                    // would end the Timer thread and stop all further polling.
                    e.printStackTrace();
                }
            }
        }, 1000, 1000);

    }

    /**
     * New state and track objects are created and filled on every poll, so an instance handed to
     * listeners is never changed afterwards. remoteControlPoint must already be set.
     */
    void loadCurrentState() throws IOException {
        WifiRemoteState state = new WifiRemoteState();
        TrackInfo track = new TrackInfo();
        remoteControlPoint.setCurrentPlayingInfo(state, track);
        currentState = state;
        currentTrack = track;

    }

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        // The controller must be running to process the action, so it is started here on demand,
        // and connect does the same.
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        DiscoverAction discoverAction = new DiscoverAction(discoveryListener);
        executeAction(discoverAction);
    }

    @Override
    public void loadImage(ImageHoldingObject imgHoldingObj, OnWifiImageLoadListener listener) {

    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {

    }

    @Override
    public void browse(final WifiFolder root, final OnPlaylistLoadListener listener) {

    }

    @Override
    public void setVolume(final int percent) {

    }

    @Override
    public void setUnitVolume(final String unitId, final int percent) {

    }

    @Override
    public void connect(OnWifiConnectCallback callback) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        executeAction(new ConnectAction(callback));

    }

    @Override
    public boolean isConnected() {
        return remoteControlPoint != null && (remoteController != null && remoteController.isRunning()) && remoteControlPoint.isValid() && remoteControlPoint.getAuthority().equals(getIpAddress() + ":" +
                getPort());
    }

    @Override
    public void disconnect() {
        if (remoteController.isRunning()) {
            remoteController.stop();
        }
        // ticker is null if startStatusUpdater was never called; the cancelled Timer stays in the
        // field until the next startStatusUpdater replaces it.
        if (ticker != null) {
            ticker.cancel();
        }
    }

    @Override
    public void setBass(int percent) {

    }

    @Override
    public void setTreble(int percent) {

    }

    @Override
    public void setBalance(int percent) {

    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Linear scan over a list that is rebuilt on every call, so each check costs one pass over
        // all WifiFeature values plus this loop.
        for (WifiFeature wifiFeature : getSupportedFeatures()) {
            if (wifiFeature.equals(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // Allow-list of the 15 features below, returned in WifiFeature declaration order; every
        // other constant falls to default and is left out.
        ArrayList<WifiFeature> features = new ArrayList<WifiFeature>();
        WifiFeature[] allFeatures = WifiFeature.values();
        for (WifiFeature feature : allFeatures) {
            switch (feature) {
                case KEY_PLAY:
                case KEY_PAUSE:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_UP:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_SELECT:
                case KEY_BACK:
                case KEY_NEXT_TRACK:
                case KEY_PREV_TRACK:
                case KEY_MUTE:
                case KEY_STOP:
                case KEY_VOLUME_UP:
                case KEY_VOLUME_DOWN:
                case SEND_STRING_TEXT:

                    features.add(feature);
                    break;
                default:
                    break;
            }
        }
        return features;
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {

    }

    @Override
    public void sendButtonKey(WifiFeature feature) {
        // Unlike connect, this does not start the controller first; the feature is handed to
        // executeAction inside a WiFiKeyAction as it is.
        executeAction(new WiFiKeyAction(feature));
    }

    @Override
    public void setModeRepeat() {

    }

    @Override
    public void setModeShuffle() {

    }

    @Override
    public void playTrack(final TrackInfo track) {

    }

    @Override
    public void seek(final int progress) {

    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void toggleFullscreen() {


    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        this.trackInfoListener = listener;
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
        this.trackInfoListener = null;
    }


    @Override
    public void sendKeyboardKey(char key) {
        // Queues a single character as a CharKeyAction, again without starting the controller.
        executeAction(new CharKeyAction(key));
    }

    @Override
    public void sendText(String text) {
        // The whole string goes into one SendTextAction rather than one action per character.
        executeAction(new SendTextAction(text));
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        stateListener = listener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
        stateListener = null;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return null;
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {

    }

}
