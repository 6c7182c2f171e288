/*
 * Drives a Sony TV over HTTP. discoverDevices runs the shared SSDP search from Discoverer with the
 * IRCC search target. connect registers with the TV and keeps the auth cookie, then loadCommands
 * fetches the TV's command names and IR codes into commands. Every key path goes from a feature, a
 * layout name or a digit to a command name, and through commands to an IR code, which sendIrcc
 * posts on a background queue. authCookie, commands and connected are shared between the calling
 * thread, the connect thread and the sender thread.
 */
package com.cydero.remot.wifi.sonysmarttv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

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
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.samsungtv.Discoverer;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network capable {@link WifiRemote} for Sony Smart TVs (2009-2014): registers with the TV by PIN
 * (the TV shows it; the password holds it), then sends IR codes over HTTP (IRCC). The keys the
 * remote's layout asks for send the TV's matching commands; the TV's own list of command names and
 * codes gives the other keys.
 */
public class SonySmartTvWifiRemote extends WifiRemote {

    /**
     * Used only by discoverDevices; Discoverer.search ignores answers that do not contain this
     * text.
     */
    static final String SEARCH_TARGET = "urn:schemas-sony-com:service:IRCC:1";

    private static final String URL_SYSTEM = "/sony/system";

    /** Sends the IR codes one after another, in the order they were asked for. */
    private static final ExecutorService IRCC_SENDER = Executors.newSingleThreadExecutor();

    /** Which of the TV's commands each button sends. */
    private static final Map<WifiFeature, String> FEATURE_COMMANDS = new LinkedHashMap<>();

    static {
        FEATURE_COMMANDS.put(WifiFeature.KEY_POWEROFF, "PowerOff");
        FEATURE_COMMANDS.put(WifiFeature.KEY_VOLUME_UP, "VolumeUp");
        FEATURE_COMMANDS.put(WifiFeature.KEY_VOLUME_DOWN, "VolumeDown");
        FEATURE_COMMANDS.put(WifiFeature.KEY_MUTE, "Mute");
        FEATURE_COMMANDS.put(WifiFeature.KEY_CHANNEL_UP, "ChannelUp");
        FEATURE_COMMANDS.put(WifiFeature.KEY_CHANNEL_DOWN, "ChannelDown");
        FEATURE_COMMANDS.put(WifiFeature.KEY_ARROW_UP, "Up");
        FEATURE_COMMANDS.put(WifiFeature.KEY_ARROW_DOWN, "Down");
        FEATURE_COMMANDS.put(WifiFeature.KEY_ARROW_LEFT, "Left");
        FEATURE_COMMANDS.put(WifiFeature.KEY_ARROW_RIGHT, "Right");
        FEATURE_COMMANDS.put(WifiFeature.KEY_SELECT, "Confirm");
        FEATURE_COMMANDS.put(WifiFeature.KEY_BACK, "Return");
        FEATURE_COMMANDS.put(WifiFeature.KEY_HOME, "Home");
        FEATURE_COMMANDS.put(WifiFeature.KEY_EXIT, "Exit");
        FEATURE_COMMANDS.put(WifiFeature.KEY_INFO, "Display");
        FEATURE_COMMANDS.put(WifiFeature.KEY_MENU, "Options");
        FEATURE_COMMANDS.put(WifiFeature.KEY_PLAY, "Play");
        FEATURE_COMMANDS.put(WifiFeature.KEY_PAUSE, "Pause");
        FEATURE_COMMANDS.put(WifiFeature.KEY_STOP, "Stop");
        FEATURE_COMMANDS.put(WifiFeature.KEY_FAST_FORWARD, "Forward");
        FEATURE_COMMANDS.put(WifiFeature.KEY_FAST_BACKWARD, "Rewind");
        FEATURE_COMMANDS.put(WifiFeature.KEY_NEXT_TRACK, "Next");
        FEATURE_COMMANDS.put(WifiFeature.KEY_PREV_TRACK, "Prev");
        FEATURE_COMMANDS.put(WifiFeature.KEY_CHANNEL_LIST, "Input");
    }

    /** The keys the remote's layout asks for by name, and which of the TV's commands each sends. */
    private static final Map<String, String> KEY_COMMANDS = new LinkedHashMap<>();

