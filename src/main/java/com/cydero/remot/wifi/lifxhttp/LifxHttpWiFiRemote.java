/*
 * Cloud-backed remote that exposes each bulb as a set of extra keys. connect rejects a blank
 * token, starts the controller, then asynchronously lists all lights. On success, createRemote
 * rebuilds the key list and the hash-to-bulb map, and onDeviceConnected is posted to the main
 * thread. sendExtraKey wraps a key in a LifxExtraKeyAction, which reads the service and the bulb
 * back through getLifxService and getBulbByHashId. Most media-remote methods do nothing or return
 * null or false.
 */
package com.cydero.remot.wifi.lifxhttp;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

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
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.control.RemoteController;
import com.cydero.remot.wifi.lifxhttp.model.LifxLightBulb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class LifxHttpWiFiRemote extends WifiRemote {
    public static final String TAG = "LifxWIFI";

    /**
     * Created by initialize. connect calls isRunning on it, so an instance built with the
     * no-argument constructor needs setCtx before connect.
     */
    private transient RemoteController remoteController;
    private boolean isConnected;
    private Context ctx;

    private LifxHttpService lifxService;

    private List<WifiExtraKey> wifiExtraKeys = new ArrayList<WifiExtraKey>();

    WifiRemoteState mState = new WifiRemoteState();

    /** Where the LIFX cloud API is; tests set this field to point it at their stand-in. */
    public static String apiBaseUrl = "https://api.lifx.com/";

    /**
     * Keyed by String.hashCode of each bulb id. A later bulb whose id has the same hash replaces
     * the earlier entry.
     */
    HashMap<Integer,LifxLightBulb> idMap = new HashMap<>();

    /**
     * Bound to the main looper so that onDeviceConnected reaches listeners on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public LifxHttpWiFiRemote() {}

    public LifxHttpWiFiRemote(Context context) {
        ctx = context;
        initialize(ctx);
    }

    /**
     * Values stored as key ids. The action matches ON, OFF, INTENSITY and COLOR by id, and toggles
     * by type only.
     */
    public static final class LifxHttpFeatureIndex {
        public static final int EXTRA_KEY_FEATURE_TOGGLE = 1;
        public static final int EXTRA_KEY_FEATURE_INTENSITY = 2;
        public static final int EXTRA_KEY_FEATURE_HUE = 3;
        public static final int EXTRA_KEY_FEATURE_SATURATION = 4;
        public static final int EXTRA_KEY_FEATURE_KELVIN = 5;
        public static final int EXTRA_KEY_FEATURE_ON = 6;
        public static final int EXTRA_KEY_FEATURE_OFF = 7;
        public static final int EXTRA_KEY_FEATURE_COLOR = 8;
    }

    private static final String SELECTOR_ALL_BULBS = "all";


    @Override
    public void connect(final OnWifiConnectCallback connectListener) {

        // A null or whitespace-only token fails at once with the credentials error and sends no
        // request.
        if(getPassword()==null || getPassword().trim().length()==0) {
            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
            isConnected = false;
            return;
        }

        // The controller is started only if it is not already running, so repeated connects reuse
        // it.
        if(!remoteController.isRunning()) remoteController.start();

        retrieveAndParseDevices(connectListener);

    }

    @Override
    public boolean isConnected() {
        // Counts as connected once any bulb has been listed. Failure paths do not clear idMap, so
        // the result of an earlier successful listing remains.
        return idMap.size()>0;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isFeatureSupported(WifiFeature key) {
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        return null;
    }

    @Override
    public void setVolume(int vol) {

    }

    @Override
    public void setUnitVolume(String unitId, int vol) {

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
        return null;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener playlistLoadListener) {

    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener loadListener) {

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener loadListener) {

    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void sendExtraKey(WifiExtraKey key) {
        // Each key event gets a new action. The action resolves the bulb again from the key's
        // stored hash.
        executeAction(new LifxExtraKeyAction(key));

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
    public void playTrack(TrackInfo playlist) {

    }

    @Override
    public void scrollAspectRatio() {

    }

    @Override
    public void seek(int to) {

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
    public void sendKeyboardKey(char key) {

    }

    @Override
    public void sendText(String text) {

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
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener onWifiImageLoadListener) {

    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {

        // Returns the live list. createRemote clears and refills this same instance on every
        // successful listing.
        return wifiExtraKeys;
    }




    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        initialize(ctx);
    }

    /**
     * A running controller only gets the new main-thread handler. Otherwise a new controller
     * replaces any stopped one, bound to this remote.
     */
    private void initialize(Context context) {
        android.os.Handler handler = new android.os.Handler(context.getMainLooper());
        if(remoteController!= null && remoteController.isRunning())  remoteController.setMainThreadHandler(handler);
        else {
            remoteController = new RemoteController(this, handler);
        }
    }

    /**
     * Builds a new client and service on every connect and stores the service for the actions. The
     * request runs asynchronously, so connect returns before any callback fires.
     */
    void retrieveAndParseDevices(final OnWifiConnectCallback connectCallback) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // headers carry the bearer token, so only request lines are logged
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(httpClient.build())
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        lifxService = retrofit.create(LifxHttpService.class);

        // Lists every bulb on the account via the "all" selector, with the token as a bearer
        // value.
        Call<List<LifxLightBulb>> call = lifxService.listAllLights(SELECTOR_ALL_BULBS,"Bearer "+getPassword());
        call.enqueue(new Callback<List<LifxLightBulb>>() {
            @Override
            public void onResponse(Call<List<LifxLightBulb>> call, Response<List<LifxLightBulb>> response) {
                // A response without a decoded body, such as an error status, fails with code 1.
                // This path and onFailure call the listener directly, not through handler.
                if(response.body()==null) {
                    connectCallback.onConnectFailed(1);
                    isConnected = false;
                    return;
                }
                // Keys and map are rebuilt before listeners are told, so getExtraKeys is already
                // filled when onDeviceConnected runs.
                createRemote(response.body());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectCallback.onDeviceConnected();

                    }
                });
            }

            @Override
            public void onFailure(Call<List<LifxLightBulb>> call, Throwable t) {
                connectCallback.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
                isConnected = false;
            }
        });

    }


    /**
     * Replaces all keys and map entries. Each bulb adds five keys in order: power toggle, on, off,
     * brightness, colour. Three bulbs give 15 keys, and an empty list leaves both empty.
     */
    void createRemote(List<LifxLightBulb> bulbs) {
        wifiExtraKeys.clear();
        idMap.clear();


        for(LifxLightBulb bulb : bulbs) {
            // every key stores the hash of its bulb id so the action can look the bulb up again
            idMap.put(bulb.getId().hashCode(),bulb);

            WifiExtraKey power = new WifiExtraKey(LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_TOGGLE, "POWER TOGGLE", WifiExtraKey.Type.TOGGLE);
            power.setName(bulb.getLabel()+" Power");

            power.setType(WifiExtraKey.Type.TOGGLE);
            // The toggle starts checked only when the reported power is exactly "on".
            power.setToggleValue(bulb.getPower().equals("on"));
            power.setExtraValue1(bulb.getId().hashCode());
            wifiExtraKeys.add(power);

            WifiExtraKey powerOn = new WifiExtraKey(LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_ON, "POWER ON", WifiExtraKey.Type.BUTTON);
            powerOn.setValue(7722);

            wifiExtraKeys.add(powerOn);
            powerOn.setExtraValue1(bulb.getId().hashCode());


            WifiExtraKey powerOff = new WifiExtraKey(LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_OFF, "POWER OFF", WifiExtraKey.Type.BUTTON);
            powerOff.setValue(7799);
            powerOff.setExtraValue1(bulb.getId().hashCode());

            wifiExtraKeys.add(powerOff);

            // The slider covers 0..100, and the cached 0..1 brightness is scaled and truncated, so
            // 0.756 starts at 75.
            WifiExtraKey brightness = new WifiExtraKey(LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY, bulb.getLabel()+" Brightness", WifiExtraKey.Type.SLIDER,0,100,(int)(bulb.getBrightness()*100));
            brightness.setExtraValue1(bulb.getId().hashCode());

            wifiExtraKeys.add(brightness);


            // The initial colour keeps the bulb's hue and saturation with HSV value fixed at 0.5.
            // Brightness is left to the separate slider.
            WifiExtraKey color = new WifiExtraKey(LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_COLOR, bulb.getLabel()+" Color", WifiExtraKey.Type.COLOR_PICKER,0,0x1000000,Color.HSVToColor(new float[]{bulb.getColor().getHue(),bulb.getColor().getSaturation(),0.5f}));
            color.setExtraValue1(bulb.getId().hashCode());

            wifiExtraKeys.add(color);
        }

    }

    public LifxHttpService getLifxService() {
        return lifxService;
    }

    /**
     * Returns null before any listing, or when no bulb has that hash.
     */
    public LifxLightBulb getBulbByHashId(Integer hashId) {
        return idMap.get(hashId);
    }



    public static final String LIFX_CLIENT_ID = "YOUR_LIFX_CLIENT_ID";
    public static final String LIFX_CLIENT_SECRET = "YOUR_LIFX_CLIENT_SECRET";
    public static final String LIFX_SCOPE = "remote_control:all";

}
