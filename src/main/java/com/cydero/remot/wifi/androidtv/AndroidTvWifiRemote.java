/*
 * Controls an Android TV over Wi-Fi. Discovery runs through AndroidTvNsdManager, and connect turns
 * the stored address into a WifiDeviceInfo and opens a NetAndroidTvBaseDevice. Key presses are
 * encoded by StreamPacker and sent on that device. When the first connection attempt fails, a
 * background thread runs a Polo pairing session over SSL and calls connect again if pairing
 * succeeds. The connected flag is written by device callbacks and read by the keep-alive thread
 * and isConnected, and tcpDevice and sPacker exist only after connect(WifiDeviceInfo) has run.
 */
package com.cydero.remot.wifi.androidtv;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.google.polo.exception.PoloException;
import com.google.polo.pairing.ClientPairingSession;
import com.google.polo.pairing.PairingContext;
import com.google.polo.pairing.PairingListener;
import com.google.polo.pairing.PairingSession;
import com.google.polo.pairing.message.EncodingOption;
import com.google.polo.ssl.DummySSLSocketFactory;
import com.google.polo.wire.WireFormat;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.RemoteType;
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
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.Debug;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

public class AndroidTvWifiRemote extends WifiRemote {

    /**
     * Created only by discoverDevices on Jelly Bean or newer. Until then it is null, and
     * stopDeviceDiscovery's call on it lands in that method's empty catch.
     */
    private AndroidTvNsdManager discoveryManager = null;
    /**
     * Volatile because device callbacks write it while the keep-alive thread reads it in a loop.
     * Once it turns false, that loop finishes its current sleep and send, then exits.
     */
    private volatile boolean connected;

    /**
     * Callback for the pending connect. The failure and pairing paths report codes to it, and
     * onConnected nulls it, so a later onConnected with no new connect call reports nothing and
     * starts no further keep-alive thread.
     */
    private OnWifiConnectCallback connectListener;

    /**
     * Built from the base class's IP, port, name and extra data in connect(OnWifiConnectCallback).
     */
    private WifiDeviceInfo deviceInfo;

    public AndroidTvWifiRemote() {
    }

    public AndroidTvWifiRemote(Context ctx) {
        super(ctx);
    }

    /**
     * Null until connect(WifiDeviceInfo) runs. Each call, including the reconnect after pairing,
     * replaces it with a new instance.
     */
    protected NetAndroidTvBaseDevice tcpDevice = null;
    /**
     * Recreated together with tcpDevice on every connect(WifiDeviceInfo).
     */
    protected StreamPacker sPacker;

