/*
 * Presents a Nest thermostat through the app's WifiRemote interface, using the track-info and
 * extra-key channels to show and change temperatures. Discovery scans the local network on a
 * background thread and reports hosts whose hardware address contains a fixed MAC prefix.
 * Connecting authenticates NestAPI with the stored password as an access token, then registers
 * this object as the thermostat listener. Each thermostat update copies the scale, mode and
 * setpoints into fields, rebuilds the extra keys, completes a pending connect once and pushes
 * track info. Extra keys send setpoint and mode changes back through NestAPI, so at least one
 * update must arrive before they are used.
 */
package com.cydero.remot.wifi.nest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.firebase.client.Firebase;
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
import com.cydero.remot.wifi.nest.API.AccessToken;
import com.cydero.remot.wifi.nest.API.Listener;
import com.cydero.remot.wifi.nest.API.NestAPI;
import com.cydero.remot.wifi.nest.API.Thermostat;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The same instance that sends NestAPI commands also receives the thermostat state those commands
 * change, through onThermostatUpdated.
 */
public class NestWiFiRemote extends WifiRemote implements Listener.ThermostatListener {


    /**
     * Holds a single listener: registerTrackInfoUpdates replaces it, and notifyChange is its only
     * reader.
     */
    private OnTrackInfoUpdateListener dataChangedListener;
    /**
     * Filled by both constructors with only the two track features, which are the channels the
     * thermostat data travels through.
     */
    private ArrayList<WifiFeature> features;
    private ObjectMapper mapper;
    /**
     * Stays null until the first onThermostatUpdated call; isConnected, getCurrentTrack,
     * buildExtraKeys and sendExtraKey all depend on it being set.
     */
    private Thermostat nestThermostat;
    /**
     * Matched as a substring of the upper-cased hardware address, so a lower-case address from the
     * scanner still matches.
     */
    private String NEST_MAC_IDENTIFIER = "18:B4:30";
    private String NEST_TITLE = "Nest Thermostat";
    /**
     * Set on authentication success and cleared on failure or disconnect.
     */
    private boolean connected = false;
    private Handler handler = null;
    private List<WifiExtraKey> extraKeys;
    /**
     * Holds a pending connect callback from the credential check until the first thermostat
     * update, then is nulled so later updates don't report a second connection.
     */
    private OnWifiConnectCallback connectListener;
    private Thermostat.HVACMode hvacMode;
    /**
     * The cached setpoints are in the thermostat's own scale. Each update overwrites them,
     * sendExtraKey nudges them in between, and loadImage draws from them.
     */
    private double targetTemp;
    private double targetTempLow;
    private double targetTempHigh;
    private String tempScale;
    private double ambientTemp;

    /**
     * Leaves handler and mapper null, because init runs only from the Context constructor or from
     * setCtx.
     */
    public NestWiFiRemote() {
        extraKeys = new ArrayList<WifiExtraKey>();
        connectListener = null;
        features = new ArrayList<WifiFeature>();
        features.add(WifiFeature.GET_CURRENT_TRACK);
        features.add(WifiFeature.UPDATE_CURRENT_TRACK_INFO);
    }

