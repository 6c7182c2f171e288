/*
 * Drives a Philips TV through its JSON HTTP API on port 1925. discoverDevices probes each host
 * listed by NetworkInitializer on a thread pool and reports any host that accepts a TCP connection
 * and returns a name and serial number from the system endpoint. connect repeats that system check
 * against the configured address and sets the shared connected flag; later key and volume requests
 * clear the flag whenever a POST returns null. Button presses and volume changes run on new
 * threads and post JSON through HttpConnectionUtils. Playlist, track and audio-tuning methods are
 * empty or return null.
 */
package com.cydero.remot.wifi.philipstv;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.NetworkInitializer;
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

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Network capable {@link com.cydero.remot.wifi.WifiRemote} for Philips TVs.
 * provides device discovery on port 1925, key commands and volume control over HTTP.
 */
public class PhilipsTvWifiRemote extends WifiRemote {

    /**
     * Each template takes the host and then the port, and %d needs an integer port. Getting and
     * setting the volume use the same path, told apart by GET versus POST.
     */
    private static final String URL_GET_SYSTEM = "http://%s:%d/1/system";
    private static final String URL_SEND_KEY = "http://%s:%d/1/input/key";
    private static final String URL_GET_VOLUME = "http://%s:%d/1/audio/volume";
    private static final String URL_SET_VOLUME = "http://%s:%d/1/audio/volume";

    /**
     * Written by connect, getVolumeSync, setVolume and sendInputKey from background threads, and
     * read by isConnected.
     */
    boolean connected = false;



    // settings volume range on start-up, else retrieved from device
    int minVolume = -1;
    /**
     * A minVolume of -1 marks the range as not yet read. Until getVolumeSync succeeds, maxVolume
     * stays 100, which makes the scaling in setVolume leave the value unchanged.
     */
    int maxVolume = 100;

