/*
 * Finds Roku players on the local network and turns remote-control calls into queued actions for
 * them. Discovery uses a CyberGarage UPnP ControlPoint that searches for the Roku ECP target when
 * started and again every 60 seconds. Each response that describes a player of the Roku device
 * type becomes a RokuDevice, stored once per UDN and indexed by its description location, and the
 * registered discovery listener is told about it. Key presses, text, app launches, playlist, image
 * and connect requests are each wrapped in an action object and handed to the inherited
 * executeAction, alongside a RemoteController built with a main-looper Handler. A Context must be
 * supplied, through the constructor or setCtx, before the controller exists; start() must run
 * before any UPnP callbacks arrive, and stop() or disconnect() tears both parts down.
 */
package com.cydero.remot.wifi.roku;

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
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.roku.control.CharKeyAction;
import com.cydero.remot.wifi.roku.control.ConnectAction;
import com.cydero.remot.wifi.roku.control.DiscoverAction;
import com.cydero.remot.wifi.wd.control.FetchImageAction;
import com.cydero.remot.wifi.roku.control.GetPlaylistAction;
import com.cydero.remot.wifi.roku.control.LaunchAppAction;
import com.cydero.remot.wifi.roku.control.SendTextAction;
import com.cydero.remot.wifi.roku.control.WiFiExtraKeyAction;
import com.cydero.remot.wifi.roku.control.WiFiKeyAction;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.ImageSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.device.USN;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

/**
 * Implementing the four CyberGarage listener interfaces lets start() register this one object for
 * device changes, GENA events, SSDP notifies and search responses.
 */
