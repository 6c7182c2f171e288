/*
 * Controls cloud-connected lights through the REST endpoints in InsteonHttpUtils. Each light
 * becomes a WifiUnit plus slider, toggle, on and off keys, and scenes are shown as tracks in a
 * playlist. The stored username holds the OAuth refresh token and the password holds the access
 * token. connect refreshes the tokens on one thread while a second thread waits on refreshThread
 * before listing devices. Commands are posted to the commands endpoint, whose JSON reply carries a
 * link that is then fetched with a fresh client. All network calls run on new background threads,
 * and listener results are posted through a main-looper Handler.
 */
package com.cydero.remot.wifi.insteon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.wifi.util.Debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsteonWiFiRemote extends WifiRemote {

    public static String INTEON_API_KEY = "YOUR_INSTEON_API_KEY";
    public static String INSTEON_CLIENT_SECRET = "YOUR_INSTEON_CLIENT_SECRET";
    /**
     * Discovery keeps hosts whose upper-cased hardware address contains this text anywhere, not
     * only as a prefix.
     */
    private String INSTEON_MAC_IDENTIFIER = "00:0E:F3";
    private String INSTEON_TITLE = "Insteon";
    /**
     * Reported to the discovery listener as the port string; no request in this class connects to
     * it.
     */
    public int INSTEON_PORT = 25105;
    private Context ctx;
    private HostScanner scanner;
    /**
     * Bound to the main looper so that listener callbacks posted from worker threads run on the
     * main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled by retrieveAndParseDevices and returned as-is by getExtraKeys, with four keys per
     * unit in the order slider, toggle, on, off.
     */
    private List<WifiExtraKey> wifiExtraKeys = new ArrayList<>();
    private List<WifiUnit> wifiAvailableUnits = new ArrayList<>();
    /**
     * Replaced on each connect; its unit-volume map takes a unit's id text to the level read at
     * connect time.
     */
    WifiRemoteState mState = new WifiRemoteState();
    /**
     * Set false directly when the password is empty; otherwise it is set only from the main-thread
     * Runnables that end device retrieval.
     */
    private boolean isConnected;
    /**
     * Volatile so the retrieval thread sees the thread started by the latest refreshToken call and
     * can join it.
     */
    private volatile Thread refreshThread;
    private String[] bulbSubCat = new String[]{"3A", "3B", "3C", "49", "4A", "4B",
            "4C", "4D", "4E", "4F", "51"
    };

    public InsteonWiFiRemote() {
    }

    public InsteonWiFiRemote(Context ctx) {
        this.ctx = ctx;
    }


    @Override
    public void discoverDevices(final Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        // Each call starts its own scan thread and replaces the scanner field. Matching hosts are
        // reported on the main thread with INSTEON_PORT as text and an empty last argument. An
        // interrupted scan ends silently.
        new Thread() {
            @Override
            public void run() {
                scanner = new HostScanner(new NetInfo(ctx));
                HostScanner.HostScannerCallback hostCallback = new HostScanner.HostScannerCallback() {
                    @Override
                    public void onHostFound(final HostBean host) {
                        if (host.hardwareAddress != null && host.hardwareAddress.toUpperCase().contains(INSTEON_MAC_IDENTIFIER)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    discoveryListener.onWifiRemoteDiscovered(host.ipAddress, "" + INSTEON_PORT, host.hardwareAddress, INSTEON_TITLE, RemoteType.INSTEON,"");
                                }
                            });
                        }

                    }

                };

                scanner.setCallback(hostCallback);
                try {
                    scanner.scan();
                } catch (InterruptedException e) {
                }
            }
        }.start();

    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {
    }

    @Override
    public void connect(final OnWifiConnectCallback connectListener) {
        // The password holds the access token, so a null or blank one fails at once with
        // ERR_INCORRECT_CREDENTIALS and starts no thread.
        if (getPassword() == null || getPassword().trim().length() == 0) {
            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
            isConnected = false;

        } else {
            // refreshToken returns immediately on its own thread; device retrieval waits for it
            // to finish before its first request.
            refreshToken();
            retrieveAndParseDevices(connectListener);
        }
    }

    /**
     * Fetches the device list, then the status of each non-sensor device, and adds one unit and
     * four keys per device: slider, toggle, on button and off button. Earlier units and keys are
     * cleared first, so a repeated connect does not append them again.
     */
    void retrieveAndParseDevices(final OnWifiConnectCallback connectListener) {
        // This runs on the caller's thread before the worker starts. mState is replaced, so a
        // caller holding the old state keeps the old levels. The two lists are cleared in place,
        // so callers holding them see them emptied.
        mState = new WifiRemoteState();
        mState.setUnitsVolume(new HashMap<String, Integer>());
        wifiAvailableUnits.clear();
        wifiExtraKeys.clear();
        new Thread() {

            @Override
            public void run() {
                try {
                    // Joining the pending refresh makes setHeaders below read the renewed access
                    // token; if the refresh failed, the old password is still sent.
                    Thread pendingRefresh = refreshThread;
                    if (pendingRefresh != null) {
                        pendingRefresh.join();
                    }
                    InsteonHttpUtils httpClient = new InsteonHttpUtils();

                    // The client starts as a GET, since isPost defaults to false.
                    httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_GET_DEVICES_URL));
                    //add request header
                    setHeaders(httpClient);
                    String response = httpClient.postData();
                    // An empty reply from a failed request makes this throw with no keys added
                    // yet, so the connect fails with code 1.
                    JSONObject devicesRoot = new JSONObject(response);
                    JSONArray devicesList = devicesRoot.getJSONArray("DeviceList");
                    for (int i = 0; i < devicesList.length(); i++) {
                        // Pauses between devices. With four devices, one of them SubCat 16, the
                        // loop sleeps 4 × 0.5 s plus 3 × 1 s = 5 s on top of request time.
                        Thread.sleep(500);
                        JSONObject dev = (JSONObject) devicesList.get(i);
                        // These casts throw if DeviceID or SubCat is not a JSON integer, ending
                        // the loop early with only the keys added so far.
                        Integer id = (Integer) dev.get("DeviceID");
                        String deviceName = (String) dev.get("DeviceName");
                        Integer categ = (Integer) dev.get("SubCat");
                        // Devices with SubCat 16 are skipped; every other subcategory gets a
                        // status request.
                        if (isNotSensor(categ + "")) {
                            //IS BULB
                        } else {
                            Debug.d("#INSTEON NOT A BULB");
                            continue;
                        }
                        // Reusing the client works because postData has disconnected and setUrl
                        // opens a fresh connection.
                        httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_POST_COMMANDS));
                        //add request header
                        setHeaders(httpClient);
                        httpClient.setIsPost();
                        // With id 12 this posts {"command": "get_status", "device_id": 12}.
                        String content = String.format(InsteonHttpUtils.POST_COMMAND_DATA, "get_status",  id);
                        httpClient.setPostContent(content);
                        String responsePost = httpClient.postData();
                        Thread.sleep(1000);
                        JSONObject gResponse = new JSONObject(responsePost);
                        String accessLink = (String) gResponse.get("link");
                        // A new client is needed because isPost stays true after setIsPost and
                        // setUrl does not reset it. Reusing the old client would make postData try
                        // to write the old body to the link connection.
                        httpClient = new InsteonHttpUtils();

                        httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_BASE_URL + accessLink));
                        setHeaders(httpClient);
                        String deviceState = httpClient.postData();
                        int level = 0;
                        try {
                            JSONObject stateRoot = new JSONObject(deviceState);
                            JSONObject stateResponse = (JSONObject) stateRoot.get("response");
                            // The level is stored both as the unit's volume in mState and as the
                            // slider value, whose maximum is 100.
                            level = stateResponse.getInt("level");
                        } catch (Exception e) {
                        } // level stays 0 when the status has none
                        Debug.d("#INSTEON DEVICE STATE  LEVEL " + level);
                        WifiUnit wifiUnit = new WifiUnit();
                        wifiUnit.setId(id + "");
                        wifiUnit.setName(deviceName);
                        wifiAvailableUnits.add(wifiUnit);
                        mState.getUnitsVolume().put(id + "", level);
                        WifiExtraKey sliderExtra = new WifiExtraKey();
                        sliderExtra.setValue(level);
                        sliderExtra.setName(deviceName+ " Brightness");
                        // Parsing id's own text gives back id, so all four keys carry the device
                        // id that sendExtraKey posts.
                        sliderExtra.setId(Integer.parseInt(id + ""));
                        sliderExtra.setType(WifiExtraKey.Type.SLIDER);
                        sliderExtra.setMaxValue(100);
                        wifiExtraKeys.add(sliderExtra);
                        WifiExtraKey powerToggleExtra = new WifiExtraKey();
                        powerToggleExtra.setName(deviceName + " Power");
                        // The toggle has no value; sendExtraKey reads its toggle state instead.
                        powerToggleExtra.setId(Integer.parseInt(id + ""));
                        powerToggleExtra.setType(WifiExtraKey.Type.TOGGLE);
                        wifiExtraKeys.add(powerToggleExtra);
                        WifiExtraKey powerOnExtra = new WifiExtraKey();
                        // sendExtraKey turns value 0 into "off" and any other value into "on". The
                        // key names carry HTML markup.
                        powerOnExtra.setValue(1);
                        powerOnExtra.setName(deviceName + "<BR><big><big>ON</big></big>");
                        powerOnExtra.setId(Integer.parseInt(id + ""));
                        powerOnExtra.setType(WifiExtraKey.Type.BUTTON);
                        wifiExtraKeys.add(powerOnExtra);
                        WifiExtraKey powerOffExtra = new WifiExtraKey();
                        powerOffExtra.setValue(0);
                        powerOffExtra.setName(deviceName + "<BR><big><big>OFF</big></big>");
                        powerOffExtra.setId(Integer.parseInt(id + ""));
                        powerOffExtra.setType(WifiExtraKey.Type.BUTTON);
                        wifiExtraKeys.add(powerOffExtra);
                    }

                    // Posted only after the loop has processed every device, so the listener sees
                    // the full lists.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectListener.onDeviceConnected();
                            isConnected = true;
                        }
                    });

                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure partway still counts as connected if any keys were
                            // added in this connect. Code 1 is reported only when the list is
                            // empty.
                            if (wifiExtraKeys.size() > 0) {
                                connectListener.onDeviceConnected();
                                isConnected = true;
                            } else {
                                connectListener.onConnectFailed(1);
                                isConnected = false;
                            }
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }


    @Override
    public void sendExtraKey(final WifiExtraKey key) {
        Debug.d("#INSTEON SEND EXTRA KEY " + key.getName());
        new Thread() {
            @Override
            public void run() {
                try {
                    if (key.getType() == WifiExtraKey.Type.BUTTON) {
                        String command;
                        if (key.getValue() == 0) {
                            command = "off";
                        } else {
                            command = "on";
                        }

                        InsteonHttpUtils httpClient = new InsteonHttpUtils();
                        httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_POST_COMMANDS));
                        setHeaders(httpClient);
                        httpClient.setIsPost();
                        String content = String.format(InsteonHttpUtils.POST_COMMAND_DATA, command, key.getId());
                        httpClient.setPostContent(content);
                        String responsePost = httpClient.postData();
                        JSONObject gResponse = new JSONObject(responsePost);
                        String accessLink = (String) gResponse.get("link");
                        // A separate client is used because the first one keeps isPost set.
                        InsteonHttpUtils linkClient = new InsteonHttpUtils();
                        linkClient.setUrl(new URL(InsteonHttpUtils.INSTEON_BASE_URL + accessLink));
                        setHeaders(linkClient);
                        linkClient.postData();
                    }
                    if (key.getType() == WifiExtraKey.Type.TOGGLE) {
                        String command;
                        if (!key.isToggleValue()) {
                            command = "off";
                        } else {
                            command = "on";
                        }

                        InsteonHttpUtils httpClient = new InsteonHttpUtils();
                        httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_POST_COMMANDS));
                        setHeaders(httpClient);
                        httpClient.setIsPost();
                        String content = String.format(InsteonHttpUtils.POST_COMMAND_DATA, command, key.getId());
                        httpClient.setPostContent(content);
                        String responsePost = httpClient.postData();
                        JSONObject gResponse = new JSONObject(responsePost);
                        String accessLink = (String) gResponse.get("link");
                        InsteonHttpUtils linkClient = new InsteonHttpUtils();
                        linkClient.setUrl(new URL(InsteonHttpUtils.INSTEON_BASE_URL + accessLink));
                        setHeaders(linkClient);
                        linkClient.postData();
                    }
                    if (key.getType() == WifiExtraKey.Type.SLIDER) {


                        InsteonHttpUtils httpClient = new InsteonHttpUtils();
                        httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_POST_COMMANDS));
                        setHeaders(httpClient);
                        httpClient.setIsPost();
                        // Value 40 for device 12 gives {"command":"on","level":40,"device_id":12}.
                        String content = String.format(InsteonHttpUtils.POST_COMMAND_LEVEL, key.getValue() + "", key.getId());
                        Debug.d("#INSTEON LEVEL CONTENT " + content);
                        httpClient.setPostContent(content);
                        String responsePost = httpClient.postData();
                        Debug.d("#INSTEON SET LEVEL FIRST REQ " + responsePost);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Agrees with getSupportedFeatures: only these two features are reported.
        return feature == WifiFeature.GET_REMOTE_STATE || feature == WifiFeature.GET_CURRENT_PLAYLIST;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // An anonymous ArrayList subclass filled in its initializer, so each call builds a new
        // list.
        return new ArrayList<WifiFeature>() {
            {
                add(WifiFeature.GET_CURRENT_PLAYLIST);
                add(WifiFeature.GET_REMOTE_STATE);
            }
        };
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void setUnitVolume(final String id, final int volume) {
        new Thread() {
            @Override
            public void run() {
                Debug.d("#INSTEON SET UNIT VOLUME " + volume);
                try{
                    InsteonHttpUtils httpClient = new InsteonHttpUtils();
                    httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_POST_COMMANDS));
                    setHeaders(httpClient);
                    httpClient.setIsPost();
                    String content = String.format(InsteonHttpUtils.POST_COMMAND_LEVEL, volume + "", id);
                    Debug.d("#INSTEON LEVEL CONTENT " + content);
                    httpClient.setPostContent(content);
                    String responsePost = httpClient.postData();
                    Debug.d("#INSTEON SET LEVEL FIRST REQ " + responsePost);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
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
        // Returns the live list that each connect clears and refills from its worker thread.
        return wifiAvailableUnits;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {

    }

    @Override
    public void browse(WifiFolder root, OnPlaylistLoadListener listener) {

    }

    @Override
    public void getCurrentPlaylist(final OnPlaylistLoadListener listener) {
        final WifiFolder mainFolder = new WifiFolder();
        new Thread() {
            @Override
            public void run() {
                try{
                    InsteonHttpUtils httpClient = new InsteonHttpUtils();
                    httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_GET_SCENES));
                    setHeaders(httpClient);
                    String response = httpClient.postData();
                    JSONObject scenesRoot = new JSONObject(response);
                    JSONArray scenesList = scenesRoot.getJSONArray("SceneList");
                    ArrayList<TrackInfo> tracks = new ArrayList<>();
                    for(int i = 0; i<scenesList.length(); i++){
                        JSONObject scene = (JSONObject) scenesList.get(i);
                        TrackInfo track = new TrackInfo();
                        track.setId("" + (Integer) scene.get("SceneID"));
                        track.setArtist((String) scene.get("SceneName"));
                        tracks.add(track);
                    }
                    mainFolder.setTracks(tracks);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlaylistLoaded(mainFolder);
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void playTrack(final TrackInfo track) {
        Debug.d("#INSTEON PLAY SCENE " + track.getId());
        //GET SCENE DETAILS
        new Thread(){
            @Override
            public void run(){
                try{
                    InsteonHttpUtils httpClient = new InsteonHttpUtils();
                    httpClient.setUrl(new URL(InsteonHttpUtils.INSTEON_GET_SCENES + "/" + track.getId()));
                    setHeaders(httpClient);
                    String responsePost = httpClient.postData();
                    Debug.d("#INSTEON SCENE RESPONSE " + responsePost);
                    
                    InsteonHttpUtils sceneClient = new InsteonHttpUtils();
                    sceneClient.setUrl(new URL(InsteonHttpUtils.INSTEON_POST_COMMANDS));
                    setHeaders(sceneClient);
                    sceneClient.setIsPost();
                    // Scene 7 gives {"command":"on","scene_id":7}; the id is inserted unquoted.
                    String contentScene = String.format(InsteonHttpUtils.POST_COMMAND_SCENE, track.getId());
                    Debug.d("#INSTEON call scene "+ contentScene);
                    sceneClient.setPostContent(contentScene);
                    String responseScene = sceneClient.postData();
                    Debug.d("#INSTEON SET SCENE  " + responseScene);
                    JSONObject gResponse = new JSONObject(responseScene);
                    String accessLink = (String) gResponse.get("link");
                    InsteonHttpUtils linkClient = new InsteonHttpUtils();
                    linkClient.setUrl(new URL(InsteonHttpUtils.INSTEON_BASE_URL + accessLink));
                    setHeaders(linkClient);
                    String deviceState = linkClient.postData();
                    Debug.d("#INSTEON AFTER SCENE WAS CALLED " + deviceState);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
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
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {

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

    @Override
    public WifiRemoteState getRemoteState() {
        Debug.d("#INSTEON GET REMOTE STATE");
        // Returns the state built by the last connect, whose volume map holds each unit's level as
        // read then.
        return mState;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return wifiExtraKeys;
    }

    @Override
    public void disconnect() {

    }


    /**
     * Exchanges the refresh token kept in the username for new tokens on a new thread. The new
     * access token becomes the password and the new refresh token becomes the username. The method
     * returns before the exchange finishes, so callers that need the new token join refreshThread.
     * If the request or parse fails before access_token is read, both values stay as they were.
     */
    void refreshToken() {
        refreshThread = new Thread() {
            @Override
            public void run() {
                final HashMap<String, String> params = new HashMap<>();
                params.put("client_id", INTEON_API_KEY);
                params.put("client_secret", INSTEON_CLIENT_SECRET);

                params.put("refresh_token", getUsername());
                params.put("grant_type", "refresh_token");

                try {
                    String result = HttpConnectionUtils.doPost(params, InsteonHttpUtils.INSTEON_PERM_AUTH_URL);
                    JSONObject obj = new JSONObject(result);
                    setPassword(obj.getString("access_token"));
                    setUsername(obj.getString("refresh_token"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        refreshThread.start();
    }

    private boolean isNotSensor(String subCat) {
        // subCat is the decimal text of SubCat, and parseInt("10", 16) is 16, so only the text
        // "16" returns false.
        return !(subCat.equals("" + Integer.parseInt("10", 16)));
    }

    private void setHeaders(InsteonHttpUtils client) {
        // Adds the JSON content type, the API key and the current access token as a bearer token.
        // It needs setUrl to have run first, and it reads getPassword at call time, so it must
        // follow the refresh join to carry a new token.
        client.setHeader("Content-Type", "application/json");
        client.setHeader("Authentication", "APIKey " + INTEON_API_KEY);
        client.setHeader("Authorization", "Bearer " + getPassword());
    }
}
