/*
 * Drives a lighting gateway with HTTPS GET requests to its gop.php endpoint, and each command is
 * an XML document URL-encoded into the data query parameter. When no token is stored, connect logs
 * in with GWRLogin, saves the returned token as the password and calls itself again, so
 * retrieveBulbs can fetch the device list with GWRBatch. parseBulbs turns each device into a
 * WifiUnit plus four extra keys (slider, on, off, toggle) that all carry the hash code of the
 * device id. sendExtraKey maps a key back to its unit through that hash, sends DeviceSendCommand
 * and refreshes the list. Network calls run on new threads, and connect results reach the listener
 * on the main looper through a handler.
 */
package com.cydero.remot.wifi.tcplights;

import android.content.Context;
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
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.philipstv.HttpConnectionUtils;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The gateway token lives in the inherited password field, and every request URL is built from
 * getIpAddress and getPort.
 */
public class TcpLightsWifiRemote extends WifiRemote {

    /**
     * Set to true only on the main thread, after a successful bulb fetch in connect.
     */
    private boolean mIsConnected = false;

    /**
     * Written by parseBulbs and read by retrieveBulbs straight afterwards, so it only reflects the
     * most recent parse.
     */
    private boolean mParseFailed = false;

    /**
     * Replaced by a new list on every parse rather than cleared, so a list returned earlier by
     * getExtraKeys keeps the old keys.
     */
    private ArrayList<WifiExtraKey> extraKeys = new ArrayList<>();

    /**
     * Built once in initHttpClient and left null by the no-argument constructor; a null client
     * makes readFromUrl return an empty string, because its catch takes the exception.
     */
    private DefaultHttpClient httpClient;

    private OnWifiRemoteStateChangeListener stateListener;

    /**
     * Bound to the main looper, so runnables posted from the worker threads run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Its units-volume map is replaced by wifiUnitStates after each parse.
     */
    WifiRemoteState mState = new WifiRemoteState();
    
    /**
     * Batch request for RoomGetCarousel; the single %s takes the token, and the fields element
     * names the attributes the gateway returns per device.
     */
    private String mDataContent = "<gwrcmds><gwrcmd><gcmd>RoomGetCarousel</gcmd><gdata><gip><version>1</version><token>%s</token><fields>name,control,power,product,class,realtype,status</fields></gip></gdata></gwrcmd></gwrcmds>";
    /**
     * Power command template filled with token, device id and value, where the value is 1 or 0
     * from the on, off or toggle keys.
     */
    private String mDataSendPowerCommand = "<gip>\n    <version>1</version>\n    <token>%s</token>\n    <did>%s</did>\n    <value>%s</value>\n</gip>";
    /**
     * Same layout as the power command plus a level type; its value is a brightness from 0 to 100.
     */
    private String mDataSendBrightness = "<gip>\n    <version>1</version>\n    <token>%s</token>\n    <did>%s</did>\n    <value>%s</value>\n    <type>level</type>\n</gip>";

    /**
     * Rebuilt on each parse; sendExtraKey searches it to turn a key id back into a device id.
     */
    private List<WifiUnit> wifiUnits = new ArrayList<>();
    /**
     * Handed to mState as its units-volume map after each parse.
     */
    private Map<String, Integer> wifiUnitStates = new HashMap<>();
    private Context mCtx;

    /**
     * Leaves mCtx and httpClient null and gives mState no units-volume map, so requests need the
     * Context constructor.
     */
    public TcpLightsWifiRemote() {

    }

    /**
     * Create a new instance of TcpLightsWifiRemote
     * @param ctx   The Application Context or an Activity Context
     */
    public TcpLightsWifiRemote(Context ctx) {
        mCtx = ctx;
        // Has to run before any request, because readFromUrl sends every call through the client
        // built here.
        initHttpClient();
        // Gives the state a non-null map before the first parse replaces it.
        mState.setUnitsVolume(new HashMap<String, Integer>());

    }

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        // Uses the ctx argument rather than mCtx, so discovery works on an instance built with
        // either constructor.
        TcpDiscoverer discoverer = new TcpDiscoverer(ctx, discoveryListener);
        discoverer.startDiscovery();
    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {
    }

