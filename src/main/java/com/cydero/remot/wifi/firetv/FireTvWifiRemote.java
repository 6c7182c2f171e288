/*
 * Controls a Fire TV over the network: it finds Fire TV devices by listening to a UPnP control
 * point, and it sends key presses, characters, extra keys and text by wrapping each request in an
 * action object and handing it to executeAction. Connecting is itself an action, ConnectAction,
 * which stores the resulting FireTvDevice here through setCurrentControlledDevice, and the send
 * actions later read that device back with getCurrentControlledDevice. discoverDevices or connect
 * start the RemoteController when it isn't running, and disconnect stops it. The volume, playlist
 * and track operations are empty bodies or return null.
 */
package com.cydero.remot.wifi.firetv;

import android.content.Context;
import android.os.Handler;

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
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.firetv.control.CharKeyAction;
import com.cydero.remot.wifi.firetv.control.ConnectAction;
import com.cydero.remot.wifi.firetv.control.ExtraKeyAction;
import com.cydero.remot.wifi.firetv.control.SendTextAction;
import com.cydero.remot.wifi.firetv.control.WiFiKeyAction;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.wifi.xbmc.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class FireTvWifiRemote extends WifiRemote {
    /**
     * UPnP control point fetched from UpnpControlPoint when the remote is built; discovery starts
     * it and disconnect stops it.
     */
    private final ControlPoint cp;

    /**
     * These fields are transient, so serialization skips them; after a restore, remoteController
     * stays null until setCtx runs initialize.
     */
    private transient FireTvDiscoveryListener discoveryListener;
    private transient RemoteController remoteController;
    private transient FireTvDevice currentControlledDevice;
    /**
     * Static, so it is shared by all instances; each discovery run removes the previous run's
     * listener from the control point before adding its own.
     */
    private static DeviceChangeListener deviceChangeListener;

    /**
     * Leaves remoteController null, so setCtx must be called before discoverDevices or connect,
     * because both call remoteController.isRunning().
     */
    public FireTvWifiRemote() {
        cp = UpnpControlPoint.getControlPoint();
    }

    public FireTvWifiRemote(Context ctx) {
        super(ctx);
        cp = UpnpControlPoint.getControlPoint();
        initialize(ctx);
    }

    /**
     * Each new context rebuilds the main-thread handler through initialize, so callbacks go to the
     * new context's main looper.
     */
    @Override
    public void setCtx(Context ctx){
        super.setCtx(ctx);
        initialize(ctx);

    }

    /**
     * A running controller keeps running and only receives the new handler; a missing or stopped
     * one is replaced by a new RemoteController.
     */
    private void initialize(Context ctx) {
        Handler handler = new Handler(ctx.getMainLooper());
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.setMainThreadHandler(handler);
        } else {
            remoteController = new RemoteController(this, handler);
        }
    }

    /**
     * Holds one listener; registering replaces any earlier one and unregistering clears it.
     */
    public void registerDiscoveryListener(FireTvDiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    public void unregisterDiscoveryListener() {
        this.discoveryListener = null;
    }

    @Override
    public void stopDeviceConnection() {
        disconnect();
    }

    /**
     * Stopping discovery goes through disconnect, so it also stops the control point, drops the
     * current device and stops the controller.
     */
    @Override
    public void stopDeviceDiscovery() {
        disconnect();
    }

    /**
     * Returns true regardless of controller or control-point state.
     */
    public boolean isStarted() {
        return true;
    }

    public void setCurrentControlledDevice(final FireTvDevice currentControlledDevice) {
        this.currentControlledDevice = currentControlledDevice;
    }

    public FireTvDevice getCurrentControlledDevice() {
        return currentControlledDevice;
    }

    /**
     * Starts the controller if needed, then searches over UPnP; matching devices are reported
     * straight to the given listener.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        startUpnpDiscovery(discoveryListener);
    }

    public void startUpnpDiscovery(final OnWifiDiscoveryListener discoveryListener) {
        cp.setNMPRMode(true);
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

        final DeviceChangeListener d = new DeviceChangeListener() {

            @Override
            public void deviceAdded(Device dev) {

                // Concatenating with an empty string turns a null model name into "null" rather
                // than throwing, so such devices simply fail the name test below.
                String devName = ("" + dev.getModelName()).toLowerCase().trim();
                // Only DIAL devices whose lower-cased model name contains both "fire" and "tv" are
                // reported; all others are ignored.
                if (dev.getDeviceType().trim().contains("urn:dial-multiscreen-org:device:dial:1") && devName.contains("fire") && devName.contains("tv")) {
                    String url = dev.getLocation();
                    String name = dev.getFriendlyName();
                    Logger.d("FireTV", "Fire TV: " + name + ", type: " + dev.getDeviceType());
                    Logger.d("FireTV", " Location: " + url);
                    url = url.replace("http://", "");
                    String ip = url.substring(0, url.lastIndexOf("/"));
                    ip = ip.substring(0, url.lastIndexOf(":"));
                    Logger.d("FireTV", " IP " + ip);
                    // The port text, 60000 in the example above, is only logged; the remote is
                    // reported with the fixed port 5555 below.
                    String port = url.substring(url.lastIndexOf(":") + 1, url.lastIndexOf("/"));
                    Logger.d("FireTV", " PORT " + port);


                    // If resolving the host or reading its MAC fails, the exception is printed and
                    // the device is still reported with an empty MAC.
                    String mac = "";
                    try {

                        InetAddress.getByName(ip);
                        mac = MacAddress.getHardwareAddress(ip);
                        Logger.d("FireTV", " MAC " + mac);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 5555 is the same number DiscoverAction uses as DEFAULT_FIRE_TV_PORT and
                    // ConnectAction probes.
                    discoveryListener.onWifiRemoteDiscovered(ip, "5555", mac, dev.getFriendlyName(), RemoteType.FIRE_TV, "");
                }
            }

            @Override
            public void deviceRemoved(Device dev) {

            }

        };

        // The listener from the last run is removed first, so repeated discovery calls do not
        // stack listeners that would each report every device again.
        if (deviceChangeListener != null) {
            cp.removeDeviceChangeListener(deviceChangeListener);
        }
        deviceChangeListener = d;
        cp.addDeviceChangeListener(d);
        // Devices already in the control point's list are passed through the new listener here, so
        // a repeated discovery still reports them.
        if (cp.getDeviceList() != null) {
            DeviceList dl = cp.getDeviceList();
            for (int i = 0; i < dl.size(); i++) {
                Debug.d("upnp", "reporting previously added devices: " + dl.getDevice(i).getFriendlyName());
                d.deviceAdded(dl.getDevice(i));
            }
        }


        // The control point is started on its own thread so this method returns at once; the dummy
        // disposer is installed only if start does not throw, and any exception from either step
        // is swallowed.
        new Thread() {
            public void run() {
                try {
                    cp.start();
                    cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
                } catch (Exception ex) {
                    // catch some error
                }
            }
        }.start();
    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener listener) {
    }

    /**
     * Like discoverDevices, this starts the controller first; ConnectAction reads the IP and port
     * from this remote and reports the outcome to the callback.
     */
    @Override
    public void connect(final OnWifiConnectCallback callback) {

        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        executeAction(new ConnectAction(callback));
    }

    /**
     * A stored device alone is not enough; the controller must also be running, and ConnectAction
     * uses this check to decide whether to report failure.
     */
    @Override
    public boolean isConnected() {
        return !(currentControlledDevice == null) && remoteController.isRunning();
    }

    /**
     * Each step runs even if an earlier one fails: control-point stop errors are ignored, and with
     * no current device the disconnect call throws NullPointerException, which is swallowed so the
     * controller is still stopped.
     */
    @Override
    public void disconnect() {
        try {
            cp.stop();
        } catch (Exception e) {
            //ignore
        }
        try {
            getCurrentControlledDevice().disconnect();
            setCurrentControlledDevice(null);
        } catch (Exception e) {
            //ignore
        }
        if ((remoteController != null) && (remoteController.isRunning())) {
            remoteController.stop();
        }
    }

    /**
     * Rebuilds the supported list on every call and compares by equals, so the answer always
     * matches getSupportedFeatures.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        ArrayList<WifiFeature> list = getSupportedFeatures();

        for (WifiFeature wifiFeature : list) {
            if (wifiFeature.equals(feature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks WifiFeature.values() and keeps the fourteen listed constants in the enum's declaration
     * order; WiFiKeyAction handles all of them except SEND_STRING_TEXT, which arrives through
     * sendText instead.
     */
    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> list = new ArrayList<>();

        for (WifiFeature wifiFeature : WifiFeature.values()) {
            switch (wifiFeature) {
                case KEY_POWEROFF:
                case KEY_PLAY:
                case KEY_PAUSE:
                case KEY_FAST_BACKWARD:
                case KEY_FAST_FORWARD:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_UP:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_SELECT:
                case KEY_BACK:
                case KEY_HOME:
                case KEY_MENU:
                case SEND_STRING_TEXT:
                    list.add(wifiFeature);
                    break;
            }
        }

        return list;
    }

    @Override
    public void setVolume(int level) {
        // not supported for now
    }

    @Override
    public void setUnitVolume(String mac, int level) {
        // not supported for now
    }

    @Override
    public void setBass(int level) {
        // not supported for now
    }

    @Override
    public void setTreble(int level) {
        // not supported for now
    }

    @Override
    public void setBalance(int level) {
        // not supported for now
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // not supported for now
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
        // not supported for now
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener listener) {
        // not supported for now
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
        // not supported for now
    }

    @Override
    public TrackInfo getCurrentTrack() {
        // not supported for now
        return null;
    }

    /**
     * Only features handled by WiFiKeyAction's switch reach the device; any other feature,
     * SEND_STRING_TEXT included, makes that action publish an UnsupportedOperationException.
     */
    @Override
    public void sendButtonKey(WifiFeature key) {
        executeAction(new WiFiKeyAction(key));
    }

    @Override
    public void setModeRepeat() {
        // not supported for now
    }

    @Override
    public void setModeShuffle() {
        // not supported for now
    }

    @Override
    public void playTrack(TrackInfo trackInfo) {
        // not supported for now
    }

    @Override
    public void scrollAspectRatio() {
        // not supported for now
    }

    @Override
    public void seek(int newPosition) {
        // not supported for now
    }

    @Override
    public void toggleCrossfade() {
        // not supported for now
    }

    @Override
    public void toggleFullscreen() {
        // not supported for now
    }

    @Override
    public void registerTrackInfoUpdates(
            OnTrackInfoUpdateListener updateListener) {
        // not supported for now
    }

    @Override
    public void unregisterTrackInfoUpdates(
            OnTrackInfoUpdateListener updateListener) {
        // not supported for now
    }

    /**
     * Like the other send methods, the action looks up the current device when it executes, not
     * when it is created here.
     */
    @Override
    public void sendKeyboardKey(char key) {
        executeAction(new CharKeyAction(key));
    }

    @Override
    public void sendText(String txt) {
        executeAction(new SendTextAction(txt));
    }

    @Override
    public WifiRemoteState getRemoteState() {
        // not supported for now
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // not supported for now
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // not supported for now
    }

    /**
     * No extra keys are offered, yet sendExtraKey still forwards any key it is given to
     * ExtraKeyAction.
     */
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return new ArrayList<>();
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {
        executeAction(new ExtraKeyAction(key));
    }

    /**
     * Implemented by DiscoverAction, which registers itself through registerDiscoveryListener
     * while its scan runs.
     */
    public interface FireTvDiscoveryListener {
        void onDeviceDiscovered(FireTvDevice discovered);
    }
}
