/*
 * Bridges the generic Wi-Fi remote to Plex by turning discovery, stop, connect, key presses and
 * text into action objects passed to executeAction, starting the RemoteController first when
 * discovering, stopping or connecting. Discovery, stop and connect share one PlexFinder, which is
 * built on demand with the network's broadcast address and reused until stopPlexFinder shuts it
 * down and clears the field. A successful connect leaves a CommandSenderImpl here as the control
 * point, which isConnected checks and sendText relies on. initialize must have run, through the
 * Context constructor or setCtx, before discovery, connect or disconnect, because they dereference
 * remoteController.
 */
package com.cydero.remot.wifi.plex;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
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
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.plex.control.ConnectAction;
import com.cydero.remot.wifi.plex.control.DiscoverAction;
import com.cydero.remot.wifi.plex.control.SendTextAction;
import com.cydero.remot.wifi.plex.control.StopDiscoveryAction;
import com.cydero.remot.wifi.plex.control.WiFiKeyAction;
import com.cydero.remot.wifi.plex.control.commandsender.CommandSenderImpl;
import com.cydero.remot.wifi.plex.discovery.PlexFinder;
import com.cydero.remot.wifi.plex.discovery.PlexServerGDMFinder;
import com.cydero.remot.wifi.util.Debug;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PlexWiFiRemote extends WifiRemote {

    private static final transient String TAG = PlexWiFiRemote.class.getSimpleName();

    private transient RequestQueue mRequestQueue;
    /**
     * Shared by discovery, stop and connect; while null, the next of those calls builds a new
     * finder.
     */
    private transient PlexFinder mPlexServerFinder;
    private transient RemoteController remoteController;
    /**
     * Set by ConnectAction once the stored client is found on its server; null until then.
     */
    private transient CommandSenderImpl remoteControlPoint;

    /**
     * Cached volume and mute state, changed only through setStoredVolume and setMuted; nothing in
     * this class sends them to the device.
     */
    private transient int mVolume = 0;
    private transient boolean isMuted = false;

    /**
     * Leaves the controller and request queue null; setCtx must be called before discovery,
     * connect or disconnect.
     */
    public PlexWiFiRemote() {
        super();
    }

    public PlexWiFiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    public void setRemoteControlPoint(CommandSenderImpl remoteControlPoint) {
        this.remoteControlPoint = remoteControlPoint;
    }

    public CommandSenderImpl getRemoteControlPoint() {
        return remoteControlPoint;
    }

    private void initialize(Context ctx) {
        // Bound to the main looper so the controller can post its results to the UI thread.
        Handler mHandler = new Handler(ctx.getMainLooper());

        // A missing or stopped controller is replaced; a running one is kept and only given the
        // new handler.
        if (remoteController == null || remoteController.isRunning() == false) {
            remoteController = new RemoteController(this, mHandler);
        }
        else {
            remoteController.setMainThreadHandler(mHandler);
        }
        // Stops the old Volley queue before replacing it, so repeated setCtx calls do not leave
        // earlier queues dispatching.
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        mRequestQueue = Volley.newRequestQueue(ctx);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Get the broadcast address of the current Wi-Fi network, falling back to 255.255.255.255
     *
     * @return The broadcast address, or null if none could be determined
     */
    protected InetAddress getBroadcastAddress() {
        // May be null when the Wi-Fi service is unavailable, which skips straight to the all-ones
        // fallback.
        DhcpInfo dhcp = getDhcpInfo();

        if (dhcp != null) {
            int broadcastInt;
            try {
                // NetInfo derives the subnet broadcast from the DHCP netmask and IP; a conversion
                // failure falls through to the fallback below.
                broadcastInt = NetInfo.calculateBroadcastAddress(dhcp.netmask, dhcp.ipAddress);
                return NetInfo.intToInetAddress(broadcastInt);
            } catch (UnknownHostException e) {
                Debug.d(TAG, "Could not resolve broadcast address from int");
            }
        }

        InetAddress broadcast;
        try {
            // Reached when there is no DHCP info or the subnet address could not be built.
            broadcast = InetAddress.getByName("255.255.255.255");
            Debug.d(TAG, "Defaulting to broadcast address" + broadcast.getHostAddress());
        } catch (UnknownHostException e) {
            Debug.d(TAG, "Failed turning string \"255.255.255.255\" to InetAddress");
            Debug.i(TAG, "Could not get a broadcast address");
            broadcast = null;
        }

        return broadcast;
    }

    /**
     * Get the DHCP information from the current Wi-Fi settings
     *
     * @return the DHCP information
     */
    private DhcpInfo getDhcpInfo() {
        // getCtx() must already be set, so this needs a constructor or setCtx call with a Context
        // first.
        WifiManager wifi = (WifiManager) getCtx().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = null;
        if (wifi != null)
            d = wifi.getDhcpInfo();
        return d;
    }

    /**
     * Shutting down and clearing together makes the next discover, stop or connect create a fresh
     * finder.
     */
    public void stopPlexFinder() {
        if (mPlexServerFinder != null && !mPlexServerFinder.isShutdown()) {
            mPlexServerFinder.shutdown();
            mPlexServerFinder = null;
        }
    }

    public int getVolume() {
        return mVolume;
    }

    public void setStoredVolume(int volume) {
        mVolume = volume;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }


    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener listener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        // An existing finder is reused; a socket failure is reported as ERR_EXCEPTION and no
        // action is queued.
        if (mPlexServerFinder == null) {
            try {
                mPlexServerFinder = PlexServerGDMFinder.newInstance(null, getBroadcastAddress());
            } catch (SocketException e) {
                e.printStackTrace();
                listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
                return;
            }
        }

        // The action is both the finder's listener, so it receives onServerFound, and its
        // parameter, so execute can call find(); this replaces any earlier listener.
        DiscoverAction action = new DiscoverAction(listener, mPlexServerFinder);
        mPlexServerFinder.setListener(action);
        executeAction(action);
    }

    @Override
    public void stopDeviceDiscovery() {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        // Builds a finder when none exists so the stop action has one to shut down.
        if (mPlexServerFinder == null) {
            try {
                mPlexServerFinder = PlexServerGDMFinder.newInstance(null, getBroadcastAddress());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        StopDiscoveryAction action = new StopDiscoveryAction(mPlexServerFinder);
        executeAction(action);
    }

    @Override
    public void loadImage(ImageHoldingObject obj, OnWifiImageLoadListener listener) {
    }

    @Override
    public void connect(OnWifiConnectCallback listener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        // Both branches queue the same action; only creating a new finder can fail.
        if (mPlexServerFinder == null) {
            try {
                mPlexServerFinder = PlexServerGDMFinder.newInstance(null, getBroadcastAddress());
                ConnectAction action = new ConnectAction(listener, mPlexServerFinder);
                mPlexServerFinder.setListener(action);
                executeAction(action);
            } catch (SocketException e) {
                e.printStackTrace();
                // Reported at once with the code ConnectAction gives other IO errors.
                listener.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
            }
        }
        else {
            ConnectAction action = new ConnectAction(listener, mPlexServerFinder);
            mPlexServerFinder.setListener(action);
            executeAction(action);
        }
    }

    @Override
    public boolean isConnected() {
        // Connected only with a control point, a running controller and a control point that is
        // not shut down.
        return (this.remoteControlPoint != null && remoteController != null && remoteController.isRunning() && !remoteControlPoint.isShutdown());
    }

    @Override
    public void disconnect() {
        // The control point stays referenced after shutdown; isShutdown is what makes isConnected
        // false afterwards.
        if (remoteController.isRunning()) {
            remoteController.stop();
        }

        if (remoteControlPoint != null && !remoteControlPoint.isShutdown()) {
            remoteControlPoint.shutdown();
        }

    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Linear search over a list that getSupportedFeatures rebuilds on every call.
        ArrayList<WifiFeature> features = getSupportedFeatures();
        boolean supported = false;
        for (WifiFeature supportedFeature : features) {
            if (supportedFeature.equals(feature)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> features = new ArrayList<WifiFeature>();
        // Walking values() keeps the result in enum declaration order; the 19 listed features are
        // added and every other value is skipped.
        for (WifiFeature feature : WifiFeature.values()) {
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
                case KEY_FAST_BACKWARD:
                case KEY_FAST_FORWARD:
                case SEND_STRING_TEXT:
                case KEY_MENU:
                case KEY_INFO:
                    features.add(feature);
                    break;
            }
        }
        return features;
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public void setUnitVolume(String unitId, int volume) {
    }

    @Override
    public void setBass(int value) {
    }

    @Override
    public void setTreble(int value) {
    }

    @Override
    public void setBalance(int value) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener listener) {
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void sendButtonKey(WifiFeature feature) {
        // Each key press is wrapped in its own action and queued like discovery and connect.
        WiFiKeyAction action = new WiFiKeyAction(feature);
        executeAction(action);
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
    public void seek(int progress) {
    }

    @Override
    public void toggleCrossfade() {
    }

    @Override
    public void toggleFullscreen() {
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
    }

    @Override
    public void sendKeyboardKey(char c) {
    }

    @Override
    public void sendText(String text) {
        // Needs a completed connect, since SendTextAction reads the control point that
        // ConnectAction stores.
        SendTextAction action = new SendTextAction(text);
        executeAction(action);
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return null;
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {
    }

    @Override
    public void stopDeviceConnection() {
        // Shares stopDeviceDiscovery, so it shuts down the same finder that connect uses.
        stopDeviceDiscovery();
    }
}