    @Override
    public void connect(final OnWifiConnectCallback connectListener) {
        // Android does not allow network access on the main thread, so both the login and the bulb
        // fetch run on this worker thread.
        new Thread(){
            @Override
            public void run() {
                // A non-empty password is treated as a token from an earlier login, so the login
                // step is skipped.
                if (getPassword() != null && !getPassword().equals("")) {
                    // retrieveBulbs blocks this worker thread, and only its boolean result crosses
                    // over to the main thread.
                    final boolean isOK = retrieveBulbs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isOK){
                                connectListener.onDeviceConnected();
                                // The flag is set after the callback returns, so isConnected still
                                // reads false inside onDeviceConnected.
                                mIsConnected = true;
                            } else {
                                connectListener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
                            }
                        }
                    });
                } else {

                    String url = "https://" + getIpAddress() + ":" + getPort() + "/gwr/gop.php?cmd=GWRLogin&data=";
                    String loginData = null;
                    try {



                        loginData = URLEncoder.encode("<gip><version>1</version><email>tcp@user.example</email><password>PASSWORD_PLACEHOLDER" +
                                "</password></gip>", "UTF-8");


                        // readFromUrl returns an empty string on failure, which contains neither
                        // "404" nor "200", so that case ends in ERR_INCORRECT_TARGET.
                        final String response = readFromUrl(url + loginData);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Matches anywhere in the body, and 404 is tested first, so a body
                                // containing both strings reports bad credentials.
                                if (response.contains("404"))
                                {
                                    connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
                                }else if (response.contains("200"))
                                {
                                    int start = response.indexOf("<token>");
                                    int end = response.indexOf("</token>");
                                    // 7 is the length of "<token>". For
                                    // "<rc>200</rc><token>ab12</token>", start is 12 and end is
                                    // 23, so substring(19, 23) gives "ab12".
                                    if (start < 0 || end < start + 7) {
                                        connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
                                        return;
                                    }
                                    String pass = response.substring(start + 7, end);

                                    // Templates later put this stored token into their token
                                    // element.
                                    setPassword(pass);

                                    // connects again with the token, which fetches the bulbs
                                    // before it reports connected
                                    connect(connectListener);

                                }else{
                                    connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
                                }


                            }
                        });



                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();

    }

    /**
     * Blocks on the network, so callers must be off the main thread; returns true only when the
     * body holds an rc of 200 and the parse did not fail.
     */
    boolean retrieveBulbs() {
        boolean isOK = true;
        try {
            String url = "https://" + getIpAddress() + ":" + getPort() + "/gwr/gop.php?cmd=GWRBatch&data=";
            String batchData = URLEncoder.encode(String.format(mDataContent, getPassword()), "UTF-8");

            String response = readFromUrl(url + batchData);
            // Tests the status element in the XML body, not the HTTP status line.
            if (response.contains("<rc>200</rc>")) {
                parseBulbs(response);
                // parseBulbs reports errors through the flag instead of throwing, so the flag is
                // read right after the call.
                isOK = !mParseFailed;
            } else
                isOK = false;
        } catch (Exception e) {
            e.printStackTrace();
            isOK = false;
        }
        return isOK;
    }

    void parseBulbs(String response) {
        // Cleared first so a failure in an earlier parse does not stick.
        mParseFailed = false;
        // Fresh lists are assigned before parsing, so a failure partway keeps only the devices
        // added before it.
        wifiUnits = new ArrayList<>();
        extraKeys = new ArrayList<>();
        InputSource is = new InputSource(new StringReader(response));
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not know the feature
            }
            Document doc = factory.newDocumentBuilder().parse(is);
            Element elem = doc.getDocumentElement();

            // getElementsByTagName searches every descendant in document order, so device elements
            // nested at any depth are found.
            NodeList devices = elem.getElementsByTagName("device");
            String id = "";
            String state = "";
            String level = "";
            String name = "";
            for (int i = 0; i < devices.getLength(); i++) {
                NodeList childs = devices.item(i).getChildNodes();
                // Reset for each device, so a missing child gives an empty string instead of the
                // previous device's value.
                id = "";
                state = "";
                level = "";
                name = "";
                // <did>13221050317643415768</did>
                // <state>1</state>
                // <level>75</level>
                // <name>Dimmer 50 &amp; Switch 51_1</name>

                WifiUnit wifiUnit = new WifiUnit();

                // Only direct children are checked, and when a name repeats the last occurrence
                // wins.
                for (int j = 0; j < childs.getLength(); j++) {
                    if (childs.item(j).getNodeName().equals("did"))
                        id = childs.item(j).getTextContent();
                    if (childs.item(j).getNodeName().equals("state"))
                        state = childs.item(j).getTextContent();
                    if (childs.item(j).getNodeName().equals("level"))
                        level = childs.item(j).getTextContent();
                    if (childs.item(j).getNodeName().equals("name"))
                        name = childs.item(j).getTextContent();
                }

                wifiUnit.setId(id);
                wifiUnit.setName(name);

                wifiUnits.add(wifiUnit);


                WifiExtraKey sliderExtra = new WifiExtraKey();
                sliderExtra.setType(WifiExtraKey.Type.SLIDER);
                // All four keys of a device share id.hashCode(), so sendExtraKey tells them apart
                // by type and value; if two ids share a hash, the first matching unit in the list
                // is used.
                sliderExtra.setId(id.hashCode());
                try {
                    // A missing or non-numeric level leaves the slider value unset instead of
                    // failing the parse.
                    sliderExtra.setValue(Integer.parseInt(level));
                } catch (Exception e) {

                }
                // The maximum is 100, to match the level range the gateway reports.
                sliderExtra.setMaxValue(100);
                sliderExtra.setName(name);
                extraKeys.add(sliderExtra);

                WifiExtraKey powerOnExtra = new WifiExtraKey();
                // The on key sends 1 and the off key sends 0, through the BUTTON branch of
                // sendExtraKey.
                powerOnExtra.setValue(1);
                powerOnExtra.setName(name + " ON");
                powerOnExtra.setId(id.hashCode());
                powerOnExtra.setType(WifiExtraKey.Type.BUTTON);
                extraKeys.add(powerOnExtra);


                WifiExtraKey powerOffExtra = new WifiExtraKey();
                powerOffExtra.setValue(0);
                powerOffExtra.setName(name + " OFF");
                powerOffExtra.setId(id.hashCode());
                powerOffExtra.setType(WifiExtraKey.Type.BUTTON);
                extraKeys.add(powerOffExtra);

                WifiExtraKey powerToggle = new WifiExtraKey();
                // Unlike level, this parse is not guarded, so a device without a numeric state
                // throws into the outer catch, which marks the parse failed and skips the
                // remaining devices.
                powerToggle.setValue(Integer.parseInt(state));
                powerToggle.setName(name + " TOGGLE");
                powerToggle.setId(id.hashCode());
                powerToggle.setType(WifiExtraKey.Type.TOGGLE);
                // The toggle flag is true for any state other than "0", for example "1" or "2".
                powerToggle.setToggleValue(true);
                if (state.equals("0"))
                    powerToggle.setToggleValue(false);
                extraKeys.add(powerToggle);

            }

            mState.setUnitsVolume(wifiUnitStates);

            if (stateListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Takes any failure from parsing or from building a key.
            mParseFailed = true;
        }

    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public void disconnect() {
        // Only the connected flag needs resetting
        mIsConnected = false;
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        // Reports GET_REMOTE_STATE as the only supported feature.
        return feature == WifiFeature.GET_REMOTE_STATE;
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        // Builds a new list on each call, so callers may change it without affecting later calls.
        return new ArrayList<WifiFeature>(){{
            add(WifiFeature.GET_REMOTE_STATE);
        }};
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void setUnitVolume(final String unitId, final int volume) {
        new Thread(){
            @Override
            public void run() {
                try {
                    // The volume is formatted as a decimal string, so 75 becomes "75" in the value
                    // element.
                    String content = String.format(mDataSendBrightness, getPassword(), unitId, "" + volume);

                    String url = "https://" + getIpAddress() + ":" + getPort() + "/gwr/gop.php?cmd=DeviceSendCommand&data=";
                    readFromUrl(url + URLEncoder.encode(content, "UTF-8"));

                } catch (Exception e) {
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
        // Returns the list object itself; after the next parse the field points to a different
        // list.
        return wifiUnits;
    }

    @Override
    public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
    }

    @Override
    public void browse(WifiFolder root, OnPlaylistLoadListener listener) {
    }

    @Override
    public void getCurrentPlaylist(OnPlaylistLoadListener listener) {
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
        // we do not use this.
    }

    @Override
    public WifiRemoteState getRemoteState() {
        return mState;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
        // Only one listener is kept, and a later registration replaces the earlier one.
        this.stateListener = stateListener;
    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
    }


    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return extraKeys;
    }


    @Override
    public void sendExtraKey(final WifiExtraKey key) {

        // id stays empty when no unit matches, and that empty id goes into the slider and button
        // commands.
        String id = "";
        WifiUnit currWifiUnit = null;
        for (WifiUnit unit : wifiUnits) {
            // Compares against the hash of each unit id, which is the same value parseBulbs stored
            // in every key for that unit.
            if (unit.getId().hashCode() == key.getId()) {
                id = unit.getId();
                currWifiUnit = unit;
                break;
            }
        }
        final String idFinal = id;
        final WifiUnit currentWifiUnit = currWifiUnit;
        new Thread() {
            @Override
            public void run() {
                try {
                    // A slider sends only the level command; the TOGGLE and BUTTON tests below do
                    // not match, so content stays empty and no second request goes out.
                    if (key.getType() == WifiExtraKey.Type.SLIDER) {
                        try {
                            String content = String.format(mDataSendBrightness, getPassword(), idFinal, "" + key.getValue());

                            String url = "https://" + getIpAddress() + ":" + getPort() + "/gwr/gop.php?cmd=DeviceSendCommand&data=";
                            readFromUrl(url + URLEncoder.encode(content, "UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String content = "";
                    if (key.getType() == WifiExtraKey.Type.TOGGLE) {

                        Debug.d("#TCP TOGGLE VALUE " + key.isToggleValue());
                        // When no unit matched, content stays empty and nothing is sent for a
                        // toggle.
                        if (currentWifiUnit != null) {
                            int newValue;
                            // The new value comes from the key's stored value, not its toggle
                            // flag: a stored 1 sends 0 and stores 0, and the next press sends 1.
                            if (key.getValue() == 0) {
                                newValue = 1;
                            } else {
                                newValue = 0;
                            }
                            Debug.d("#TCP TOGGLE " + currentWifiUnit.getName() + " = " + newValue);

                            // newValue is an int formatted with %s, which gives "0" or "1" in the
                            // value element.
                            content = String.format(mDataSendPowerCommand, getPassword(), idFinal, newValue);
                            key.setValue(newValue);
                        }
                    }
                    if (key.getType() == WifiExtraKey.Type.BUTTON)
                        content = String.format(mDataSendPowerCommand, getPassword(), idFinal, key.getValue());

                    String url = "https://" + getIpAddress() + ":" + getPort() + "/gwr/gop.php?cmd=DeviceSendCommand&data=";
                    // Skips the request for key types that produced no command.
                    if (!content.equals(""))
                        readFromUrl(url + URLEncoder.encode(content, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every key, even when sending failed. It replaces extraKeys, so the
                // key updated above drops out of the list and the fresh keys carry the gateway's
                // reported state.
                retrieveBulbs();
            }
        }.start();
    }


    void initHttpClient() {
        KeyStore trustStore  = null;

        try {

            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty keystore of the default type.
            trustStore.load(null, null);


            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);


            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            // Ports 80 and 443 apply only when a URL has none, and every URL built here carries
            // the port from getPort.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));


            // A thread-safe manager is needed because connect, setUnitVolume and sendExtraKey each
            // issue requests from their own threads, which can overlap.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            httpClient = new DefaultHttpClient(ccm, params);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Blocking GET that returns the body as a string, or an empty string when any step throws. The
     * encoded data already has its spaces as plus signs, so stripping spaces only touches the
     * unencoded address and port part.
     */
    public String readFromUrl(String url) throws Exception {

        String s = url.replace(" ", "");

        String response = "";

        HttpGet gm = new HttpGet(s);
        try {

            HttpResponse resp = httpClient.execute(gm);

            Header[] hs = resp.getAllHeaders();
            for (Header h : hs) {
                if (h.getName().toLowerCase().equals("date")) {
                    break;
                }
            }

            response = HttpConnectionUtils.convertStreamToString(resp.getEntity().getContent());
            return response;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;

    }

    /** The gateway token GWRLogin handed out (stored by connect). */
    @Override
    public String getPassword() {
        return super.getPassword();
    }


    /**
     * Both createSocket overrides build sockets from its own sslContext instead of the parent's,
     * for layered and for plain connections.
     */
    private class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);

            TrustManager tm = new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[]
                    { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException
        {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return sslContext.getSocketFactory().createSocket();
        }
    }


}