    static {
        KEY_COMMANDS.put("ARROW UP", "Up");
        KEY_COMMANDS.put("ARROW DOWN", "Down");
        KEY_COMMANDS.put("ARROW RIGHT", "Right");
        KEY_COMMANDS.put("ARROW LEFT", "Left");
        KEY_COMMANDS.put("CONFIRM", "Confirm");
        KEY_COMMANDS.put("CHANNEL UP", "ChannelUp");
        KEY_COMMANDS.put("CHANNEL DOWN", "ChannelDown");
        KEY_COMMANDS.put("VOLUME UP", "VolumeUp");
        KEY_COMMANDS.put("VOLUME DOWN", "VolumeDown");
        KEY_COMMANDS.put("POWER OFF", "PowerOff");
        KEY_COMMANDS.put("MUTE", "Mute");
        KEY_COMMANDS.put("HOME", "Home");
        KEY_COMMANDS.put("RETURN", "Return");
        KEY_COMMANDS.put("EXIT", "Exit");
        // Adds DIGIT 0 to DIGIT 9 as Num0 to Num9, placed between EXIT and DOT, which is the order
        // getExtraKeys lists them in.
        for (int digit = 0; digit <= 9; digit++) {
            KEY_COMMANDS.put("DIGIT " + digit, "Num" + digit);
        }
        KEY_COMMANDS.put("DOT", "DOT");
        KEY_COMMANDS.put("ENTER", "Enter");
        KEY_COMMANDS.put("RED", "Red");
        KEY_COMMANDS.put("GREEN", "Green");
        KEY_COMMANDS.put("YELLOW", "Yellow");
        KEY_COMMANDS.put("BLUE", "Blue");
    }

    /**
     * Holds only the value after auth= from the registration answer, which goes back as the auth
     * cookie on every later request; null until connect succeeds.
     */
    private transient String authCookie;
    /**
     * Maps each TV command name to its IR code. loadCommands replaces the map whole and never
     * fills it in place.
     */
    private transient Map<String, String> commands = new LinkedHashMap<>();
    private transient boolean connected;

    public SonySmartTvWifiRemote() {
    }

    public SonySmartTvWifiRemote(Context ctx) {
        super(ctx);
    }

    /** Empty until connected (and after the remote is read back from storage). */
    private Map<String, String> commands() {
        // A transient field can come back null, and every reader goes through this method rather
        // than the field.
        if (commands == null) {
            commands = new LinkedHashMap<>();
        }
        return commands;
    }

    private String baseUrl() {
        // Built fresh for each request, so a changed address or port takes effect on the next key.
        return "http://" + getIpAddress() + ":" + getPort();
    }

    private String clientId() {
        return "remote:" + getId();
    }