public class RokuWifiRemote extends WifiRemote implements NotifyListener, EventListener, DeviceChangeListener,
        SearchResponseListener {

    /**
     * Search target sent by the control point when it starts and again by the periodic UPnP
     * monitor task.
     */
    public static final String ROKU_SSDP_SEARCH_TARGET = "roku:ecp";
    /**
     * deviceAdded keeps only devices whose description reports exactly this type; every other UPnP
     * device on the network is ignored.
     */
    public static final String ROKU_DEVICE_TYPE = "urn:roku-com:device:player:1-0";

    /**
     * Keyed by UDN. Being transient, it is null after deserialization, which is why start() and
     * deviceAdded recreate it.
     */
    private transient ConcurrentHashMap<String, RokuDevice> devices =
            new ConcurrentHashMap<>();
    /**
     * Same devices keyed by their description location URL; a later device at the same location
     * replaces the earlier entry here.
     */
    private transient ConcurrentHashMap<String, RokuDevice> devicesByLocation =
            new ConcurrentHashMap<>();
    private transient RokuDiscoveryListener discoveryListener;
    private transient RemoteController remoteController;

    /**
     * Set only through setCurrentControlledDevice; isConnected treats a null value as not
     * connected.
     */
    private transient RokuDevice currentControlledDevice;

    private transient Timer upnpMonitor;
    private transient Timer indexMonitor;
    /**
     * Non-null exactly while discovery is running; isStarted and stop both key off this reference.
     */
    private transient ControlPoint cp;

    /**
     * Leaves remoteController null, so setCtx must supply a Context before discoverDevices,
     * isConnected or disconnect, which use it without a null check.
     */
    public RokuWifiRemote() {

    }

    public RokuWifiRemote(Context context) {
        super(context);
        initialize(context);
    }

    @Override
    public void setCtx(Context context) {
        // initialize runs after the superclass stores the context, so a new Context also yields a
        // fresh main-thread handler.
        super.setCtx(context);
        initialize(context);
    }

    private void initialize(Context context) {
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        // A running controller is kept and only given the new handler, so work it already holds is
        // not lost; otherwise, including the first call when the field is null, a new controller
        // replaces it.
        if (remoteController != null && remoteController.isRunning()) {
            remoteController.setMainThreadHandler(mainThreadHandler);
        } else {
            remoteController = new RemoteController(this, mainThreadHandler);
        }
    }

    public void start() {
        // Guarded by cp, so calling start() twice does not create a second control point or
        // duplicate timers.
        if (!this.isStarted()) {

            if (this.devices == null)
                this.devices = new ConcurrentHashMap<>();

            if (this.devicesByLocation == null)
                this.devicesByLocation = new ConcurrentHashMap<>();

            // Restricts the UPnP stack to IPv4 addresses before the ControlPoint is created.
            UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

            this.cp = new ControlPoint();
            this.cp.setNMPRMode(true);

            // Devices the control point already lists are replayed through deviceAdded so they
            // pass the same Roku type filter and reach the discovery listener.
            if (this.cp.getDeviceList() != null) {
                DeviceList dl = this.cp.getDeviceList();
                for (int i = 0; i < dl.size(); i++) {
                    Debug.d("upnp",
                            "reporting previously added devices: " + dl.getDevice(i).getFriendlyName());
                    deviceAdded(dl.getDevice(i));
                }
            }

            // Listeners are attached before cp.start so responses to the initial search are not
            // missed.
            this.cp.addDeviceChangeListener(this);
            this.cp.addEventListener(this);
            this.cp.addNotifyListener(this);
            this.cp.addSearchResponseListener(this);

            this.cp.start(ROKU_SSDP_SEARCH_TARGET);

            monitorIndexChange();

            // Daemon timer, so it never keeps the process alive; the first run is 60 s after start
            // and then every 60 s.
            upnpMonitor = new Timer("UPnPMonitor", true);
            upnpMonitor.schedule(new TimerTask() {
                @Override
                public void run() {
                    // cp is copied to a local because stop() can set the field to null from
                    // another thread between the check and the calls.
                    ControlPoint controlPoint = cp;
                    if (controlPoint != null) {
                        Debug.d("Renewing");
                        controlPoint.renewSubscriberService();
                        Debug.d("Searching");
                        controlPoint.search(ROKU_SSDP_SEARCH_TARGET);
                    }
                }
            }, 60000, 60000);

            Debug.d("Started RokuWifiRemote");
        }
    }

    /**
     * Does nothing when not started. Timers cannot be restarted after cancel, so a later start()
     * schedules a new UPnP monitor; the device maps are kept.
     */
    public void stop() {
        if (cp != null) {
            cp.stop();
            cp = null;
            if (indexMonitor != null)
                indexMonitor.cancel();
            if (upnpMonitor != null) {
                upnpMonitor.cancel();
            }
        }
    }

    /**
     * Holds a single listener; registering another replaces the previous one.
     */
    public void registerDiscoveryListener(RokuDiscoveryListener listener) {
        this.discoveryListener = listener;
    }

    public void unregisterDiscoveryListener() {
        this.discoveryListener = null;
    }

    @Override
    public void stopDeviceConnection() {
        this.disconnect();
    }

    @Override
    public void stopDeviceDiscovery() {
        this.disconnect();
    }

    public RokuDevice[] getDevices() {
        // Returns a snapshot array; later additions to the concurrent map do not change it.
        return devices.values().toArray(new RokuDevice[devices.size()]);
    }

    public boolean isStarted() {
        return (this.cp != null);
    }

    // ==============================================================================
    // Listeners
    // ==============================================================================

    public interface RokuDiscoveryListener {
        void onDeviceDiscovered(RokuDevice wifiDevice);
    }

    @Override
    public void eventNotifyReceived(String uuid, long seq, String name, String value) {
        Debug.d(
                "event notify : uuid = " + uuid + ", seq = " + seq + ", name = " + name
                        + ", value =" + value);
    }

    @Override
    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
        Debug.d("RokuWifiRemote.deviceSearchResponseReceived(): " + ssdpPacket.toString());
        String uuid = ssdpPacket.getUSN();
        String st = ssdpPacket.getST();
        String url = ssdpPacket.getLocation();
        ssdpPacket.getLeaseTime();
        Debug.d(
                "device search response : uuid = " + uuid + ", ST = " + st + ", location = " + url);

        // Load the dev desc and create the new device
        String usn = ssdpPacket.getUSN();
        // Strips the service suffix from the USN, e.g. "uuid:abc::roku:ecp" gives "uuid:abc",
        // which is the key the control point uses for devices.
        String udn = USN.getUDN(usn);

        Device dev = this.cp.getDevice(udn);
        if (dev != null) {
            dev.setSSDPPacket(ssdpPacket);
        } else {
            String location = ssdpPacket.getLocation();
            try {
                URL locationUrl = new URL(location);

                Parser parser = UPnP.getXMLParser();
                // Fetches and parses the description over the network on the thread delivering the
                // search response.
                Node rootNode = parser.parse(locationUrl);
                Node devNode = rootNode.getNode(Device.ELEM_NAME);

                Device rootDev = new Device(rootNode, devNode);
                rootDev.setSSDPPacket(ssdpPacket);
                // Notifies the control point's device change listeners, which include this object,
                // so the new device reaches deviceAdded.
                this.cp.performAddDeviceListener(rootDev);
            } catch (MalformedURLException me) {
                Debug.warning(ssdpPacket.toString());
                Debug.warning(me);
            } catch (ParserException pe) {
                Debug.warning(ssdpPacket.toString());
                Debug.warning(pe);
            }
        }
    }

    @Override
    public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
        // Notify packets are only logged; devices are added solely through search responses and
        // the replay in start.
        if (ssdpPacket.isDiscover()) {
            String st = ssdpPacket.getST();
            Debug.d("ssdp:discover : ST = " + st);
        } else if (ssdpPacket.isAlive()) {
            String usn = ssdpPacket.getUSN();
            String nt = ssdpPacket.getNT();
            String url = ssdpPacket.getLocation();
            Debug.d(
                    "ssdp:alive : uuid = " + usn + ", NT = " + nt + ", location = " + url);
        } else if (ssdpPacket.isByeBye()) {
            String usn = ssdpPacket.getUSN();
            String nt = ssdpPacket.getNT();
            Debug.d("ssdp:byebye : uuid = " + usn + ", NT = " + nt);
        }
    }

    @Override
    public void deviceAdded(Device device) {

        Debug.d("RokuWifiRemote.deviceAdded(): " + device.getDeviceType() + " -> "
                + device.getSSDPPacket().toString());

        // devices was not null-checked before this line because non-Roku devices never touch the
        // maps.
        if (RokuWifiRemote.ROKU_DEVICE_TYPE.equals(device.getDeviceType())) {
            if (devices == null) { // transient field is null after deserialization
                start();
            }
            RokuDevice rokuDev = new RokuDevice(device);
            // putIfAbsent returns null only for the first RokuDevice with this UDN, so repeated
            // search responses add nothing and the listener fires once per device.
            if (devices.putIfAbsent(device.getUDN(), rokuDev) == null) {

                devicesByLocation.put(rokuDev.getLocation(), rokuDev);
                if (discoveryListener != null) {
                    discoveryListener.onDeviceDiscovered(rokuDev);
                }

                Debug.d("Added device " + device.getLocation());
            }
        }
    }

    @Override
    public void deviceRemoved(Device device) {
        // Only the location index entry is dropped; the UDN entry remains in devices, so a
        // returning device is not reported to the discovery listener again.
        RokuDevice rokuDev = devices.get(device.getUDN());
        if (rokuDev != null) {
            if (rokuDev.getLocation() != null) {
                devicesByLocation.remove(rokuDev.getLocation());
            }
            Debug.d("Lost contact to " + rokuDev);
        }
    }

    public void setCurrentControlledDevice(RokuDevice device) {
        currentControlledDevice = device;
    }

    public RokuDevice getCurrentControlledDevice() {
        return currentControlledDevice;
    }

    private void monitorIndexChange() {
    }

    // ==========================================================================================
    // IMPLEMENTED METHODS
    // ==========================================================================================

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        if (!remoteController.isRunning()) {
            remoteController.start();
        }
        this.executeAction(new DiscoverAction(discoveryListener, new NetInfo(ctx)));
    }

    @Override
    public void loadImage(final ImageHoldingObject object, final OnWifiImageLoadListener loadListener) {

        // Two stages: ImageSource fetches the image first, and only on completion is a
        // FetchImageAction queued to deliver it to loadListener.
        ImageSource.fetchImage(object, new ImageSource.ImageFetchListener() {
            @Override
            public void onFetchFinished(ImageHoldingObject imageHoldingObject) {
                executeAction(new FetchImageAction(loadListener, imageHoldingObject));
            }
        });
    }

    @Override
    public void connect(OnWifiConnectCallback connectListener) {
        // With no controller, which happens after the no-arg constructor without setCtx, the call
        // does nothing and connectListener is never invoked.
        if (remoteController != null) {
            if (!remoteController.isRunning()) {
                remoteController.start();
            }
            this.executeAction(new ConnectAction(connectListener));
        }
    }

    @Override
    public boolean isConnected() {
        // Both conditions are required: a chosen device and a running controller.
        return currentControlledDevice != null && remoteController.isRunning();
    }

    @Override
    public void disconnect() {
        // stop() cancels the timers only when cp is non-null; cancelling again below covers the
        // case where discovery was already stopped, and Timer.cancel may be called repeatedly.
        this.stop();
        if (remoteController.isRunning()) {
            remoteController.stop();
        }
        if (indexMonitor != null)
            indexMonitor.cancel();
        if (upnpMonitor != null) {
            upnpMonitor.cancel();
        }
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        ArrayList<WifiFeature> supportedFeatures = getSupportedFeatures();
        for (WifiFeature key : supportedFeatures) {
            if (key.equals(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<>();
        for (WifiFeature feature : WifiFeature.values()) {
            boolean isSupported = true;

            switch (feature) {
                case KEY_PLAY:
                case KEY_PAUSE:
                case KEY_FAST_BACKWARD:
                case KEY_FAST_FORWARD:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_UP:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_APP_LIST:
                case KEY_INSTANT_REPLAY:
                case KEY_SEARCH:
                case KEY_SELECT:
                case KEY_INFO:
                case KEY_BACK:
                case KEY_STAR:
                case FULL_KEYBOARD:
                case KEY_HOME:
                case SEND_STRING_TEXT:
                case GET_CURRENT_PLAYLIST:
                case KEY_CHANNEL_DOWN:
                case KEY_CHANNEL_UP:
                case KEY_VOLUME_DOWN:
                case KEY_VOLUME_UP:
                case KEY_MUTE:
                case KEY_HDMI1:
                case KEY_HDMI2:
                case KEY_HDMI3:
                case KEY_HDMI4:
                    break;
                default:
                    isSupported = false;
            }
            if (isSupported) {
                supportedFeatures.add(feature);
            }
        }
        return supportedFeatures;
    }

    @Override
    public void setVolume(int volumePercentage) {

    }

    @Override
    public void setUnitVolume(String unitName, int volume) {

    }

    @Override
    public void setBass(int bassPercentage) {

    }

    @Override
    public void setTreble(int treblePercentage) {

    }

    @Override
    public void setBalance(int balancePercentage) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }

    @Override
    public void getAllPlaylists(final OnPlaylistsLoadedListener playlistsLoadedListener) {

    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener loadListener) {

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener loadListener) {
        this.executeAction(new GetPlaylistAction(loadListener));
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void sendButtonKey(WifiFeature key) {
        this.executeAction(new WiFiKeyAction(key));
    }

    @Override
    public void setModeRepeat() {

    }

    @Override
    public void setModeShuffle() {

    }

    @Override
    public void playTrack(TrackInfo trackToBePlayed) {
        this.executeAction(new LaunchAppAction(trackToBePlayed));
    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void seek(int seconds) {

    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoListener) {

    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoListener) {

    }

    @Override
    public void sendKeyboardKey(char keyboardChar) {
        this.executeAction(new CharKeyAction(keyboardChar));
    }

    @Override
    public void sendText(String text) {
        this.executeAction(new SendTextAction(text));
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateChangeListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateChangeListener) {

    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        ArrayList<WifiExtraKey> extraKeys = new ArrayList<>();

        extraKeys.add(new WifiExtraKey(RokuDevice.Input.AV1.name().hashCode(), RokuDevice.Input.AV1.name()));
        extraKeys.add(new WifiExtraKey(RokuDevice.Input.TUNER.name().hashCode(), RokuDevice.Input.TUNER.name()));

        return extraKeys;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        this.executeAction(new WiFiExtraKeyAction(extraKey));
    }
}
