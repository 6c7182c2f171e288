/*
 * Controls Belkin Wemo plugs and switches on the local network through the WifiRemote interface.
 * discoverDevices hooks a listener onto a UPnP control point that keeps devices whose type matches
 * one of three Belkin URNs, parses their IP and port from the location URL, looks up a MAC, and
 * reports each one as a WEMO_INSIGHT remote. connect fetches /setup.xml from the base-class
 * address to confirm a Belkin device and sets the connected flag. sendExtraKey turns the two power
 * keys into a SOAP SetBinaryState POST. All media, playlist and volume overrides do nothing or
 * return null or empty values.
 */
package com.cydero.remot.wifi.belkin;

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
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.philipstv.HttpConnectionUtils;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;
import com.cydero.remot.wifi.xbmc.Logger;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class WemoInsightWiFiRemote extends WifiRemote {

    private static String WEMO_TAG = "#WEMO";

    private static String WEMO_IDENTIFIER = "Wemo Insight";

    /**
     * Discovery keeps a device when its trimmed type contains any of these three strings, and
     * reports all three kinds with the same remote type.
     */
    private static String WEMO_INSIGHT_URN = "urn:Belkin:device:insight";
    private static String WEMO_SOCKET_URN = "urn:Belkin:device:controllee";
    private static String WEMO_SWITCH_URN = "urn:Belkin:device:lightswitch";

    /**
     * Discovery listeners are added to and removed from this control point, and it is started and
     * stopped by the discovery methods.
     */
    private final ControlPoint cp = UpnpControlPoint.getControlPoint();

    /**
     * Main-looper handler that connect uses to deliver its result; it is created here by the
     * Context constructor, or lazily in connect when the no-arg constructor was used.
     */
    Handler handlerMain;

    /**
     * Set to true only by a successful connect check and cleared by disconnect; isConnected
     * returns it directly.
     */
    boolean connected = false;

    /**
     * Static, so a discoverDevices call on any instance removes the listener the previous call
     * registered, and only the latest one registered through this field stays on the control
     * point.
     */
    private static DeviceChangeListener activeWemoListener;

    public WemoInsightWiFiRemote()
    {

    }

    public WemoInsightWiFiRemote(Context ctx)
    {
        this();
        handlerMain = new Handler(Looper.getMainLooper());
        setCtx(ctx);
    }


    @Override
    public void loadImage(ImageHoldingObject object, final OnWifiImageLoadListener onWifiImageLoadListener)
    {

    }

    /**
     * Fetches setup.xml on a worker thread and reports the outcome through connectListener:
     * onDeviceConnected if the body mentions Belkin, code 3 otherwise, and code 1 if the request
     * throws.
     */
    @Override
    public void connect(final OnWifiConnectCallback connectListener)
    {
        /**
         * check that the device answers with a Belkin setup description
         */
        new Thread(){
            public void run(){
                try
                {
                    String url = "http://"+getIpAddress()+":"+getPort() + "/setup.xml";
                    Logger.d(WEMO_TAG, " connect URL: "+url);
                    final String response = HttpConnectionUtils.readFromUrl(url);
                    Logger.d(WEMO_TAG, "RESPONSE LENGTH " + response.length());
                    if(handlerMain==null)
                        handlerMain = new Handler(Looper.getMainLooper());

                    // The decision is posted to the main looper, so success and code 3 reach the
                    // listener on the main thread.
                    handlerMain.post(new Runnable() {
                        @Override
                        public void run() {
                            if(response!=null)
                            {
                                // The match is case-sensitive and only these two spellings count;
                                // for example, a body that contains only "BELKIN" fails with code
                                // 3.
                                if(response.contains("Belkin") || response.contains("belkin"))
                                {
                                    connectListener.onDeviceConnected();
                                    // The flag is set after the callback returns, so a listener
                                    // that calls isConnected inside onDeviceConnected still sees
                                    // false.
                                    connected = true;
                                }
                                else
                                {
                                    connectListener.onConnectFailed(3);
                                }
                            }
                            else
                            {
                                connectListener.onConnectFailed(3);
                            }
                        }
                    });
                }
                catch(Exception e)
                {
                    // This failure path runs on the worker thread, not through handlerMain.
                    connectListener.onConnectFailed(1);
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
        connected = false;
    }

    /**
     * No features are advertised; power control is offered only through getExtraKeys and
     * sendExtraKey.
     */
    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        return false;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        return new ArrayList<WifiFeature>();
    }

    @Override
    public void setVolume(int newVolume) {

    }

    @Override
    public void setUnitVolume(String target, int newVolume) {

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

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }


    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener onPlaylistsLoadedListener) {

    }

    @Override
    public void browse(WifiFolder folder, OnPlaylistLoadListener onPlaylistLoadListener) {

    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener onPlaylistLoadListener) {

    }

    @Override
    public TrackInfo getCurrentTrack() {
        return null;
    }

    @Override
    public void sendButtonKey(WifiFeature btnKey) {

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
    public void seek(int seconds) {

    }

    @Override
    public void toggleCrossfade() {

    }

    @Override
    public void toggleFullscreen() {

    }

    @Override
    public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener) {

    }

    @Override
    public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackInfoUpdateListener) {

    }

    @Override
    public void sendKeyboardKey(char keyboardKey) {

    }

    @Override
    public void sendText(String text) {

    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener wifiStateListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener wifiStateListener) {

    }

    /**
     * Offers two keys whose ids sendExtraKey maps to the on and off commands.
     */
    @Override
    public List<WifiExtraKey> getExtraKeys() {
        List<WifiExtraKey> keys = new ArrayList<WifiExtraKey>();
        keys.add(new WifiExtraKey(ID_WEMO_POWER_ON,"Power ON"));
        keys.add(new WifiExtraKey(ID_WEMO_POWER_OFF,"Power OFF"));
        return keys;
    }

    final static int ID_WEMO_POWER_ON = 1;
    final static int ID_WEMO_POWER_OFF = 0;
    @Override
    public void sendExtraKey(WifiExtraKey key) {
        // Any id other than 0 or 1 is ignored without a log entry or a request.
        if(key.getId()== ID_WEMO_POWER_OFF)
        {
            Logger.d(WEMO_TAG, " WEMO POWER OFF WAS CALLED " );
            sendHTTPCommand(false);
        }
        else {
            if (key.getId() == ID_WEMO_POWER_ON) {
                Logger.d(WEMO_TAG, " WEMO POWER ON WAS CALLED ");
                sendHTTPCommand(true);
            }
        }
    }

    /**
     * Path of the basicevent control endpoint, appended to the base-class IP and port when a
     * command is sent.
     */
    private final String COMMAND_ADDRESS = "/upnp/control/basicevent1";

    /**
     * SOAP template used for both on and off; sendHTTPCommand replaces the NEWSTATE placeholder
     * with "1" or "0" before posting it.
     */
    private final String POWER_ON_COMMAND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            " <s:Body>\n" +
            "  <u:SetBinaryState xmlns:u=\"urn:Belkin:service:basicevent:1\">\n" +
            "   <BinaryState>NEWSTATE</BinaryState>\n" +
            "  </u:SetBinaryState>\n" +
            " </s:Body>\n" +
            "</s:Envelope>";

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        cp.setNMPRMode(true);
        UPnP.setEnable(9);
        DeviceChangeListener wemoListener = new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device device) {
                Logger.d(WEMO_TAG,"WEMO DISCOVERY: "+device.getFriendlyName());
                if(device.getDeviceType().trim().contains(WEMO_INSIGHT_URN) || device.getDeviceType().trim().contains(WEMO_SOCKET_URN)||device.getDeviceType().trim().contains(WEMO_SWITCH_URN))
                {
                    String location = device.getLocation();
                    Logger.d(WEMO_TAG, " Location: " + location);
                    String ip;
                    String port;
                    location = location.replace("http://", "");
                    ip = location.substring(0, location.lastIndexOf("/"));
                    int portIndex = location.lastIndexOf(":");
                    ip = ip.substring(0, portIndex);
                    Logger.d(WEMO_TAG, " IP " + ip);
                    port = location.substring(location.lastIndexOf(":") + 1, location.lastIndexOf("/"));
                    Logger.d(WEMO_TAG, " PORT " + port);
                    String mac = "";
                    try
                    {
                        // If the name lookup or MAC lookup throws, mac stays an empty string and
                        // the device is still reported.
                        InetAddress.getByName(ip);
                        mac = MacAddress.getHardwareAddress(ip);
                        Logger.d(WEMO_TAG, " MAC " + mac);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Every matching device is reported with the same fixed name and remote type,
                    // whichever of the three URNs matched.
                    discoveryListener.onWifiRemoteDiscovered(ip, port, mac, WEMO_IDENTIFIER, RemoteType.WEMO_INSIGHT, "");

                }
            }

            @Override
            public void deviceRemoved(Device device) {

            }
        };
        // Swapping out the earlier listener stops repeated discovery calls from stacking listeners
        // that would each report the same device.
        if(activeWemoListener!=null)
            cp.removeDeviceChangeListener(activeWemoListener);
        activeWemoListener = wemoListener;
        cp.addDeviceChangeListener(wemoListener);
        /*
        * report devices the control point has already found
        * */
        if(cp.getDeviceList()!=null)
        {
            // Devices already in the list are passed through the same filter, so known Wemo
            // devices reach this discoveryListener now and other devices are dropped by the type
            // check.
            DeviceList dl = cp.getDeviceList();
            for(int i = 0; i < dl.size(); i++)
            {
                Debug.d("upnp", "reporting previously added devices: " + dl.getDevice(i)
                        .getFriendlyName());
                wemoListener.deviceAdded(dl.getDevice(i));
            }
        }

        // The control point is started off the calling thread, and the disposer is installed only
        // after start returns. Any exception is swallowed, so a failed start gives the caller no
        // callback.
        new Thread(){
            public void run()
            {
                try
                {
                    cp.start();
                    cp.setDeviceDisposer(new UpnpDummyDisposer(cp));
                }
                catch(Exception e)
                {

                }
            }
        }.start();
    }

    /**
     * Stops the control point but leaves activeWemoListener registered; the next discoverDevices
     * call replaces it.
     */
    @Override
    public void stopDeviceDiscovery() {
        cp.stop();
    }

    final String ON_COMMAND = "1";
    final String OFF_COMMAND = "0";

    /**
     * Posts the on or off SOAP request on a new thread to the base-class IP and port. The caller
     * gets no result: the reply text is only logged, and failures are printed.
     */
    private void sendHTTPCommand(final boolean on)
    {
        new Thread() {
            public void run() {
                String command;
                if (on) {
                    command = POWER_ON_COMMAND.replace("NEWSTATE", ON_COMMAND);
                } else {
                    command = POWER_ON_COMMAND.replace("NEWSTATE", OFF_COMMAND);
                }
                HttpURLConnection sendCommConnection = null;
                try {
                    URL myURL = new URL("http://"+getIpAddress()+":"+getPort()+COMMAND_ADDRESS);
                    sendCommConnection = (HttpURLConnection) myURL.openConnection();
                    sendCommConnection.setRequestMethod("POST");
                    sendCommConnection.setDoOutput(true);
                    sendCommConnection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                    sendCommConnection.setRequestProperty("User-Agent", "CyberGarage-HTTP/1.0");
                    // The SOAPACTION header names the same service and action as the envelope
                    // body.
                    sendCommConnection.setRequestProperty("SOAPACTION", "\"urn:Belkin:service:basicevent:1#SetBinaryState\"");

                    OutputStream os = sendCommConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(command);

                    writer.flush();
                    writer.close();

                    // Asking for the response message waits for the device's reply; its status
                    // text is only logged and not checked.
                    Logger.d(WEMO_TAG, " RESPONSE SEND COMM " + sendCommConnection.getResponseMessage());

                } catch (Exception E) {
                    E.printStackTrace();
                } finally {
                    // The connection is closed whether or not the request succeeded.
                    if (sendCommConnection != null)
                        sendCommConnection.disconnect();
                }
            }
        }.start();
    }

}
