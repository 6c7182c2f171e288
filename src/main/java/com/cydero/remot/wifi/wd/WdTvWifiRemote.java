/*
 * Adapts UPnP-discovered devices to the app's generic WifiRemote contract. startUpnpDiscovery
 * listens on a control point for MediaRenderer devices whose lowercased model name contains both
 * "wd" and "tv". It reports each such device's host, port and MAC to the discovery listener. Key
 * presses, text, volume, image, playlist and playback requests are wrapped in action objects and
 * passed to the inherited executeAction. A RemoteController built on the Context's main looper is
 * started by discoverDevices or connect and stopped by disconnect, so a Context must arrive
 * through the constructor or setCtx before either of those runs.
 */
package com.cydero.remot.wifi.wd;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.ImageSource;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.wifi.wd.control.ConnectAction;
import com.cydero.remot.wifi.wd.control.ExtraKeyAction;
import com.cydero.remot.wifi.wd.control.FetchImageAction;
import com.cydero.remot.wifi.wd.control.GetPlaylistAction;
import com.cydero.remot.wifi.wd.control.LaunchServiceAction;
import com.cydero.remot.wifi.wd.control.SendTextAction;
import com.cydero.remot.wifi.wd.control.VolumeAction;
import com.cydero.remot.wifi.wd.control.WiFiKeyAction;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class WdTvWifiRemote extends WifiRemote {
    /**
     * Extra-key ids are hash codes of fixed strings, which String.hashCode computes the same way
     * on every run, so each key's id stays stable across sessions.
     */
    public static final WifiExtraKey KEY_NEXT_PAGE = new WifiExtraKey("KEY_NEXT_PAGE".hashCode(), "Next Page");
    public static final WifiExtraKey KEY_PREV_PAGE = new WifiExtraKey("KEY_PREV_PAGE".hashCode(), "Prev Page");
    public static final WifiExtraKey KEY_AUDIO = new WifiExtraKey("KEY_AUDIO".hashCode(), "Audio");
    public static final WifiExtraKey KEY_SUBTITLE = new WifiExtraKey("KEY_SUBTITLE".hashCode(), "Subtitle");
    public static final WifiExtraKey KEY_SETUP = new WifiExtraKey("KEY_SETUP".hashCode(), "Setup");
    public static final WifiExtraKey KEY_RED = new WifiExtraKey("KEY_RED".hashCode(), "A");
    public static final WifiExtraKey KEY_GREEN = new WifiExtraKey("KEY_GREEN".hashCode(), "B");
    public static final WifiExtraKey KEY_YELLOW = new WifiExtraKey("KEY_YELLOW".hashCode(), "C");
    public static final WifiExtraKey KEY_BLUE = new WifiExtraKey("KEY_BLUE".hashCode(), "D");
    /**
     * Null until setCurrentControlledDevice is called, and set back to null by disconnect;
     * isConnected depends on it.
     */
    private transient WdTvDevice currentControlledDevice;
    private ControlPoint mCp;
    private transient RemoteController remoteController;
    /**
     * Static, so shared by every instance: a discovery started on one instance removes the
     * listener registered by another.
     */
    private static DeviceChangeListener mDeviceChangeListener;



    /**
     * Does not call initialize, so remoteController stays null until setCtx supplies a Context;
     * disconnect checks for that null, while discoverDevices and connect call the controller
     * directly.
     */
    public WdTvWifiRemote() {
        mCp = UpnpControlPoint.getControlPoint();
    }

    public WdTvWifiRemote(Context ctx) {
        super(ctx);
        mCp = UpnpControlPoint.getControlPoint();
        initialize(ctx);
    }

    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * A running controller is kept and only given a handler on the new Context's main looper, so
     * repeated setCtx calls never replace a controller that is running; a missing or stopped one
     * is rebuilt.
     */
    private void initialize(Context ctx) {
        Handler main = new Handler(ctx.getMainLooper());
        if (remoteController == null || !remoteController.isRunning()) {
            remoteController = new RemoteController(this, main);
        }else{
            remoteController.setMainThreadHandler(main);
        }
    }

    public ControlPoint getControlPoint() {
        return mCp;
    }

    @JsonIgnore
    public WdTvDevice getCurrentControlledDevice() {
        return currentControlledDevice;
    }

    @JsonIgnore
    public void setCurrentControlledDevice(WdTvDevice currentControlledDevice) {
        this.currentControlledDevice = currentControlledDevice;
    }

    /**
     * ctx is unused here; the controller is started first so it is already running when
     * startUpnpDiscovery reports devices.
     */
    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }

        startUpnpDiscovery(discoveryListener);
    }


    /**
     * Goes through disconnect, so stopping discovery also stops the control point, clears the
     * current device and stops the controller.
     */
    @Override
    public void stopDeviceDiscovery() {
        disconnect();
    }

    public void startUpnpDiscovery(final OnWifiDiscoveryListener discoveryListener) {

        mCp.setNMPRMode(true);
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

        final DeviceChangeListener dcl = new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device dev) {
                // Concatenating with "" turns a null model name into "null" instead of throwing,
                // and lowercasing makes the match case-insensitive; the two contains tests are
                // separate, so "wdtv" passes as well as "wd tv".
                String model = ("" + dev.getModelName()).toLowerCase().trim();
                // The type must contain the version-1 MediaRenderer URN; devices failing either
                // test get no callback.
                if (dev.getDeviceType().trim().contains("urn:schemas-upnp-org:device:MediaRenderer:1") && model.contains("wd") && model.contains("tv")) {
                    String location = dev.getLocation();

                    Debug.d("WdTv", "WdTv: " + dev.getFriendlyName() + ", type: " + dev.getDeviceType());
                    Debug.d("WdTv", " Location: " + location);
                    location = location.replace("http://", "");
                    String ip = location.substring(0, location.lastIndexOf("/")).substring(0, location.lastIndexOf(":"));
                    Debug.d("WdTv", " IP " + ip);
                    String port = location.substring(location.lastIndexOf(":") + 1, location.indexOf("/", location.lastIndexOf(":")));
                    Debug.d("WdTv", " PORT " + port);
                    String mac = MacAddress.getHardwareAddress(ip);
                    Debug.d("WdTv", " MAC " + mac);


                    // A device already known to the control point is reported again by the replay
                    // on each later discovery call.
                    discoveryListener.onWifiRemoteDiscovered(ip, port, mac, dev.getFriendlyName(), RemoteType.WD_LIVE, "");

                }

            }

            @Override
            public void deviceRemoved(Device dev) {
            }
        };

        // The listener from a previous discovery call is removed before the new one is added. Devices already
        // in the control point's list are replayed because they were added before this listener
        // existed.
        if (mDeviceChangeListener != null) {
            mCp.removeDeviceChangeListener(mDeviceChangeListener);
        }
        mDeviceChangeListener = dcl;
        mCp.addDeviceChangeListener(dcl);
        if (mCp.getDeviceList() != null) {
            DeviceList dl = mCp.getDeviceList();
            // The replay runs synchronously on the calling thread and before mCp.start below, so
            // discoveryListener can be called before startUpnpDiscovery returns.
            for (int i = 0; i < dl.size(); i++) {
                Debug.d("upnp", "reporting previously added devices: " + dl.getDevice(i).getFriendlyName());
                dcl.deviceAdded(dl.getDevice(i));
            }
        }

        // Starting happens on a separate thread so the caller does not wait on it; any exception
        // is swallowed, and the disposer is set only if start returns normally.
        new Thread() {
            @Override
            public void run() {
                try {
                    mCp.start();
                    mCp.setDeviceDisposer(new UpnpDummyDisposer(mCp));
                } catch (Exception e) {
                }
            }
        }.start();
    }


    @Override
    public void loadImage(final ImageHoldingObject object, final OnWifiImageLoadListener loadListener) {
        // loadListener is not called here; it is handed to a FetchImageAction only once fetchImage
        // reports the object finished.
        ImageSource.fetchImage(object, new ImageSource.ImageFetchListener() {
            @Override
            public void onFetchFinished(ImageHoldingObject object) {
                executeAction(new FetchImageAction(loadListener, object));

            }
        });
    }

    /**
     * As in discoverDevices, the controller is started before the action is handed over;
     * connectListener travels inside the ConnectAction and nothing is returned here.
     */
    @Override
    public void connect(OnWifiConnectCallback connectListener) {
        if(!remoteController.isRunning()) {
            remoteController.start();
        }


        executeAction(new ConnectAction(connectListener));

    }

    /**
     * A current device alone is not enough: once the controller stops, this reports false even if
     * currentControlledDevice is still set.
     */
    @Override
    public boolean isConnected() {
        return currentControlledDevice != null && remoteController != null && remoteController.isRunning();
    }

    /**
     * Each step is guarded separately, so a failure stopping the control point still lets the
     * device be cleared and the controller stopped; the null check covers instances built without
     * a Context.
     */
    @Override
    public void disconnect() {
        try{
            mCp.stop();
        }catch (Exception e){

        }
        try{
            setCurrentControlledDevice(null);

        }catch (Exception e){

        }
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.stop();
        }
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        for (WifiFeature supportedFeature : getSupportedFeatures()) {
            if (supportedFeature.equals(feature)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks every WifiFeature value and keeps the 25 listed cases, so the result follows the
     * enum's declaration order, not the order of the cases; values not listed fall through the
     * switch, which has no default.
     */
    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
        for (WifiFeature feature : WifiFeature.values()) {
            switch (feature) {
                case GET_REMOTE_STATE:
                case SET_SPECIFIC_VOLUME:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_ARROW_UP:
                case KEY_ARROW_DOWN:
                case KEY_FAST_BACKWARD:
                case KEY_FAST_FORWARD:
                case KEY_BACK:
                case KEY_MUTE:
                case KEY_PAUSE:
                case KEY_STOP:
                case KEY_PLAY:
                case KEY_SELECT:
                case KEY_POWEROFF:
                case KEY_HOME:
                case KEY_VOLUME_UP:
                case KEY_VOLUME_DOWN:
                case SEND_STRING_TEXT:
                case KEY_EJECT:
                case KEY_MENU:
                case KEY_NEXT_TRACK:
                case KEY_PREV_TRACK:
                case KEY_SEARCH:
                case GET_CURRENT_PLAYLIST:
                    supportedFeatures.add(feature);
                    break;

            }

        }
        return supportedFeatures;
    }
    @Override
    public void setVolume(int volumePercent) {
        executeAction(new VolumeAction(volumePercent));
    }

    @Override
    public void setUnitVolume(String address, int volumePercent) {

    }

    @Override
    public void setBass(int bassPercent) {

    }

    @Override
    public void setTreble(int treblePercent) {

    }

    @Override
    public void setBalance(int balancePercent) {

    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }


    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistLoadListener) {
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener playlistListener) {
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistListener) {
        executeAction(new GetPlaylistAction(playlistListener));
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void sendButtonKey(WifiFeature button) {
        executeAction(new WiFiKeyAction(button));
    }


    @Override
    public void setModeRepeat() {

    }

    @Override
    public void setModeShuffle() {

    }

    /**
     * A track is played by launching a service: the TrackInfo goes to LaunchServiceAction rather
     * than to a playback key.
     */
    @Override
    public void playTrack(TrackInfo track) {
        executeAction(new LaunchServiceAction(track));
    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void seek(int position_ms) {

    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

    }



    /**
     * A single key is sent as a one-character string through the same SendTextAction path as
     * sendText, e.g. 'a' becomes "a".
     */
    @Override
    public void sendKeyboardKey(char key) {
        executeAction(new SendTextAction(key + ""));
    }

    @Override
    public void sendText(String text) {
        executeAction(new SendTextAction(text));
    }

    @Override
    public WifiRemoteState getRemoteState() {
        WifiRemoteState wifiRemoteState = new WifiRemoteState();
        return wifiRemoteState;
    }
    
    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }


    /**
     * Builds a new list of 18 keys on each call: audio, subtitle, next and previous page, ten
     * digit keys for 0 to 9, then the four colour keys. The digit keys are new objects each time,
     * but each id is the same hash of "DIGIT_" plus the digit, e.g. "DIGIT_3".hashCode() for digit
     * 3.
     */
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        List<WifiExtraKey> extras = new ArrayList<>();
        extras.add(KEY_AUDIO);
        extras.add(KEY_SUBTITLE);
        extras.add(KEY_NEXT_PAGE);
        extras.add(KEY_PREV_PAGE);

        for (int i = 0; i < 10; i++) {
            extras.add(new WifiExtraKey(("DIGIT_"+i).hashCode(), "DIGIT " + i));
        }

        extras.add(KEY_RED);
        extras.add(KEY_GREEN);
        extras.add(KEY_YELLOW);
        extras.add(KEY_BLUE);
        return extras;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        executeAction(new ExtraKeyAction(extraKey));
    }

}
