/*
 * Drives a Samsung TV over the network through a RemoteSession. Discovery is handed to a
 * Discoverer. connect opens the session on a background thread and reports back on the main
 * thread. Key, text and extra-key calls are forwarded to the open session. Standard WifiFeature
 * buttons are translated to Key values in sendButtonKey, and every other Key value is offered as a
 * named extra button whose id is the hash of the key's name. When a connect attempt fails,
 * diagnostics fetched from the TV are posted to a logging endpoint before the failure is reported,
 * and connect must succeed before any key or text is sent.
 */
package com.cydero.remot.wifi.samsungtv;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.polo.json.JSONObject;
import com.cydero.remot.controller.HttpConnectionUtils;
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
import com.cydero.remot.wifi.samsungtv.rmt.ConnectionDeniedException;
import com.cydero.remot.wifi.samsungtv.rmt.Key;
import com.cydero.remot.wifi.samsungtv.rmt.RemoteSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class SamsungTVWifiRemote extends WifiRemote {

    /**
     * Gates sendTizenLogs; when false, failed connections report their error without fetching or
     * uploading anything.
     */
    private static final boolean ENABLE_TIZEN_V2_LOGS = true;

    /**
     * Both constructors bind this handler to the main looper, so connect results posted through it
     * run on the UI thread.
     */
    private transient Handler handler;
    /**
     * Assigned by connect on its worker thread and read by every send method and by isConnected;
     * it stays null until a connect succeeds.
     */
    private transient RemoteSession session;
    /**
     * Only the Context constructor sets this; sendTizenLogs reads it for the device id, the
     * package name and the app version.
     */
    private transient Context ctx;

    /**
     * Each feature here except SEND_STRING_TEXT has a matching branch in sendButtonKey; text goes
     * through sendText and sendKeyboardKey instead.
     */
    private static WifiFeature[] SUPPORTED_FEATURES = {
            WifiFeature.SEND_STRING_TEXT,
            WifiFeature.KEY_ARROW_DOWN,
            WifiFeature.KEY_ARROW_LEFT,
            WifiFeature.KEY_ARROW_RIGHT,
            WifiFeature.KEY_ARROW_UP,
            WifiFeature.KEY_BACK,
            WifiFeature.KEY_HOME,
            WifiFeature.KEY_SELECT,
            WifiFeature.KEY_VOLUME_DOWN,
            WifiFeature.KEY_VOLUME_UP,
            WifiFeature.KEY_CHANNEL_UP,
            WifiFeature.KEY_CHANNEL_DOWN,
            WifiFeature.KEY_CHANNEL_LIST,
            WifiFeature.KEY_EXIT,
            WifiFeature.KEY_HDMI,
            WifiFeature.KEY_HDMI1,
            WifiFeature.KEY_HDMI2,
            WifiFeature.KEY_HDMI3,
            WifiFeature.KEY_HDMI4,
            WifiFeature.KEY_MENU,
            WifiFeature.KEY_MUTE,
            WifiFeature.KEY_POWEROFF,
            WifiFeature.KEY_APP_LIST,
    };

    /**
     * Static and shared by every instance, and getSupportedFeatures returns this same list object,
     * so a change a caller makes to it is seen by all remotes.
     */
    private static ArrayList<WifiFeature> features = new ArrayList<>();

    static {
        for (WifiFeature feature : SUPPORTED_FEATURES)
            features.add(feature);
    }

    /**
     * Holds the Key values that sendButtonKey already sends for standard features. getExtraKeys
     * leaves these out so no button is offered twice, and sendExtraKey ignores them.
     */
    private static ArrayList<Key> internalFeatures;
    static {
        internalFeatures = new ArrayList<>();
        internalFeatures.add(Key.KEY_VOLUP);
        internalFeatures.add(Key.KEY_VOLDOWN);
        internalFeatures.add(Key.KEY_DOWN);
        internalFeatures.add(Key.KEY_LEFT);
        internalFeatures.add(Key.KEY_RIGHT);
        internalFeatures.add(Key.KEY_UP);
        internalFeatures.add(Key.KEY_BACK_MHP);
        internalFeatures.add(Key.KEY_ENTER);
        internalFeatures.add(Key.KEY_HOME);
        internalFeatures.add(Key.KEY_CHUP);
        internalFeatures.add(Key.KEY_CHDOWN);
        internalFeatures.add(Key.KEY_CH_LIST);
        internalFeatures.add(Key.KEY_EXIT);
        internalFeatures.add(Key.KEY_HDMI);
        internalFeatures.add(Key.KEY_HDMI1);
        internalFeatures.add(Key.KEY_HDMI2);
        internalFeatures.add(Key.KEY_HDMI3);
        internalFeatures.add(Key.KEY_HDMI4);
        internalFeatures.add(Key.KEY_MENU);
        internalFeatures.add(Key.KEY_MUTE);
        internalFeatures.add(Key.KEY_POWEROFF);
        internalFeatures.add(Key.KEY_APP_LIST);
    }

    /**
     * Unlike the Context constructor, this one leaves ctx unset.
     */
    public SamsungTVWifiRemote() {
        handler = new Handler(Looper.getMainLooper());
    }

    public SamsungTVWifiRemote(Context ctx) {
        super(ctx);
        this.ctx = ctx;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void discoverDevices(android.content.Context context, OnWifiDiscoveryListener listener) {
        // Each call builds a new Discoverer, and results go straight to the listener; this remote
        // keeps no reference to the discoverer.
        Discoverer discoverer = new Discoverer(context, listener);
        discoverer.startDiscovery();
    }

	@Override
	public void loadImage(ImageHoldingObject holdingObject, final OnWifiImageLoadListener loadListener) {
	}

    /**
     * Runs on connect's worker thread after a failed attempt, so the HTTP requests here block that
     * thread and delay the failure callback until they finish or throw.
     */
    private void sendTizenLogs() {
        if (!ENABLE_TIZEN_V2_LOGS)
            return;
        try {
            // Reads the TV's info document from port 8001 over plain HTTP; if this request throws,
            // the outer catch ends the method and nothing is posted.
            final String url = "http://" + getIpAddress() + ":8001/api/v2/";
            String logs = HttpConnectionUtils.readFromUrl(url);
            // Keeps this value when the response is not valid JSON; it becomes "remote: no" when
            // the JSON has no remote field.
            String remote = "remote: unkown";
            try {
                JSONObject json = new JSONObject(logs);
                if (json.has("remote"))
                    remote = "remote: " + json.getString("remote");
                else
                    remote = "remote: no";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The email parameter carries the remote status string built above, for example
            // "remote: no".
            String email = remote;
            String udid = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            String appPackage = ctx.getPackageName();

            // Stays at 0 if the package lookup fails, so the upload still goes ahead.
            int version = 0;
            try {
                version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("logs", logs);
            params.put("email", email);
            params.put("udid", udid);
            // The suffix tags the upload's origin: a package named p is sent as p_samsung.
            params.put("package", appPackage + "_samsung");
            params.put("os_ver", Build.VERSION.RELEASE);
            params.put("app_ver", version + "");

            // The target URL can be overridden with the samsung.logs.url system property;
            // otherwise the built-in default is used.
            HttpConnectionUtils.doPost(params, System.getProperty("samsung.logs.url", "https://api.remotelogs.example/staging/ircodes/v2/upload_logs.php"));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connect(final OnWifiConnectCallback connectListener) {
        // RemoteSession.create blocks, so it runs on a new thread, and every outcome is posted to
        // the main-thread handler so the listener never runs on this worker.
        new Thread() {
            public void run() {
                try {
                    Log.e("#SAMSUNG SMART TV", "connecting " + getIpAddress() + ":" + getPort());
                    // Sends a fixed app name and vendor string with the stored address and port;
                    // the catch blocks below map each way this can fail to a callback code.
                    session = RemoteSession.create("Sample TV Controller", "sample vendor", getIpAddress(), getPort());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectListener.onDeviceConnected();
                        }
                    });
                }
                catch (TimeoutException e) {
                    // A timeout is reported as unreachable, a denial as incorrect credentials, and
                    // any other exception as a generic error; each case uploads diagnostics first.
                    sendTizenLogs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
                        }
                    });
                }
                catch (ConnectionDeniedException e) {
                    sendTizenLogs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
                        }
                    });
                }
                catch (Exception e) {
                    sendTizenLogs();
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void disconnect() {
        // Skips destroy when connect never created a session.
        if (session != null)
        session.destroy();
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Checks membership in the static list, so the answer is the same for every instance and
        // does not depend on connection state.
        return features.contains(feature);
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        return features;
    }

    @Override
    public void setVolume(final int volume) {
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
    public void sendButtonKey(WifiFeature key) {
        // Each if is tested in turn, and since a feature equals at most one constant, at most one
        // key is sent; unmapped features such as SEND_STRING_TEXT send nothing. With no session
        // yet, the first matching call throws a NullPointerException.
        if (key == WifiFeature.KEY_VOLUME_UP)
            session.sendKey(Key.KEY_VOLUP);

        if (key == WifiFeature.KEY_VOLUME_DOWN)
            session.sendKey(Key.KEY_VOLDOWN);

        if (key == WifiFeature.KEY_ARROW_DOWN)
            session.sendKey(Key.KEY_DOWN);

        if (key == WifiFeature.KEY_ARROW_LEFT)
            session.sendKey(Key.KEY_LEFT);

        if (key == WifiFeature.KEY_ARROW_RIGHT)
            session.sendKey(Key.KEY_RIGHT);

        if (key == WifiFeature.KEY_ARROW_UP)
            session.sendKey(Key.KEY_UP);

        // Back is sent as KEY_BACK_MHP and select as KEY_ENTER, so these names differ from the
        // feature names.
        if (key == WifiFeature.KEY_BACK)
            session.sendKey(Key.KEY_BACK_MHP);

        if (key == WifiFeature.KEY_SELECT)
            session.sendKey(Key.KEY_ENTER);

        if (key == WifiFeature.KEY_HOME)
            session.sendKey(Key.KEY_HOME);

        if (key == WifiFeature.KEY_CHANNEL_UP)
            session.sendKey(Key.KEY_CHUP);

        if (key == WifiFeature.KEY_CHANNEL_DOWN)
            session.sendKey(Key.KEY_CHDOWN);

        if (key == WifiFeature.KEY_CHANNEL_LIST)
            session.sendKey(Key.KEY_CH_LIST);

        if (key == WifiFeature.KEY_EXIT)
            session.sendKey(Key.KEY_EXIT);

        if (key == WifiFeature.KEY_HDMI)
            session.sendKey(Key.KEY_HDMI);

        if (key == WifiFeature.KEY_HDMI1)
            session.sendKey(Key.KEY_HDMI1);

        if (key == WifiFeature.KEY_HDMI2)
            session.sendKey(Key.KEY_HDMI2);

        if (key == WifiFeature.KEY_HDMI3)
            session.sendKey(Key.KEY_HDMI3);

        if (key == WifiFeature.KEY_HDMI4)
            session.sendKey(Key.KEY_HDMI4);

        if (key == WifiFeature.KEY_MENU)
            session.sendKey(Key.KEY_MENU);

        if (key == WifiFeature.KEY_MUTE)
            session.sendKey(Key.KEY_MUTE);

        if (key == WifiFeature.KEY_POWEROFF)
            session.sendKey(Key.KEY_POWEROFF);

        if (key == WifiFeature.KEY_APP_LIST)
            session.sendKey(Key.KEY_APP_LIST);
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
    public void seek(int seekPosition) {
    }

    @Override
    public void toggleCrossfade() {
    }

    @Override
    public void toggleFullscreen() {
    }

    @Override
    public void registerTrackInfoUpdates(
            OnTrackInfoUpdateListener trackListener) {
    }

    @Override
    public void unregisterTrackInfoUpdates(
            OnTrackInfoUpdateListener trackListener) {
    }

    @Override
    public void sendKeyboardKey(char key) {
        // Turns the single character into a one-character string and sends it through the same
        // text path as sendText.
        session.sendText(key + "");
    }

    @Override
    public void sendText(String txt) {
        session.sendText(txt);
    }

    @Override
    public boolean isConnected() {
        // Returns false until connect has created a session with a socket; after that the result
        // is the socket's own connected flag.
        return session != null && session.socket != null ? session.socket.isConnected() : false;
    }

    @Override
    public void setUnitVolume(String id, int volume) {
    }

    @Override
    public void getAllPlaylists(
            OnPlaylistsLoadedListener listener) {
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(
            OnWifiRemoteStateChangeListener stateListener) {
    }

    @Override
    public void unregisterWifiStateUpdates(
            OnWifiRemoteStateChangeListener stateListener) {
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
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
    }

    @Override
    public void browse(WifiFolder directory,
            OnPlaylistLoadListener listener) {
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        // Walks Key.values() in declaration order. It skips keys already covered by standard
        // features and skips KEY_INTERNET, which is added last under the label SMART HUB.
        List<WifiExtraKey> keys = new ArrayList<>();
        for (Key key : Key.values())
            if (!internalFeatures.contains(key) && key != Key.KEY_INTERNET)
                keys.add(createExtraKey(key));
        WifiExtraKey extra = createExtraKey(Key.KEY_INTERNET);
        extra.setName("SMART HUB");
        keys.add(extra);
        return keys;
    }

    /**
     * Uses the hash of the enum name as the id so sendExtraKey can match it back. The label drops
     * every KEY_ and turns underscores into spaces; for example, KEY_INTERNET gives INTERNET
     * before getExtraKeys renames it.
     */
    private WifiExtraKey createExtraKey(Key key) {
        WifiExtraKey extra = new WifiExtraKey();
        extra.setId(key.name().hashCode());
        extra.setName(key.name().replace("KEY_", "").replace("_", " ").trim());
        extra.setType(WifiExtraKey.Type.BUTTON);
        return extra;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extra) {
        // Matches the extra's id against name hashes in Key.values() order and sends the first
        // match. KEY_INTERNET still matches, because only internalFeatures are skipped here; ids
        // that match no non-internal key send nothing.
        for (Key key : Key.values())
            if (!internalFeatures.contains(key))
                if (key.name().hashCode() == extra.getId()) {
                    session.sendKey(key);
                    return;}
    }

}
