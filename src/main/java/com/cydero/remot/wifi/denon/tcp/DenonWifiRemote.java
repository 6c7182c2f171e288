/*
 * Adapts the generic WifiRemote operations to a networked device by turning each request into an
 * action object passed to executeAction. A RemoteController is started on demand by
 * discoverDevices and connect, and stopped by disconnect. Each time a Context is supplied, that
 * controller is either kept and given a new main-thread Handler or replaced. The device picked by
 * a connection is held in currentControlledDevice, and state queries, state listeners and the
 * zone-dependent extra-key list all read it, so a device must be set before they are called. Many
 * WifiRemote operations are left empty or return null here.
 */
package com.cydero.remot.wifi.denon.tcp;

import android.content.Context;
import android.os.Handler;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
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
import com.cydero.remot.wifi.denon.tcp.command.ChannelSetting;
import com.cydero.remot.wifi.denon.tcp.command.ChannelVolume;
import com.cydero.remot.wifi.denon.tcp.command.InputSource;
import com.cydero.remot.wifi.denon.tcp.command.Menu;
import com.cydero.remot.wifi.denon.tcp.command.Parameter;
import com.cydero.remot.wifi.denon.tcp.command.Surround;
import com.cydero.remot.wifi.denon.tcp.command.TunerControl;
import com.cydero.remot.wifi.denon.tcp.control.ConnectAction;
import com.cydero.remot.wifi.denon.tcp.control.DiscoverAction;
import com.cydero.remot.wifi.denon.tcp.control.ExtraKeyAction;
import com.cydero.remot.wifi.denon.tcp.control.VolumeAction;
import com.cydero.remot.wifi.denon.tcp.control.WiFiKeyAction;
import com.cydero.remot.wifi.network.NetInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DenonWifiRemote extends WifiRemote {

    /**
     * Transient, so it is left out of Java serialization and is null again until setCtx runs
     * initialize.
     */
    private transient RemoteController remoteController;
    private transient DenonDevice currentControlledDevice;

    /**
     * With this constructor remoteController stays null, so setCtx must be called before
     * discoverDevices, connect, disconnect or isConnected, or they throw NullPointerException.
     */
    public DenonWifiRemote() {
    }

    public DenonWifiRemote(Context ctx) {
        super(ctx);
        initialize(ctx);
    }

    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * Builds a Handler on the Context's main Looper so work from the controller thread can be
     * posted back to the UI thread. A controller that exists but is not running is thrown away and
     * replaced rather than restarted.
     */
    private void initialize(Context ctx) {
        Handler mainThreadHandler = new Handler(ctx.getMainLooper());
        //check if there is an existing remoteController and only update the mainThreadHandler
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.setMainThreadHandler(mainThreadHandler);
        } else {
            remoteController = new RemoteController(this, mainThreadHandler);
        }
    }

    @Override
    public void stopDeviceConnection() {
        disconnect();
    }

    /**
     * Stopping discovery goes through the same disconnect path, so it also drops any controlled
     * device and stops the controller.
     */
    @Override
    public void stopDeviceDiscovery() {
        disconnect();
    }

    /**
     * The remote is always started via the remoteController initialization
     */
    public boolean isStarted() {
        return true;
    }

    /**
     * The controlled device to which this remoteController is currently connected
     */
    public void setCurrentControlledDevice(DenonDevice currentControlledDevice) {
        this.currentControlledDevice = currentControlledDevice;
    }

    public DenonDevice getCurrentControlledDevice() {
        return currentControlledDevice;
    }

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        // Starting is lazy: a controller stopped by an earlier disconnect is started again here
        // before the action is queued.
        if (!remoteController.isRunning())
            remoteController.start();
        executeAction(new DiscoverAction(discoveryListener, new NetInfo(ctx)));
    }

    @Override
    public void loadImage(ImageHoldingObject source, OnWifiImageLoadListener loadListener) {
        //Nothing, there are no images with this remote type
    }

    @Override
    public void connect(OnWifiConnectCallback connectCallback) {
        if (!remoteController.isRunning())
            remoteController.start();
        executeAction(new ConnectAction(connectCallback));
    }

    @Override
    public boolean isConnected() {
        // Both conditions are needed: a device left set while the controller is stopped still
        // reports false.
        return currentControlledDevice != null && remoteController.isRunning();
    }

    /**
     * Order matters: the device socket is closed and cleared first, then the controller is
     * stopped. An IOException on close is only printed, and the device reference is still cleared,
     * so the remote always ends up disconnected.
     */
    public void disconnect() {
        if (currentControlledDevice != null) {
            try {
                currentControlledDevice.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            setCurrentControlledDevice(null);
        }
        if (remoteController.isRunning())
            remoteController.stop();
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        boolean isSupported = false;
        // Scans a freshly built list each call without breaking early; the result is true as soon
        // as any equal entry is met.
        for (WifiFeature f : getSupportedFeatures()) {
            if (f.equals(feature))
                isSupported = true;
        }
        return isSupported;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // KEY_POWEROFF is added before the loop, so it is always first. The rest follow
        // WifiFeature declaration order.
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<WifiFeature>();
        supportedFeatures.add(WifiFeature.KEY_POWEROFF);

        for (WifiFeature feature : WifiFeature.values()) {
            // All listed cases fall through to the single add, so each listed feature is added
            // once. Any enum value not listed, including new ones, is skipped.
            switch (feature) {
                case KEY_PLAY:

                case KEY_PAUSE:

                case KEY_MUTE:

                case KEY_STOP:

                case KEY_FAST_BACKWARD:

                case KEY_FAST_FORWARD:

                case KEY_ARROW_DOWN:

                case KEY_ARROW_UP:

                case KEY_ARROW_LEFT:

                case KEY_ARROW_RIGHT:

                case KEY_SELECT:

                case KEY_INFO:

                case KEY_BACK:

                case KEY_STAR:

                case KEY_MENU:

                case KEY_VOLUME_DOWN:

                case KEY_VOLUME_UP:

                case GET_REMOTE_STATE:

                case MODE_REPEAT:

                case MODE_SHUFFLE:
                    supportedFeatures.add(feature);
                    break;

            }
        }
        return supportedFeatures;
    }

    @Override
    public void setVolume(int volumePercent) {
        // The percent goes to VolumeAction unchanged; the slider set up in getExtraKeyForFeature
        // offers 0 to 98.
        executeAction(new VolumeAction(volumePercent));
    }

    @Override
    public void setUnitVolume(String unitId, int volumePercent) {
        //TODO NOT SUPPORTED FUNCTION
    }

    @Override
    public void setBass(int bassPercent) {
        //TODO NOT SUPPORTED FUNCTION
    }

    @Override
    public void setTreble(int treblePercent) {
        //TODO NOT SUPPORTED FUNCTION
    }

    @Override
    public void setBalance(int balancePercent) {
        //TODO NOT SUPPORTED FUNCTION
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistsLoadedListener) {
        //NOT SUPPORTED
    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener loadListener) {
        //NOT SUPPORTED
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistLoadListener) {
        //NOT SUPPORTED
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
        //NOT SUPPORTED
    }

    @Override
    public void sendButtonKey(WifiFeature key) {
        executeAction(new WiFiKeyAction(key));
    }

    @Override
    public void setModeRepeat() {
        //NOTSUPPORTED
    }

    @Override
    public void setModeShuffle() {
        //NOTSUPPORTED
    }

    @Override
    public void playTrack(TrackInfo trackInfo) {
        //NOTSUPPORTED
    }

    @Override
    public void scrollAspectRatio() {
        //NOTSUPPORTED
    }

    @Override
    public void seek(int trackPercent) {
        //NOTSUPPORTED
    }

    @Override
    public void toggleCrossfade() {
        //NOTSUPPORTED
    }

    @Override
    public void toggleFullscreen() {
        //NOTSUPPORTED
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener) {
        //NOTSUPPORTED
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener) {
        //NOTSUPPORTED
    }

    @Override
    public void sendKeyboardKey(char key) {
        //NOTSUPPORTED
    }

    @Override
    public void sendText(String text) {
        //NOTSUPPORTED
    }

    @Override
    public WifiRemoteState getRemoteState() {
        // Needs a device to be set; before connect succeeds or after disconnect this throws
        // NullPointerException.
        return getCurrentControlledDevice().getCurrentState();
    }

    @Override
    public void registerWifiStateUpdates(final OnWifiRemoteStateChangeListener stateListener) {
        // The caller's listener is wrapped so that every state change is reposted to the
        // main-thread Handler held by the controller.
        getCurrentControlledDevice().setStateListener(new OnWifiRemoteStateChangeListener() {
            @Override
            public void onStateChanged(final WifiRemoteState newState) {
                //Don't forget that the listening methods are running on the Synchronized remoteController thread. You have to use a
                //handler to post everything on the main thread
                remoteController.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        stateListener.onStateChanged(newState);
                    }
                });
            }
        });
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // Clears the device's listener whatever listener is passed in.
        getCurrentControlledDevice().setStateListener(null);
    }

    /**
     * Builds key ids as sums of String hash codes and enum _hashCode values, using int arithmetic
     * that wraps on overflow. Labels are the constant names with underscores turned into spaces,
     * so a constant A_B shows as "A B". Every zone check needs a controlled device, or it throws
     * NullPointerException.
     */
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        List<WifiExtraKey> extraKeys = new ArrayList<WifiExtraKey>();

        for (InputSource.Input src : InputSource.Input.values()) {
            WifiExtraKey key = new WifiExtraKey(src._hashCode(), src.toString().replace("_", " "));
            extraKeys.add(key);
        }
        //Only for the main zone, an extra recording source key is returned for every input ("R" hashcode + input hashcode)
        if (getCurrentControlledDevice().getZone() == Zone.MAIN) {
            for (InputSource.Input src : InputSource.Input.values()) {
                // "R".hashCode() is 82, so each recording-source id is the input's id plus 82.
                WifiExtraKey key = new WifiExtraKey("R".hashCode() + src._hashCode(), "REC SRC " + src.toString().replace("_", " "));
                extraKeys.add(key);
            }
        }

        for (ChannelVolume.Channel ch : ChannelVolume.Channel.values()) {
            // The reset entry gets one key with the bare channel id. Every other channel gets an
            // UP key (id plus 2715, the hash of "UP") and a DOWN key (id plus 2104482, the hash of
            // "DOWN").
            if (ch != ChannelVolume.Channel.ZERO_RESET_LEVELS) {
                WifiExtraKey keyUp = new WifiExtraKey(ch._hashCode() + "UP".hashCode(), ch.toString().replace("_", " ") + " UP");
                WifiExtraKey keyDown = new WifiExtraKey(ch._hashCode() + "DOWN".hashCode(), ch.toString().replace("_", " ") + " DOWN");
                extraKeys.add(keyUp);
                extraKeys.add(keyDown);
            } else {
                WifiExtraKey reset = new WifiExtraKey(ch._hashCode(), ch.toString().replace("_", " "));
                extraKeys.add(reset);
            }
        }

        // The option key and the tuner, parameter and surround key sets are only offered for the
        // main zone.
        if (getCurrentControlledDevice().getZone() == Zone.MAIN) {
            WifiExtraKey option = new WifiExtraKey(Menu.Option.OPT._hashCode(), Menu.Option.OPT.getInputStr());
            extraKeys.add(option);

            extraKeys.addAll(TunerControl.getWiFiKeys());
            extraKeys.addAll(Parameter.getWiFiKeys());
            extraKeys.addAll(Surround.getWiFiKeys());
        }

        // Channel-setting keys are only offered for zones other than MAIN, including _NOZONE_.
        if (getCurrentControlledDevice().getZone() != Zone.MAIN) {
            for (ChannelSetting.ChannelSettingValue val : ChannelSetting.ChannelSettingValue.values()) {
                WifiExtraKey cs = new WifiExtraKey("Channel setting".hashCode() + val._hashCode(), "Channel " + val.toString());
                extraKeys.add(cs);
            }
        }

        // Power keys are appended last for every zone, using ids taken from the hash of the
        // lower-case phrase.
        WifiExtraKey powerOn = new WifiExtraKey("power on".hashCode(), "POWER ON");
        extraKeys.add(powerOn);

        WifiExtraKey powerOff = new WifiExtraKey("power off".hashCode(), "POWER OFF");
        extraKeys.add(powerOff);

        return extraKeys;
    }

    @Override
    public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey featExtraKey) {
        // Starts from the superclass key and only adjusts its type or range. Features not named
        // below are returned as the superclass built them.
        WifiExtraKey extraKey = super.getExtraKeyForFeature(featExtraKey);
        switch (featExtraKey) {
            case SEEK_TO_TRACK_POSITION:
                extraKey.setType(WifiExtraKey.Type.SLIDER);
                break;
            case MODE_SHUFFLE:
                extraKey.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case MODE_REPEAT:
                extraKey.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case SET_SPECIFIC_VOLUME:
                // Volume slider range is 0 to 98.
                extraKey.setMinValue(0);
                extraKey.setMaxValue(98);
                extraKey.setType(WifiExtraKey.Type.SLIDER);
                break;
        }
        return extraKey;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        executeAction(new ExtraKeyAction(extraKey));
    }
}