    @Override
    public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        // Discoverer.search blocks for the whole search time, so it runs on its own thread; the
        // listener still hears everything on the main thread.
        new Thread("Sony discovery") {
            @Override
            public void run() {
                Discoverer.search(UpnpControlPoint.searchAddress, UpnpControlPoint.searchPort, SEARCH_TARGET,
                        Discoverer.searchTimeMs, discoveryListener,
                        new Discoverer.Answer() {
                    @Override
                    public void found(final String ip, String response) throws IOException {
                        // The port comes from the LOCATION URL when it names one. A LOCATION with
                        // port 52323 gives 52323; one without a port makes getPort return -1 and
                        // so gives 80, as does no LOCATION at all.
                        int port = 80;
                        String location = Discoverer.header(response, "LOCATION");
                        if (location != null) {
                            // A malformed LOCATION throws MalformedURLException, which is an
                            // IOException, and that ends the whole scan as interrupted.
                            URL url = new URL(location);
                            port = url.getPort() > 0 ? url.getPort() : 80;
                        }
                        final String portText = "" + port;
                        final String mac = MacAddress.getHardwareAddress(ip);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // No description is fetched, so every find carries the fixed name
                                // Sony TV.
                                discoveryListener.onWifiRemoteDiscovered(ip, portText, mac,
                                        "Sony TV", RemoteType.SONY_TV, null);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Registers with the TV. Without a PIN the TV shows one and refuses (code 4 asks the user for
     * it); with the PIN it answers with the auth cookie.
     */
    @Override
    public void connect(final OnWifiConnectCallback callback) {
        new Thread("Sony connect") {
            @Override
            public void run() {
                try {
                    SonyHttpUtils http = new SonyHttpUtils();
                    http.setUrl(new URL(baseUrl() + SonyHttpUtils.URL_AUTH));
                    http.setIsPost();
                    String pin = getPassword();
                    // A blank password sends no Authorization header, which is the first step. The
                    // trimmed PIN goes as Basic credentials with an empty user name, so PIN 1234
                    // is encoded from ":1234".
                    if (pin != null && pin.trim().length() > 0) {
                        String basic = Base64.encodeToString((":" + pin.trim()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        http.setHeader("Authorization", "Basic " + basic);
                    }
                    http.setPostContent(SonyHttpUtils.DATA_AUTH.replace("CLIENT_ID_PLACEHOLDER", clientId()));
                    // The string that postData(true) returns is searched for auth=; no answer, or
                    // an answer without auth=, counts as wrong credentials.
                    String cookie = http.postData(true);
                    if (cookie == null || !cookie.contains("auth=")) {
                        connected = false;
                        report(callback, OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
                        return;
                    }
                    // Keeps the text between auth= and the next semicolon, so auth=abc123; Path=/
                    // gives abc123.
                    authCookie = cookie.substring(cookie.indexOf("auth=") + 5).split(";")[0];
                    loadCommands();
                    // An accepted registration with no readable command list is taken to mean the
                    // address is not a TV of this kind.
                    if (commands().isEmpty()) {
                        connected = false;
                        report(callback, OnWifiConnectCallback.ERR_INCORRECT_TARGET);
                        return;
                    }
                    connected = true;
                    report(callback, null);
                } catch (IOException e) {
                    connected = false;
                    report(callback, OnWifiConnectCallback.ERR_UNREACHABLE);
                }
            }
        }.start();
    }

    /** Tells the callback, on the main thread, that the TV connected (no failure) or why it did not. */
    private static void report(final OnWifiConnectCallback callback, final Integer failure) {
        // connect runs on its own thread, so every outcome is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    callback.onDeviceConnected();
                } else {
                    callback.onConnectFailed(failure);
                }
            }
        });
    }

    /** Reads the TV's command names and IR codes (getRemoteControllerInfo). */
    private void loadCommands() throws IOException {
        SonyHttpUtils http = new SonyHttpUtils();
        http.setUrl(new URL(baseUrl() + URL_SYSTEM));
        http.setIsPost();
        http.setHeader("Cookie", "auth=" + authCookie);
        http.setPostContent(SonyHttpUtils.EXTRA_KEYS_DATA);
        // Failures of the request itself are thrown to connect; only an unreadable answer is
        // handled here.
        String answer = http.postData();
        Map<String, String> loaded = new LinkedHashMap<>();
        try {
            JSONArray result = new JSONObject(answer).getJSONArray("result");
            // The command list is the last element of result: an array of objects, each with a
            // name and a value.
            JSONArray list = result.getJSONArray(result.length() - 1);
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                loaded.put(c.getString("name"), c.getString("value"));
            }
        } catch (Exception e) {
            // not a Sony TV answer: no commands
        }
        // Assigned even when parsing failed part way, so commands then holds only the pairs read
        // before the failure, possibly none.
        commands = loaded;
    }

    private void sendIrcc(final String code) {
        // A null code means the TV did not list the command, so nothing is queued.
        if (code == null) {
            return;
        }
        // Returns at once; the HTTP request runs later on the sender thread, in queue order.
        IRCC_SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SonyHttpUtils http = new SonyHttpUtils();
                    http.setUrl(new URL(baseUrl() + SonyHttpUtils.URL_SEND_COMMAND));
                    http.setIsPost();
                    http.setHeader("Cookie", "auth=" + authCookie);
                    http.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
                    http.setHeader("Content-Type", "text/xml; charset=UTF-8");
                    // The code is put into the SOAP body format, and the cookie and SOAPACTION
                    // header go with each request.
                    http.setPostContent(String.format(SonyHttpUtils.DATA_SEND_COMMAND, code));
                    http.postData();
                } catch (IOException e) {
                    // A failed send marks the remote disconnected, yet later keys are still queued
                    // and sent; only connect sets connected back to true.
                    connected = false;
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        // Only clears the flag. The cookie and the command list stay, and no request goes to the
        // TV.
        connected = false;
    }

    @Override
    public void sendButtonKey(WifiFeature wifiFeature) {
        // Two lookups happen here: KEY_SELECT gives Confirm, and Confirm gives the TV's code for
        // it. A feature not in FEATURE_COMMANDS sends nothing.
        String name = FEATURE_COMMANDS.get(wifiFeature);
        if (name != null) {
            sendIrcc(commands().get(name));
        }
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Rebuilds the whole list on each call.
        return getSupportedFeatures().contains(feature);
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // Follows the order of FEATURE_COMMANDS and is empty until a connect has loaded commands.
        ArrayList<WifiFeature> features = new ArrayList<>();
        for (Map.Entry<WifiFeature, String> e : FEATURE_COMMANDS.entrySet()) {
            if (commands().containsKey(e.getValue())) {
                features.add(e.getKey());
            }
        }
        return features;
    }

    /** The keys the layout asks for by name, then the TV's other commands under their own names. */
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        List<WifiExtraKey> keys = new ArrayList<>();
        // Layout keys are listed even when the TV lacks their command, and pressing one of those
        // sends nothing. Each id is the name's hashCode, so it is the same on every call.
        for (String name : KEY_COMMANDS.keySet()) {
            keys.add(new WifiExtraKey(name.hashCode(), name, WifiExtraKey.Type.BUTTON));
        }
        for (String name : commands().keySet()) {
            // The TV's remaining commands appear under their own names. Names already reached
            // through a feature or a layout key are skipped, so Mute is not listed twice.
            if (!FEATURE_COMMANDS.containsValue(name) && !KEY_COMMANDS.containsValue(name)) {
                keys.add(new WifiExtraKey(name.hashCode(), name, WifiExtraKey.Type.BUTTON));
            }
        }
        return keys;
    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        // Layout names are translated first, so DIGIT 5 sends Num5; any other name is taken as the
        // TV's command name itself.
        String name = KEY_COMMANDS.get(extraKey.getName());
        sendIrcc(commands().get(name != null ? name : extraKey.getName()));
    }

    @Override
    public void sendKeyboardKey(char key) {
        // Only digits have a command here: 7 sends Num7, and any other character sends nothing.
        if (key >= '0' && key <= '9') {
            sendIrcc(commands().get("Num" + key));
        }
    }

    @Override
    public void sendText(String string) {
        // Each character is queued separately, so 12a sends Num1, then Num2, and drops the a.
        for (char c : string.toCharArray()) {
            sendKeyboardKey(c);
        }
    }

    /**
     * None of the playlist, browsing, picture or track methods from here down do anything. The
     * getters return null, so callers must handle null from getCurrentTrack, getRemoteState and
     * getAvailableUnits.
     */
    @Override
    public void browse(WifiFolder wifiFolder, OnPlaylistLoadListener listener) {
    }

    @Override
    public void loadImage(ImageHoldingObject imageHolder, OnWifiImageLoadListener listener) {
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener listener) {
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener listener) {
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void playTrack(TrackInfo trackInfo) {
    }

    @Override
    public void setModeShuffle() {
    }

    @Override
    public void setModeRepeat() {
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

    /**
     * Volume, treble, bass and balance levels are ignored; volume changes only step through
     * KEY_VOLUME_UP and KEY_VOLUME_DOWN in sendButtonKey.
     */
    @Override
    public void setVolume(int newVolumeLevel) {
    }

    @Override
    public void setTreble(int newTrebleLevel) {
    }

    @Override
    public void setBass(int newTrebleLevel) {
    }

    @Override
    public void setBalance(int newTrebleLevel) {
    }

    @Override
    public void setUnitVolume(String unitId, int newVolumeLevel) {
    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }

    @Override
    public void seek(int seekTime) {
    }
}