    @Override
    public void disconnect() {
        // Every exception is swallowed, including the NullPointerException raised when connect
        // never ran, so disconnect never throws.
        try {
            tcpDevice.disconnect();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Linear scan over a freshly built list; equals on enum constants compares identity. For
        // example, KEY_HOME gives true, while KEY_VOLUME_UP gives false even though sendButtonKey
        // maps it to a key code.
        ArrayList<WifiFeature> supportedFeatures = getSupportedFeatures();
        for (WifiFeature f : supportedFeatures) {
            if (f.equals(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supportedFeatures = new ArrayList<>();
        // Builds a new list on each call by filtering every WifiFeature value through the switch.
        // The 13 listed constants fall through to the add; all others match no case and are
        // skipped, so the result keeps enum declaration order.
        for (WifiFeature feature : WifiFeature.values()) {
            switch (feature) {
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
                    supportedFeatures.add(feature);
            }
        }
        return supportedFeatures;
    }

    @Override
    public void setVolume(int volumePercentage) {
    }

    @Override
    public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        // Below Jelly Bean nothing starts, the listener is never called and discoveryManager stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Searches for services of type _androidtvremote._tcp. through network service
            // discovery.
            discoveryManager = new AndroidTvNsdManager(ctx,"_androidtvremote._tcp.");
            discoveryManager.startDiscovery(new DiscoveryAgent.Listener() {
                @Override
                public void onDeviceFound(WifiDeviceInfo deviceinfo) {

                    Uri uri = deviceinfo.getUri();
                    String ip = uri.getHost();
                    int port = uri.getPort();
                    String mac = MacAddress.getHardwareAddress(ip);
                    // Host and port come from the service URI, and a MAC address is looked up for
                    // the IP. Through string concatenation, a URI without a port gives "-1" and a
                    // null name gives "null".
                    discoveryListener.onWifiRemoteDiscovered(ip, "" + port, mac, "" + deviceinfo.getName(), RemoteType.ANDROID_TV,deviceinfo.mServiceType);

                }
            });
        }
    }

    @Override
    public void stopDeviceDiscovery() {

        try {
            // Throws when discovery was never started; the exception is ignored.
            discoveryManager.stopDiscovery();
        }catch (Exception e){

        }
    }

    @Override
    public void setUnitVolume(String entity, int percentage) {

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
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistListener) {

    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener onPlaylistLoadListener) {

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener playlistLoadListener) {

    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void loadImage(ImageHoldingObject loadingObject, OnWifiImageLoadListener imageLoadListener) {

    }

    @Override
    public void connect(OnWifiConnectCallback callback) {
        // Stored before the address is resolved, so the device listener and startPairing can
        // report failures to it later.
        connectListener = callback;
        InetAddress addr = null;
        try {
            // Any resolution failure reports code 0 and returns before tcpDevice is touched.
            addr = InetAddress.getByName(getIpAddress());
        } catch (Exception e) {
            callback.onConnectFailed(0);
            return;
        }

        deviceInfo = new WifiDeviceInfo(addr, getPort(), getName(), getExtraData());
        connect(deviceInfo);
    }

    public void connect(WifiDeviceInfo deviceInfo) {

        // A fresh packer and device replace any earlier ones; the previous tcpDevice is not
        // disconnected here.
        sPacker = new  StreamPacker();

        Log.d("#TCP DEV", "connect() called with: deviceInfo = [" + deviceInfo + "]");
        // The device is given a Handler bound to the main looper along with this listener.
        tcpDevice = new NetAndroidTvBaseDevice(getCtx(), deviceInfo, new AndroidTvBaseDevice.Listener() {

            String TAG = "#TCP DEV";

            @Override
            public void onShowIme(AndroidTvBaseDevice device, EditorInfo editorInfo, boolean restarting) {

            }

            @Override
            public void onHideIme(AndroidTvBaseDevice device) {

            }

            @Override
            public void onCompletionInfo(AndroidTvBaseDevice device, CompletionInfo[] ci) {

            }

            // Belongs to this listener instance, so pairing starts at most once per
            // connect(WifiDeviceInfo) call. The reconnect after a successful pairing builds a new
            // listener whose flag starts false again.
            boolean failedOnce = false;

            @Override
            public void onConnecting(AndroidTvBaseDevice androidTvBaseDevice) {
                Log.d(TAG, "onConnecting() called with: androidTvBaseDevice = [" + androidTvBaseDevice + "]");
            }

            @Override
            public void onConnected(AndroidTvBaseDevice androidTvBaseDevice) {
                Log.d(TAG, "onConnected() called with: androidTvBaseDevice = [" + androidTvBaseDevice + "]");
                // Success is reported and keepAlive started only while a callback is pending.
                // connected is set before keepAlive because the keep-alive loop exits immediately
                // if it first reads false.
                if (connectListener != null) {
                    connectListener.onDeviceConnected();
                    connected = true;
                    keepAlive();
                    connectListener = null;

                }
            }

            @Override
            public void onDisconnected(AndroidTvBaseDevice androidTvBaseDevice) {
                // Makes the keep-alive thread leave its loop after its current iteration.
                connected = false;
            }

            @Override
            public void onConfigureSuccess(AndroidTvBaseDevice androidTvBaseDevice) {
                // Marks the remote connected without notifying connectListener or starting
                // keepAlive.
                connected = true;
            }

            @Override
            public void onConfigureFailure(AndroidTvBaseDevice device, int errorCode) {

            }

            @Override
            public void onConnectFailed(AndroidTvBaseDevice device) {
                Log.d(TAG, "onConnectFailed() called with: androidTvBaseDevice = [" + device + "]");
                // The first failure starts pairing on a new thread, because startPairing opens
                // sockets and waits for doPair to return. Later failures on this listener do
                // nothing, not even logging.
                if (!failedOnce) {
                    failedOnce = true;
                    new Thread() {
                        @Override
                        public void run() {
                            // Uses the deviceInfo argument of this connect call, not the field.
                            startPairing(deviceInfo);

                        }
                    }.start();
                    Log.d(TAG, "onConnectFailed() called with: device = [" + device + "]");
                }
            }

            @Override
            public void onPairingRequired(AndroidTvBaseDevice androidTvBaseDevice) {
                Log.d(TAG, "onPairingRequired()  called with: androidTvBaseDevice = [" + androidTvBaseDevice + "]");

                if (connectListener != null) {
                    // The same code 4 that onLogMessage reports for STATE_PAIRING. connectListener
                    // stays set afterwards.
                    connectListener.onConnectFailed(4);
                }
            }

            @Override
            public void onException(AndroidTvBaseDevice androidTvBaseDevice, Exception e) {
                e.printStackTrace();
            }
        }, new Handler(Looper.getMainLooper()));

    }


    /**
     * Pairs with the TV and then reconnects. It first makes sure the key store has a client
     * identity, then opens an SSL socket with those keys on one of five ports, runs a
     * ClientPairingSession, and calls connect(deviceInfo) when doPair succeeds. It runs
     * synchronously on the caller's thread; exceptions are caught and logged, and the catch path
     * makes no callback.
     */
    public  void startPairing(WifiDeviceInfo deviceInfo) {

        Debug.e("#step "," 1");
        try {


            com.welvivio.atvp.KeyStoreManager mKeyStoreManager = new com.welvivio.atvp.KeyStoreManager(getCtx());
            // The key store is initialized only when it has no server identity alias yet, so later
            // pairings reuse the existing identity.
            if (!mKeyStoreManager.hasServerIdentityAlias()) {

                mKeyStoreManager.initializeKeyStore();

            }
            Debug.e("#connecting",deviceInfo.getUri().toString());
            // Client name given to the pairing session; manufacturer M and model X give "M X".
            String REMOTE_NAME =  Build.MANUFACTURER + " " + Build.MODEL;
            final String mServiceName = "ClientListenerService";
            DummySSLSocketFactory dummySSLSocketFactory = DummySSLSocketFactory.fromKeyManagers(mKeyStoreManager.getKeyManagers());
            PairingContext pairingContext = null;
            int port = deviceInfo.getUri().getPort();
            // Tries the advertised port and up to four more. With port 1000, maxPort is 1005: each
            // failure increments the port, and after a failure on 1004 the port reaches 1005 and
            // the loop breaks, so ports 1000 through 1004 are tried. On success the port is not
            // incremented and the while condition ends the loop.
            int maxPort = port + 5;
            boolean worked = false;
            // try the advertised port and the next few ones until a socket opens
            while (!worked) {
                try {
                    Debug.e("#trying","port : " + port);

                    SSLSocket sslSocket = (SSLSocket) dummySSLSocketFactory.createSocket(deviceInfo.getUri().getHost(), port);
                    pairingContext = PairingContext.fromSslSocket(sslSocket, false);
                    worked = true;
                } catch (Exception e) {
                    port++;
                }
                if (port >= maxPort) {
                    break;
                }
            }
            // When all five ports fail, code 0 goes to the pending callback and pairing stops.
            if (!worked) {
                if (connectListener != null) {
                    connectListener.onConnectFailed(0);
                }
                return;
            }

            // The session exchanges messages in the JSON wire format over the socket's pairing
            // context, and identifies this client by the fixed service name and the device name.
            ClientPairingSession clientPairingSession =
                    new ClientPairingSession(
                            WireFormat.JSON.getWireInterface(pairingContext),
                            pairingContext,
                            mServiceName,
                            REMOTE_NAME);
            // Hexadecimal encoding with length 4, registered below as both an input and an output
            // encoding.
            EncodingOption hex = new EncodingOption(
                    EncodingOption.EncodingType.ENCODING_HEXADECIMAL, 4);
            clientPairingSession.addInputEncoding(hex);
            clientPairingSession.addOutputEncoding(hex);
            Debug.e("#pairing","calling doPair");
            // doPair returns only when the session ends, and the result decides between
            // reconnecting and reporting code 0. Every listener method only logs, except
            // onLogMessage.
            boolean paired = clientPairingSession.doPair(new PairingListener() {
                @Override
                public void onSessionCreated(PairingSession pairingSession) {
                    Debug.e("#pairing","onSessionCreated");
                }

                @Override
                public void onPerformInputDeviceRole(PairingSession pairingSession) throws PoloException {
                    Debug.e("#pairing","onPerformInputDeviceRole");
                }

                @Override
                public void onPerformOutputDeviceRole(PairingSession pairingSession, byte[] nonce) throws PoloException {
                    Debug.e("#pairing","onPerformOutputDeviceRole");
                }

                @Override
                public void onSessionEnded(PairingSession pairingSession) {
                    Debug.e("#pairing","onSessionEnded");
                }

                @Override
                public void onLogMessage(LogLevel level, String message) {
                    Debug.e("#pairing","onLogMessage: "+message);
                    // Runs while doPair is still in progress. Each log message containing
                    // STATE_PAIRING reports code 4 again to the pending callback.
                    if(message!=null&& message.contains("STATE_PAIRING")){
                        if(connectListener!=null){
                            connectListener.onConnectFailed(4);
                        }
                    }
                }

            });
            Debug.e("#after", "pairing");
            // Reconnects with the same device info, which builds a new tcpDevice and a new
            // listener whose failedOnce starts false.
            if (paired) {
                connect(deviceInfo);
            } else if (connectListener != null) {
                connectListener.onConnectFailed(0);
            }
        } catch (Exception e) {
            Debug.e("#error",e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
    }


    /**
     * Starts a thread that, while connected is true, sleeps 2 seconds and then sends an
     * ACTION_DOWN for key code 212, with no matching ACTION_UP. Each onConnected with a pending
     * callback starts another such thread.
     */
    private void keepAlive() {
        //should ping once in a while to keep the connection

        new Thread() {
            @Override
            public void run() {

                while (connected) {
                    try {
                        // Interrupts are ignored; only connected turning false ends the loop.
                        Thread.sleep(2000);
                    } catch (Exception e) {

                    }
                    tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_DOWN, 212));
                }

            }
        }.start();
    }


    @Override
    public void setPassword(String password) {
        // Upper-cased and then trimmed, so " a1b2 " becomes "A1B2"; a null password throws
        // NullPointerException here.
        password = password.toUpperCase().trim();

        super.setPassword(password);
        // Forwarded to the device only when one exists; otherwise only the base class keeps it.
        if (tcpDevice != null) {
            tcpDevice.setPairingSecret(password);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void sendButtonKey(WifiFeature key) {
        // Stays 0, which is KEYCODE_UNKNOWN, for any feature not in the switch, and the down/up
        // pair is still sent with that code.
        int act = 0;

        switch (key){
            case KEY_POWEROFF:act = KeyEvent.KEYCODE_POWER;break;
            case KEY_PLAY:act = KeyEvent.KEYCODE_MEDIA_PLAY;break;
            case KEY_PAUSE:act = KeyEvent.KEYCODE_MEDIA_PAUSE;break;
            case KEY_FAST_BACKWARD:act = KeyEvent.KEYCODE_MEDIA_REWIND;break;
            case KEY_FAST_FORWARD:act = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;break;
            case KEY_ARROW_DOWN:act = KeyEvent.KEYCODE_DPAD_DOWN;break;
            case KEY_ARROW_UP:act = KeyEvent.KEYCODE_DPAD_UP;break;
            case KEY_ARROW_LEFT:act = KeyEvent.KEYCODE_DPAD_LEFT;break;
            case KEY_ARROW_RIGHT:act = KeyEvent.KEYCODE_DPAD_RIGHT;break;
            case KEY_SELECT:act = KeyEvent.KEYCODE_DPAD_CENTER;break;
            case KEY_BACK:act = KeyEvent.KEYCODE_BACK;break;
            case KEY_HOME:act = KeyEvent.KEYCODE_HOME;break;
            case KEY_MENU:act = KeyEvent.KEYCODE_MENU;break;

            case KEY_VOLUME_DOWN:act = KeyEvent.KEYCODE_VOLUME_DOWN;break;
            case KEY_VOLUME_UP:act = KeyEvent.KEYCODE_VOLUME_UP;break;
            case KEY_MUTE:act = KeyEvent.KEYCODE_VOLUME_MUTE;break;
            case KEY_CHANNEL_DOWN:act = KeyEvent.KEYCODE_CHANNEL_DOWN;break;
            case KEY_CHANNEL_UP:act = KeyEvent.KEYCODE_CHANNEL_UP;break;
            case KEY_CHANNEL_LIST:act = 64;break;

        }
        // A press is a down event, a 30 ms pause on the calling thread and an up event, so the
        // caller blocks for at least 30 ms. Before connect, tcpDevice is null and this line throws
        // NullPointerException.
        tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_DOWN, act));
        try {
            Thread.sleep(30);
        } catch (Exception e) {

        }
        tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_UP, act));

    }

    @Override
    public void setModeRepeat() {

    }

    @Override
    public void setModeShuffle() {

    }

    @Override
    public void playTrack(TrackInfo trackInfo) {

    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void seek(int seekAmount) {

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
    public void sendKeyboardKey(char keyCode) {

    }

    @Override
    public void sendText(String text) {

        // Sends a down/up pair for key code 35, spaced 30 ms apart like sendButtonKey.
        tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_DOWN,35));
        try {
            Thread.sleep(30);
        }catch (Exception e){

        }
        tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_UP,35));

    }

    @Override
    public WifiRemoteState getRemoteState() {
        // Returns null; no remote state is tracked.
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener remoteStateChangeListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener remoteStateChangeListener) {

    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        // A new empty list on every call.
        List<WifiExtraKey> extraKeys = new ArrayList<>();
        return extraKeys;

    }

    @Override
    public WifiExtraKey getExtraKeyForFeature(WifiFeatureExtraKey featureExtraKey) {
        // Starts from the base class's key and changes only its type, except SET_SPECIFIC_VOLUME,
        // which also gets a 0 to 100 range. Any other value returns the base key unchanged.
        WifiExtraKey key = super.getExtraKeyForFeature(featureExtraKey);
        switch (featureExtraKey) {
            case SEEK_TO_TRACK_POSITION:
                key.setType(WifiExtraKey.Type.SLIDER);
                break;
            case MODE_SHUFFLE:
                key.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case MODE_REPEAT:
                key.setType(WifiExtraKey.Type.TOGGLE);
                break;
            case SET_SPECIFIC_VOLUME:
                key.setMinValue(0);
                key.setMaxValue(100);
                key.setType(WifiExtraKey.Type.SLIDER);
                break;
        }
        return key;
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {
        // Returns silently for a null key, and below for an id that WifiFeatureExtraKey does not
        // map.
        if (key == null) {
            return;
        }
        WifiFeatureExtraKey extraKey = WifiFeatureExtraKey.getExtraKeyForId(key.getId());
        if (extraKey == null) {
            return;
        }

        // Uses the same mapping and down, 30 ms, up sequence as sendButtonKey, with KEY_POWER_OFF
        // in place of KEY_POWEROFF. Unmatched keys send code 0.
        int act = 0;

        switch (extraKey) {
            case KEY_POWER_OFF:act = KeyEvent.KEYCODE_POWER;break;
            case KEY_PLAY:act = KeyEvent.KEYCODE_MEDIA_PLAY;break;
            case KEY_PAUSE:act = KeyEvent.KEYCODE_MEDIA_PAUSE;break;
            case KEY_FAST_BACKWARD:act = KeyEvent.KEYCODE_MEDIA_REWIND;break;
            case KEY_FAST_FORWARD:act = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;break;
            case KEY_ARROW_DOWN:act = KeyEvent.KEYCODE_DPAD_DOWN;break;
            case KEY_ARROW_UP:act = KeyEvent.KEYCODE_DPAD_UP;break;
            case KEY_ARROW_LEFT:act = KeyEvent.KEYCODE_DPAD_LEFT;break;
            case KEY_ARROW_RIGHT:act = KeyEvent.KEYCODE_DPAD_RIGHT;break;
            case KEY_SELECT:act = KeyEvent.KEYCODE_DPAD_CENTER;break;
            case KEY_BACK:act = KeyEvent.KEYCODE_BACK;break;
            case KEY_HOME:act = KeyEvent.KEYCODE_HOME;break;
            case KEY_MENU:act = KeyEvent.KEYCODE_MENU;break;

            case KEY_VOLUME_DOWN:act = KeyEvent.KEYCODE_VOLUME_DOWN;break;
            case KEY_VOLUME_UP:act = KeyEvent.KEYCODE_VOLUME_UP;break;
            case KEY_MUTE:act = KeyEvent.KEYCODE_VOLUME_MUTE;break;
            case KEY_CHANNEL_DOWN:act = KeyEvent.KEYCODE_CHANNEL_DOWN;break;
            case KEY_CHANNEL_UP:act = KeyEvent.KEYCODE_CHANNEL_UP;break;
            case KEY_CHANNEL_LIST:act = 64;break;

        }
        tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_DOWN, act));
        try {
            Thread.sleep(30);
        } catch (Exception e) {

        }
        tcpDevice.sendMessage(sPacker.encodeKeyEvent(KeyEvent.ACTION_UP, act));

    }

}