    @Override
    public void discoverDevices(final Context ctx, final OnWifiDiscoveryListener discoveryListener) {
        WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();
        // WifiInfo stores the IPv4 address with the first octet in the low byte, so 0x0101A8C0
        // formats as 192.168.1.1. With no connection the value is 0 and the text is 0.0.0.0.
        String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));

        List<Future<Boolean>> futurs = new ArrayList<Future<Boolean>>();

        int lastIndex = -1;
        if (ip.length() > 1) {
            lastIndex = ip.lastIndexOf(".") + 1;
            ip = ip.substring(0, lastIndex);

        } else {
            discoveryListener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_WIFI_DISCONNECTED);
        }

        discoveryListener.onWifiScanStarted();

        final ExecutorService executorService;
        // Devices whose manufacturer name contains samsung get 10 probe threads; all others get
        // 50.
        if(Build.MANUFACTURER.toLowerCase().contains("samsung")){
            executorService = Executors.newFixedThreadPool(10);
        }else{
            executorService = Executors.newFixedThreadPool(50);
        }
        ArrayList<HostBean> hosts = NetworkInitializer.getComputersOnNetwork();
        // One probe task runs per listed host. The futures are collected but not awaited, so this
        // method returns while probes are still running, and discoveries arrive on pool threads.
        for (HostBean host : hosts)
            futurs.add(portIsPhilips(executorService, host.ipAddress, discoveryListener));
        // shutdown accepts no further tasks but lets the queued probes run to completion, after
        // which the pool threads end.
        executorService.shutdown();
        return;
    }
    /**
     * Fills a URL template with this remote's stored address and port.
     */
    private String getUrl(String url){
        return String.format(url, getIpAddress(), getPort());
    }

    /**
     * Each probe first tries a TCP connect to 1925 with a 1 s timeout, then a GET of the system
     * info under the client's 3 s timeouts, so one host can hold a pool thread for several
     * seconds.
     */
    private static Future<Boolean> portIsPhilips(final ExecutorService es, final String ip, final OnWifiDiscoveryListener discoveryListener) {

        return es.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                boolean result = false;
                try {
                    String portToCheck = "1925";
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, Integer.parseInt(portToCheck)), 1000);
                    socket.close();
                    Log.d("##TAG ", ("##" + portToCheck + " is not closed for " + ip + ":" + portToCheck));

                    // If no system info was read, values is null and the length check below
                    // throws, which the catch turns into false.
                    String[] values = isValidPhilipsTv(ip,Integer.parseInt(portToCheck));
                    String display;
                    String serialNumber = null;
                    if (values.length > 0) {
                        display = values[0];
                    } else {
                        display = null;
                    }
                    if (values.length > 1) {
                        serialNumber = values [1];
                    }
                    Log.d("#tag", "found " + display + " with serial number " + serialNumber + " at ip " + ip);
                    // Both fields must be non-blank. The listener is then called on the pool
                    // thread, with the port as text and no extra data.
                    if(display != null && display.trim().length() > 0 && serialNumber != null && serialNumber.trim().length() > 0){
                        discoveryListener.onWifiRemoteDiscovered(ip,portToCheck,serialNumber,display, RemoteType.PHILIPS_TV, null);
                        result = true;

                    }
                    else {
                        result = false;
                    }

                } catch (Exception ce) {
                    result = false;
                }
                return result;
            }
        });

    }



    /**
     * reads the system info of a device.
     *
     * @param ip   the ip to check
     * @param port the port to check
     * @return the device name and serial number, or <code>null</code> if the system info could not be read
     */
    private static String[] isValidPhilipsTv(String ip, int port) {
        // A non-null result always holds two entries, name then serial number. A null body,
        // unparsable JSON or a missing key all end in the empty catch and give null.
        String url = String.format(URL_GET_SYSTEM,ip,port);
        String[] nameAndSerial = null;
        try {
            String data = HttpConnectionUtils.readFromUrl(url);

            JSONObject jobj = new JSONObject(data);
            nameAndSerial = new String[]{jobj.getString("name"), jobj.getString("serialnumber")};
        }catch (Exception e){}

        return nameAndSerial;
    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {
        // no image support
    }

    @Override
    public void connect( final OnWifiConnectCallback connectListener) {
        // Runs on a new thread; the connect callbacks are posted to the main thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs the same system-info check that discovery uses, against the configured
                    // address and port.
                    String[] values = isValidPhilipsTv(getIpAddress(),getPort());
                    if(values == null){
                        connected = false;
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                connectListener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
                            }
                        });
                    }
                    else {
                        String name = null;
                        String serialNumber = null;
                        if(values.length > 0)
                            name = values[0];
                        if(values.length > 1)
                            serialNumber = values[1];


                        if (name != null && serialNumber != null) {
                            // The serial number is passed to setMacAddress, so it becomes the
                            // value stored in that field.
                            setMacAddress(serialNumber);
                            // The flag is set before the callback is posted, so the listener
                            // already sees isConnected return true.
                            connected = true;
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectListener.onDeviceConnected();
                                }
                            });
                            return;
                        }
                         else {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
                                }
                            });
                            connected = false;
                        }
                    }
                } catch (Exception e) {
                    // Only exceptions thrown outside isValidPhilipsTv reach this point, and in
                    // that case no callback is posted.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        // Only clears the flag; no request is sent and the shared HTTP client stays open.
        connected = false;
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        boolean supported = false;
        // Linear search over a list that getSupportedFeatures rebuilds on each call.
        for(WifiFeature supportedFeature: getSupportedFeatures()){
            if (supportedFeature.equals(feature)){
                supported = true;
                break;
            }
        }
        return supported;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        ArrayList<WifiFeature> supported = new ArrayList<>();
        // Iterates the enum in declaration order, so the result follows that order rather than the
        // order of the cases. Every listed feature except SET_SPECIFIC_VOLUME has a key name in
        // sendButtonKey, so a feature added here also needs a case there.
        for(WifiFeature kf: WifiFeature.values()){            
            switch (kf) {
                case KEY_VOLUME_UP:
                case KEY_VOLUME_DOWN:
                case KEY_MUTE:
                case SET_SPECIFIC_VOLUME:
                case KEY_SEARCH:
                case KEY_ARROW_DOWN:
                case KEY_ARROW_LEFT:
                case KEY_ARROW_RIGHT:
                case KEY_ARROW_UP:
                case KEY_SELECT:
                case KEY_EXIT:
                case KEY_INFO:
                case KEY_MENU:
                case KEY_APP_LIST:
                case KEY_BACK:
                case KEY_NEXT_TRACK:
                case KEY_PREV_TRACK:
                case KEY_PLAY:
                case KEY_PAUSE:
                case KEY_STOP:
                case KEY_CHANNEL_DOWN:
                case KEY_CHANNEL_UP:
                case KEY_CHANNEL_LIST:
                case KEY_FAST_FORWARD:
                case KEY_FAST_BACKWARD:
                case KEY_POWEROFF:
                case KEY_TITLE:
                    supported.add(kf);
                    break;
                default:
                    continue;
            }
        }
        return supported;
    }

    /**
     * Blocks the calling thread on a GET and reads min, max and current from the reply. On any
     * failure it returns 0 and clears connected. If only current is missing, min and max have
     * already been updated.
     */
    private int getVolumeSync()
    {
        int volume = 0;
        try {
            String data = HttpConnectionUtils.readFromUrl(getUrl(URL_GET_VOLUME));
            JSONObject jobj = new JSONObject(data);
            minVolume = jobj.getInt("min");
            maxVolume = jobj.getInt("max");
            volume = jobj.getInt("current");
        } catch (Exception e) {
            e.printStackTrace();
            connected = false;
        }
        return volume;
    }

    @Override
    public void setVolume(final int volume) {
        new Thread(){
            public void run() {
                // The range is fetched once. A failed fetch leaves minVolume at -1, so the next
                // call tries again, and the current volume returned by the fetch is discarded.
                if(minVolume == -1){
                    getVolumeSync(); // call to get min and max volume
                }
                // The value sent is volume * maxVolume / 100, truncated. With max 60, a volume of
                // 50 is sent as 30. With max 100 the value is unchanged.
                float factor = maxVolume / 100f; // calculate factor for volume conversion
                int scaledVolume = (int)(volume * factor);

                try {
                    JSONObject jobj = new JSONObject();

                    // Each request also sends muted false, so setting a volume unmutes the TV.
                    jobj.put("muted",false);
                    jobj.put("current", scaledVolume);
                    String resp = HttpConnectionUtils.doPost(getUrl(URL_SET_VOLUME), jobj);
                    // doPost returns the body whatever the status, so only a failed request clears
                    // connected.
                    if (resp == null) {
                        connected = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }


    /**
     * Blocks on a POST whose body is {"key": key}, using key names like those in sendButtonKey and
     * getExtraKeys. A null response clears connected.
     */
    private void sendInputKey(String key){
        try{
            JSONObject jobj = new JSONObject();
            jobj.put("key", key);
            // Logs the target URL and the JSON payload at error level on every key sent.
            Log.e("#ptv "+getUrl(URL_SEND_KEY),key+", \""+jobj.toString().replaceAll("\"","\\\"")+"\"");
            String resp = HttpConnectionUtils.doPost(getUrl(URL_SEND_KEY), jobj);
            if(resp == null){
                connected = false;
            }
        }catch (Exception e){e.printStackTrace();}


    }

    @Override
    public void sendButtonKey(final WifiFeature key) {
        // Each press starts its own thread, so rapid presses may reach the TV out of order.
        new Thread() {
            @Override
            public void run() {
                try {

                    // Features without a case here, such as SET_SPECIFIC_VOLUME, match nothing and
                    // send no request.
                    switch(key) {
                        case KEY_VOLUME_UP:
                            sendInputKey("VolumeUp");
                            break;
                        case KEY_VOLUME_DOWN:
                            sendInputKey("VolumeDown");
                            break;
                        case KEY_ARROW_DOWN:
                            sendInputKey("CursorDown");
                            break;
                        case KEY_ARROW_LEFT:
                            sendInputKey("CursorLeft");
                            break;
                        case KEY_ARROW_RIGHT:
                            sendInputKey("CursorRight");
                            break;
                        case KEY_ARROW_UP:
                            sendInputKey("CursorUp");
                            break;
                        case KEY_SELECT:
                            sendInputKey("Confirm");
                            break;
                        case KEY_BACK:
                            sendInputKey("Back");
                            break;
                        case KEY_EXIT:
                            sendInputKey("Home");
                            break;
                        case KEY_CHANNEL_DOWN:
                            sendInputKey("ChannelStepDown");
                            break;
                        case KEY_CHANNEL_UP:
                            sendInputKey("ChannelStepUp");
                            break;
                        case KEY_CHANNEL_LIST:
                            sendInputKey("WatchTV");
                            break;
                        case KEY_APP_LIST:
                            sendInputKey("Online");
                            break;
                        case KEY_INFO:
                            sendInputKey("Info");
                            break;
                        case KEY_MENU:
                            sendInputKey("Options");
                            break;
                        case KEY_TITLE:
                            sendInputKey("Subtitle");
                            break;
                        case KEY_POWEROFF:
                            sendInputKey("Standby");
                            break;
                        case KEY_SEARCH:
                            sendInputKey("Find");
                            break;
                        case KEY_MUTE:
                            sendInputKey("Mute");
                            break;
                        case KEY_NEXT_TRACK:
                            sendInputKey("Next");
                            break;
                        case KEY_PREV_TRACK:
                            sendInputKey("Previous");
                            break;
                        case KEY_PAUSE:
                            sendInputKey("Pause");
                            break;
                        case KEY_PLAY:
                            sendInputKey("PlayPause");
                            break;
                        case KEY_STOP:
                            sendInputKey("Stop");
                            break;
                        case KEY_FAST_BACKWARD:
                            sendInputKey("Rewind");
                            break;
                        case KEY_FAST_FORWARD:
                            sendInputKey("FastForward");
                            break;
                    } 
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
        // not implemented
    }

    @Override
    public void browse( WifiFolder root, final OnPlaylistLoadListener listener) {
        // not implemented
    }

    @Override
    public  void getCurrentPlaylist(final OnPlaylistLoadListener listener) {
        // not implemented
    }

    @Override
    public TrackInfo getCurrentTrack() {
        // not implemented
        return null;
    }

    @Override
    public void playTrack(final TrackInfo track) {
        // not implemented
    }

    @Override
    public void scrollAspectRatio() {

    }

    /**
     * Keyboard characters are ignored, and no request is sent.
     */
    @Override
    public void sendKeyboardKey(char key) {

    }

    @Override
    public void sendText(String text) {

    }

    @Override
    public void sendExtraKey(WifiExtraKey extraKey) {
        // Unlike sendButtonKey, this runs the request on the calling thread, and posts the extra
        // key's name unchanged as the key.
        sendInputKey(extraKey.getName());
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        // Builds a new list on each call. Each name is the exact key string that sendExtraKey
        // posts.
        ArrayList<WifiExtraKey> extras = new ArrayList<>();
        extras.add(new WifiExtraKey("RedColour", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("GreenColour", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("YellowColour", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("BlueColour", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Dot", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit0", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit1", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit2", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit3", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit4", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit5", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit6", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit7", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit8", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Digit9", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Adjust", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Viewmode", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Teletext", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Source", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("AmbilightOnOff", WifiExtraKey.Type.BUTTON));
        extras.add(new WifiExtraKey("Record", WifiExtraKey.Type.BUTTON));

        return extras;

    }

    @Override
    public WifiRemoteState getRemoteState() {
        // Returns a fresh default state on each call without querying the TV.
        return  new WifiRemoteState();
    }

    @Override
    public void setModeRepeat() {
        // not implemented
    }

    @Override
    public void setModeShuffle() {
        // not implemented
    }

    @Override
    public void seek(int millisecondsFromFirst) {
        // not implemented
    }

    @Override
    public void toggleCrossfade() {
        // not implemented
    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void setUnitVolume(String target, int volume) {
        // not implemented
    }

    @Override
    public void setBass(int bass) {
        // not implemented
    }

    @Override
    public void setTreble(int treble) {
        // not implemented
    }

    @Override
    public void setBalance(int balance) {
        // not implemented
    }

    /**
     * Callers get null here, not an empty list.
     */
    @Override
    public List<WifiUnit> getAvailableUnits() {
        // not implemented
        return null;
    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
       // no player functionality
    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
       // no player functionality
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // no update functionality
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // no update functionality
    }
}