    public NestWiFiRemote(Context ctx) {
        super(ctx);
        features = new ArrayList<WifiFeature>();
        extraKeys = new ArrayList<WifiExtraKey>();
        features.add(WifiFeature.GET_CURRENT_TRACK);
        features.add(WifiFeature.UPDATE_CURRENT_TRACK_INFO);
        connectListener = null;
        init();
    }

    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        // Rebuilds the handler and mapper each time a context is attached.
        init();
    }

    private void init() {
        Context ctx = getCtx();
        handler = new Handler(Looper.getMainLooper());
        mapper = new ObjectMapper();
        // Ignores JSON properties that have no matching field rather than failing the whole read.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Each discoverDevices call replaces this field, and the write happens on the scan thread.
     */
    HostScanner scanner;

    @Override
    public void discoverDevices(final Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        // A local main-looper handler makes discovery results reach the listener on the UI thread
        // rather than the scan thread.
        final Handler handler = new Handler(Looper.getMainLooper());


        // The scan blocks, so it runs on its own thread and discoverDevices returns at once.
        Thread t = new Thread() {
            @Override
            public void run() {


                scanner = new HostScanner(new NetInfo(ctx));

                HostScanner.HostScannerCallback hostCallback = new HostScanner.HostScannerCallback() {
                    @Override
                    public void onHostFound(final HostBean host) {
                        // Nest devices are recognised by their MAC vendor prefix
                        if (host.hardwareAddress != null && host.hardwareAddress.toUpperCase().contains(NEST_MAC_IDENTIFIER)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Each match is reported with port 80, the fixed Nest title
                                    // and an empty final argument. Hosts with no hardware address
                                    // are skipped by the null check above.
                                    discoveryListener.onWifiRemoteDiscovered(host.ipAddress, "80", host.hardwareAddress, NEST_TITLE, RemoteType.NEST_THERMO, "");
                                }
                            });
                        }

                    }
                };
                scanner.setCallback(hostCallback);

                try {
                    scanner.scan();
                } catch (InterruptedException e) {
                    // An interrupted scan is only logged. The thread then ends and reports no
                    // further hosts.
                    e.printStackTrace();
                }
            }
        };
        t.start();

    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {
        // Renders synchronously from the cached fields and calls the listener on the caller's
        // thread. After a mode key, the image shows the new mode before any update confirms it.
        Bitmap bmp = NestAnyMoteGraphic.getBitmap(getCtx(), true, targetTemp, targetTempHigh, targetTempLow, hvacMode, false);
        object.setImageBitmap(bmp);

        loadListener.onImageLoaded(object);
    }


    @Override
    public void onThermostatUpdated(Thermostat thermostat) {
        Debug.e("NEST", "thermostat updated");
        nestThermostat = thermostat;
        tempScale = nestThermostat.getTemperatureScale();
        hvacMode = nestThermostat.getHVACmode();

        // Any scale other than F, in any case, reads the Celsius getters. A thermostat reporting
        // "f" fills the fields with Fahrenheit values.
        if (tempScale.equalsIgnoreCase("F")) {

            targetTemp = nestThermostat.getTargetTemperatureF();
            targetTempHigh = nestThermostat.getTargetTemperatureHighF();
            targetTempLow = nestThermostat.getTargetTemperatureLowF();
            ambientTemp = nestThermostat.getAmbientTemperatureF();
        } else {
            targetTemp = nestThermostat.getTargetTemperatureC();
            targetTempHigh = nestThermostat.getTargetTemperatureHighC();
            targetTempLow = nestThermostat.getTargetTemperatureLowC();
            ambientTemp = nestThermostat.getAmbientTemperatureC();
        }

        // Keys are rebuilt before the connect callback and the notification, so listeners see the
        // key set matching this thermostat's heat and cool abilities.
        buildExtraKeys();

        // the first update after authentication completes the connection
        if (connectListener != null) {
            connectListener.onDeviceConnected();
            connectListener = null;
        }

        notifyChange();
    }

    /**
     * Every NestAPI request from sendExtraKey shares this listener. Its outcome is only logged, so
     * nothing reaches the UI, and locally changed setpoints stay until the next update overwrites
     * them.
     */
    NestAPI.CompletionListener completionListener = new NestAPI.CompletionListener() {
        @Override
        public void onComplete() {
            Debug.d("NEST", "request complete");
        }

        @Override
        public void onError(int i) {
            Debug.e("NEST", "error: " + i);
        }
    };

    @Override
    public void connect(final OnWifiConnectCallback connectListener) {


        // A null, empty or whitespace-only password fails at once, before the callback is stored
        // or NestAPI is touched.
        if (getPassword() == null || getPassword().trim().length() == 0) {
            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);

            return;
        }
        this.connectListener = connectListener;
        // The stored password becomes the access token's value; the second argument is derived
        // from the current time.
        AccessToken tok = new AccessToken(getPassword(), System.currentTimeMillis() + -1352509440L);

        Firebase.setAndroidContext(getCtx().getApplicationContext());

        Debug.e("NEST", "starting auth");
        NestAPI.getInstance().authenticate(tok, new NestAPI.AuthenticationListener() {
            @Override
            public void onAuthenticationSuccess() {
                // isConnected still returns false here, because it also needs a thermostat
                // snapshot, which only arrives through the listener added next.
                Debug.e("NEST", "auth success");

                connected = true;
                NestAPI.getInstance().addUpdateListener(new Listener.Builder().setThermostatListener(NestWiFiRemote.this).build());
            }

            @Override
            public void onAuthenticationFailure(int i) {
                // Any failure code i is reported as incorrect credentials.
                connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
                connected = false;
            }
        });


    }

    @Override
    public boolean isConnected() {
        // Returns true only when authentication succeeded and at least one thermostat snapshot has
        // arrived.
        return connected && nestThermostat != null;
    }

    @Override
    public void disconnect() {
        // Only the flag is cleared, and the cached thermostat and setpoints remain in place.
        connected = false;
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        return features.contains(feature);
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // Returns the field itself, so changes a caller makes to this list also change what
        // isFeatureSupported answers.
        return features;
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
        dataChangedListener = trackListener;
    }

    private void notifyChange() {
        if (dataChangedListener != null) {
            // A fresh TrackInfo is built for every notification from the current cached fields.
            dataChangedListener.onTrackInfoUpdated(getCurrentTrack());
        }
    }

    @Override
    public TrackInfo getCurrentTrack() {
        // Before the first update, this returns an empty TrackInfo.
        TrackInfo trackInfo = new TrackInfo();


        if (nestThermostat != null) {
            trackInfo.setTrack(nestThermostat.getNameLong());
            // An ambient reading of 21.5 on a Celsius thermostat yields "\n\nTemp: 21.5C",
            // preceded by two blank lines.
            trackInfo.setAlbum("\n\nTemp: " + ambientTemp + tempScale);
            trackInfo.setImageSource("temperature");
        }
        return trackInfo;
    }


    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return extraKeys;
    }

    /**
     * Called only from onThermostatUpdated after nestThermostat is assigned, which the canCool and
     * canHeat calls need.
     */
    private void buildExtraKeys() {
        // Clearing first keeps repeated updates from piling up duplicate keys in the list that
        // getExtraKeys hands out.
        extraKeys.clear();

        // The list order is 1, 2, 5, 6, 3, 4, so the high keys appear before the low keys;
        // sendExtraKey dispatches by id, not position.
        WifiExtraKey key1 = new WifiExtraKey();
        key1.setId(1);
        key1.setName("Temp +");
        extraKeys.add(key1);

        WifiExtraKey key2 = new WifiExtraKey();
        key2.setId(2);
        key2.setName("Temp -");
        extraKeys.add(key2);

        WifiExtraKey key5 = new WifiExtraKey();
        key5.setId(5);
        key5.setName("Temp High +");
        extraKeys.add(key5);

        WifiExtraKey key6 = new WifiExtraKey();
        key6.setId(6);
        key6.setName("Temp High -");
        extraKeys.add(key6);

        WifiExtraKey key3 = new WifiExtraKey();
        key3.setId(3);
        key3.setName("Temp Low +");
        extraKeys.add(key3);

        WifiExtraKey key4 = new WifiExtraKey();
        key4.setId(4);
        key4.setName("Temp Low -");
        extraKeys.add(key4);

        // Mode keys follow the thermostat's abilities, and id 9 appears only when it can both heat
        // and cool.
        if (nestThermostat.canCool()) {
            WifiExtraKey key = new WifiExtraKey();
            key.setId(7);
            key.setName("Mode Cool");
            extraKeys.add(key);
        }

        if (nestThermostat.canHeat()) {
            WifiExtraKey key = new WifiExtraKey();
            key.setId(8);
            key.setName("Mode Heat");
            extraKeys.add(key);
        }

        if (nestThermostat.canHeat() && nestThermostat.canCool()) {
            WifiExtraKey key = new WifiExtraKey();
            key.setId(9);
            key.setName("Mode Heat + Cool");
            extraKeys.add(key);
        }

        // Off is always offered. A heat-only thermostat ends with 9 keys: six step keys, Mode
        // Heat, Mode Off and the slider. One that can heat and cool ends with 11.
        WifiExtraKey modeOffKey = new WifiExtraKey();
        modeOffKey.setId(10);
        modeOffKey.setName("Mode Off");
        extraKeys.add(modeOffKey);

        // The slider's extraValue1 and extraValue2 carry the low and high setpoints, which
        // sendExtraKey reads back under id 11.
        WifiExtraKey tempSlider = new WifiExtraKey();
        tempSlider.setType(WifiExtraKey.Type.SLIDER);

        tempSlider.setId(11);
        tempSlider.setName("Temperature Range");
        tempSlider.setToggleValue(true);


        // Only a C scale, in any case, gets the 9 to 32 range; every other scale gets 48 to 90.
        // The int casts truncate, so an ambient 21.7 C shows as 21.
        if (tempScale.equalsIgnoreCase("C")) {
            tempSlider.setMinValue(9);
            tempSlider.setMaxValue(32);
            tempSlider.setValue((int) nestThermostat.getAmbientTemperatureC());
            tempSlider.setExtraValue1((int) nestThermostat.getTargetTemperatureLowC());
            tempSlider.setExtraValue2((int) nestThermostat.getTargetTemperatureHighC());
            Debug.e("#NEST LOW", nestThermostat.getTargetTemperatureLowC() + "");

        } else {
            tempSlider.setMinValue(48);
            tempSlider.setMaxValue(90);
            tempSlider.setValue((int) nestThermostat.getAmbientTemperatureF());
            tempSlider.setExtraValue1((int) nestThermostat.getTargetTemperatureLowF());
            tempSlider.setExtraValue2((int) nestThermostat.getTargetTemperatureHighF());
        }


        extraKeys.add(tempSlider);


    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {
        // Requires at least one thermostat update, since it reads nestThermostat and tempScale.
        // Each step moves the cached setpoint by one degree in the thermostat's scale and sends it:
        // Celsius as is, since the API takes half degrees (21.5 + 1 = 22.5 is sent as 22.5), and
        // Fahrenheit truncated to long. The cached value stays until the next update overwrites it.
        switch (key.getId()) {
            case 1:
                targetTemp += 1;

                if (nestThermostat.getTemperatureScale().equalsIgnoreCase("C")) {
                    NestAPI.getInstance().setTargetTemperatureC(nestThermostat.getDeviceID(), targetTemp, completionListener);
                } else {
                    NestAPI.getInstance().setTargetTemperatureF(nestThermostat.getDeviceID(), (long) targetTemp, completionListener);
                }
                break;
            case 2:
                targetTemp -= 1;

                if (nestThermostat.getTemperatureScale().equalsIgnoreCase("C")) {
                    NestAPI.getInstance().setTargetTemperatureC(nestThermostat.getDeviceID(), targetTemp, completionListener);
                } else {
                    NestAPI.getInstance().setTargetTemperatureF(nestThermostat.getDeviceID(), (long) targetTemp, completionListener);
                }
                break;

            case 5:
                // Outside heat-and-cool mode, the high keys send targetTempHigh as the single
                // target. With a high of 24 in heat mode, pressing +1 sends 25 as the target,
                // while the local targetTemp is left unchanged.
                targetTempHigh += 1;

                if (nestThermostat.getTemperatureScale().equalsIgnoreCase("C")) {
                    if (nestThermostat.getHVACmode().equals(Thermostat.HVACMode.HEAT_AND_COOL)) {
                        NestAPI.getInstance().setTargetTemperatureHighC(nestThermostat.getDeviceID(), targetTempHigh, completionListener);
                    } else {
                        NestAPI.getInstance().setTargetTemperatureC(nestThermostat.getDeviceID(), targetTempHigh, completionListener);
                    }
                } else {
                    if (nestThermostat.getHVACmode().equals(Thermostat.HVACMode.HEAT_AND_COOL)) {
                        NestAPI.getInstance().setTargetTemperatureHighF(nestThermostat.getDeviceID(), (long) targetTempHigh, completionListener);
                    } else {
                        NestAPI.getInstance().setTargetTemperatureF(nestThermostat.getDeviceID(), (long) targetTempHigh, completionListener);
                    }
                }
                break;
            case 6:
                targetTempHigh -= 1;

                if (nestThermostat.getTemperatureScale().equalsIgnoreCase("C")) {
                    if (nestThermostat.getHVACmode().equals(Thermostat.HVACMode.HEAT_AND_COOL)) {
                        NestAPI.getInstance().setTargetTemperatureHighC(nestThermostat.getDeviceID(), targetTempHigh, completionListener);
                    } else {
                        NestAPI.getInstance().setTargetTemperatureC(nestThermostat.getDeviceID(), targetTempHigh, completionListener);
                    }
                } else {
                    if (nestThermostat.getHVACmode().equals(Thermostat.HVACMode.HEAT_AND_COOL)) {
                        NestAPI.getInstance().setTargetTemperatureHighF(nestThermostat.getDeviceID(), (long) targetTempHigh, completionListener);
                    } else {
                        NestAPI.getInstance().setTargetTemperatureF(nestThermostat.getDeviceID(), (long) targetTempHigh, completionListener);
                    }
                }
                break;
            case 3:
                targetTempLow += 1;

                if (nestThermostat.getTemperatureScale().equalsIgnoreCase("C")) {
                    NestAPI.getInstance().setTargetTemperatureLowC(nestThermostat.getDeviceID(), targetTempLow, completionListener);
                } else {
                    NestAPI.getInstance().setTargetTemperatureLowF(nestThermostat.getDeviceID(), (long) targetTempLow, completionListener);
                }
                break;

            case 4:
                targetTempLow -= 1;

                if (nestThermostat.getTemperatureScale().equalsIgnoreCase("C")) {
                    NestAPI.getInstance().setTargetTemperatureLowC(nestThermostat.getDeviceID(), targetTempLow, completionListener);
                } else {
                    NestAPI.getInstance().setTargetTemperatureLowF(nestThermostat.getDeviceID(), (long) targetTempLow, completionListener);
                }
                break;

            case 7:
                // The cached mode is set before the request so loadImage reflects the choice at
                // once; the next update replaces it with the server's value.
                hvacMode = Thermostat.HVACMode.COOL;
                NestAPI.getInstance().setHVACMode(nestThermostat.getDeviceID(), Thermostat.HVACMode.COOL, completionListener);
                break;
            case 8:
                hvacMode = Thermostat.HVACMode.HEAT;
                NestAPI.getInstance().setHVACMode(nestThermostat.getDeviceID(), Thermostat.HVACMode.HEAT, completionListener);
                break;
            case 9:
                hvacMode = Thermostat.HVACMode.HEAT_AND_COOL;
                NestAPI.getInstance().setHVACMode(nestThermostat.getDeviceID(), Thermostat.HVACMode.HEAT_AND_COOL, completionListener);
                break;
            case 10:
                hvacMode = Thermostat.HVACMode.OFF;
                NestAPI.getInstance().setHVACMode(nestThermostat.getDeviceID(), Thermostat.HVACMode.OFF, completionListener);
                break;
            case 11:
                // Slider values arrive as whole degrees and are sent as they are. The cached
                // setpoints are not touched here, so they change only when the next update
                // arrives.
                int val1 = key.getExtraValue1();
                int val2 = key.getExtraValue2();
                if (tempScale.equalsIgnoreCase("C")) {
                    Debug.d("NEST", "setting temp C " + val1 + " / " + val2);
                    NestAPI.getInstance().setTargetTemperatureLowC(nestThermostat.getDeviceID(), val1, completionListener);
                    NestAPI.getInstance().setTargetTemperatureHighC(nestThermostat.getDeviceID(), val2, completionListener);

                } else {
                    Debug.d("NEST", "setting temp F " + val1 + " / " + val2);
                    NestAPI.getInstance().setTargetTemperatureLowF(nestThermostat.getDeviceID(), val1, completionListener);
                    NestAPI.getInstance().setTargetTemperatureHighF(nestThermostat.getDeviceID(), val2, completionListener);

                }

                break;
        }

        // Runs for every id, unmatched ones included, re-sending track info built from the cached
        // fields.
        notifyChange();
    }


    /**
     * Reads the stream line by line into one string and closes the stream in the finally block,
     * whether or not reading succeeds.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, including the last, so input "a\nb"
                // comes back as "a\nb\n".
                total.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return total.toString();
    }


    /**
     * The audio, playlist, playback and text-input operations of WifiRemote have empty bodies here
     * and change no state.
     */
    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void setUnitVolume(String unitId, int volume) {

    }

    @Override
    public void setBass(int volume) {

    }

    @Override
    public void setTreble(int volume) {

    }

    @Override
    public void setBalance(int volume) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        // Callers get null here, not an empty list, and the same holds for getRemoteState.
        return null;
    }


    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener loadListener) {

    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener loadListener) {

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener loadListener) {

    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public void sendButtonKey(WifiFeature key) {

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
    public void seek(int position) {

    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

    }


    @Override
    public void sendKeyboardKey(char key) {

    }

    @Override
    public void sendText(String txt) {

    }


}
