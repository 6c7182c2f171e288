/*
 * Controls one network power device over UDP, using the IP, port and MAC inherited from
 * WifiRemote. discoverDevices delegates to DiscovererOrvibo, and connect and stopDeviceDiscovery
 * close that discoverer's socket on port 10000. connect sends a subscribe message built from the
 * MAC and its reversed byte order, then copies the state from the reply into the toggle key.
 * sendExtraKey sends power-on or power-off messages. Every message goes through sendUDPData, which
 * sends from one socket and waits for the reply on a socket bound to the device port, and listener
 * callbacks are posted to the main thread.
 */
package com.cydero.remot.wifi.orvibo;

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
import com.cydero.remot.wifi.util.Debug;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class OrviboWifiRemote extends WifiRemote {

    private DiscovererOrvibo discoverer;
    private Handler h = new Handler(Looper.getMainLooper());
    private Context ctx;
    /**
     * Built lazily by getExtraKeys. setToggleState goes through that getter, so the keys exist
     * even if connect runs before anything else asks for them.
     */
    private ArrayList<WifiExtraKey> extraKeys = null;

    /**
     * Pieces of spaced hex joined around the MAC. Their leading and trailing spaces separate the
     * bytes when concatenated, and sendUDPData strips all spaces before decoding.
     */
    private String mSubscribeData1 = "68 64 00 1e 63 6c ";
    private String mSubscribeData2 = " 20 20 20 20 20 20 ";
    private String mSubscribeData3 = "20 20 20 20 20 20";

    /**
     * A power message is mPowerStart, then the MAC, then mPowerOn or mPowerOff. Once spaces are
     * removed, the two suffixes differ only in their last byte.
     */
    private String mPowerStart = "68 64 00 17 64 63 ";
    private String mPowerOn = " 20 20 20 20 20 20 00 00 00 00 01";
    private String mPowerOff = "20 20 20 20 20 20 00 00 00 00 00";

    /**
     * Set on the main thread when a connect reply is handled, and false until then.
     */
    private boolean isConnected;

    public OrviboWifiRemote() {
        Debug.d("#ORVIBO CONSTR 1");

    }

    public OrviboWifiRemote(Context context) {
        ctx = context;
        Debug.d("#ORVIBO CONSTR 2");
    }

    @Override
    public void discoverDevices(Context ctx, OnWifiDiscoveryListener discoveryListener) {
        // Each call creates a new discoverer and replaces the previous one, whose socket connect
        // and stopDeviceDiscovery will then no longer close.
        discoverer = new DiscovererOrvibo(ctx, discoveryListener);
        discoverer.startDiscovery();
    }

    @Override
    public void connect(final OnWifiConnectCallback connectListener) {
        // If a scan still holds its socket, it is closed here so port 10000 is freed and the
        // scan's receive loop ends. Before that, killOtherOrviboApps blocks this thread for about
        // 500 ms.
        if (discoverer != null && discoverer.getDiscoverySocket() != null && !discoverer.getDiscoverySocket().isClosed()) {
            discoverer.killOtherOrviboApps();
            discoverer.getDiscoverySocket().close();
        }
        // Expects a colon-separated MAC: "01:02:03:04:05:06" becomes "01 02 03 04 05 06".
        final String mac = getMacAddress().replace(":", " ");
        // The message is the header, the MAC, six fixed bytes, the MAC reversed, and six fixed
        // bytes. For MAC 01 to 06 the reversed part reads 06 05 04 03 02 01. Doubled spaces do no
        // harm because all spaces are stripped.
        final String dataToSend = mSubscribeData1 + mac + mSubscribeData2 + inverseMac(mac) + mSubscribeData3;
        new Thread() {
            public void run() {
                try {
                    Debug.d("#ORVIBO SEND SUBSCRIBE");
                    // Runs off the main thread because sendUDPData blocks for up to 2 s while
                    // waiting for the reply.
                    final byte[] response = sendUDPData(dataToSend);
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-zero byte 12 is treated as connected, the same test discovery
                            // applies. The state is read at the index one below byte 3, also as in
                            // discovery.
                            if (response[12]!=0) {
                                Debug.d("#ORVIBO DEVICE CONNECTED");
                                byte state = response[response[3]-1];
                                // Syncs the toggle key: a state of 0 sets it off, and any other
                                // value sets it on.
                                setToggleState(state);
                                connectListener.onDeviceConnected();
                                isConnected= true;
                            } else {
                                Debug.d("#ORVIBO DEVICE CONNECTED ERR");
                                connectListener.onConnectFailed(1);
                                isConnected= false;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Send, bind and 2 s timeout failures all report ERR_UNREACHABLE, while a
                    // reply whose byte 12 is zero reports code 1 instead.
                    e.printStackTrace();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reverses the space-separated tokens and puts a space before each one, so "01 02 03" gives "
     * 03 02 01".
     */
    private String inverseMac(String mac) {
        String inverseMac = "";
        String[] macArr = mac.split(" ");
        for (int i = macArr.length - 1; i >= 0; i--) {
            inverseMac = inverseMac + " " + macArr[i];
        }
        Debug.d("#ORVIBO INVERSE MAC " + inverseMac);
        return inverseMac;
    }

    private void setToggleState(byte state){
        // Only TOGGLE keys change, and getExtraKeys creates a single one.
        for (WifiExtraKey extraKey :getExtraKeys()){
            if (extraKey.getType()== WifiExtraKey.Type.TOGGLE){
                if (state==0){
                    extraKey.setToggleValue(false);
                }else{
                    extraKey.setToggleValue(true);
                }
            }

        }
    }

    /**
     * Sends once, then waits on a new socket bound to getPort() for a reply, at most 2 s; without
     * one it closes that socket and throws. It throws if that port is already bound, e.g. while
     * discovery still holds it.
     */
    private byte[] sendUDPData(String data) throws Exception {
        // The hex pairs must be complete after spaces are removed. An odd digit count makes
        // hexStringToByteArray read past the end of the string and throw.
        byte[] discoveryData = hexStringToByteArray(data.replace(" ", ""));
        final InetAddress add = InetAddress.getByName(getIpAddress());
        final DatagramSocket datagramSocket = new DatagramSocket();
        final DatagramPacket sentPackage = new DatagramPacket(discoveryData, discoveryData.length, add, getPort());
        try {
            datagramSocket.send(sentPackage);
        } finally {
            datagramSocket.close();
        }
        final DatagramSocket datagramSocketResponse = new DatagramSocket(getPort());
        final byte[] response = new byte[1024];
        final DatagramPacket receivedPackage = new DatagramPacket(response, response.length);
        datagramSocketResponse.setSoTimeout(2000);
        try {
            datagramSocketResponse.receive(receivedPackage);
        } catch (Exception e) {
            datagramSocketResponse.close();
            throw e;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    if (datagramSocketResponse != null && !datagramSocketResponse.isClosed()) {
                        datagramSocketResponse.receive(receivedPackage);
                        String responseString = "";
                        for (int i = 0; i < response.length; i++) {
                            responseString = responseString + " " + Integer.toHexString(response[i]);
                        }
                        Debug.d("#ORVIBO RECEIVED DATA " + responseString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        datagramSocketResponse.close();
        // Returns the whole 1024-byte buffer, not just the received length. Callers such as
        // connect read it by fixed positions.
        return response;
    }

    @Override
    public void stopDeviceDiscovery() {
        // Closing the discovery socket ends the discoverer's receive loop, and its catch then
        // releases the multicast lock.
        if (discoverer != null && discoverer.getDiscoverySocket() != null) {
            discoverer.getDiscoverySocket().close();
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void disconnect() {

    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        return new ArrayList<>();
    }

    @Override
    public boolean isFeatureSupported(WifiFeature feature) {
        return false;
    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        // Built once. Id 1 is the on button, id 0 the off button and id 2 the toggle, and
        // sendExtraKey dispatches on these types and ids.
        if (extraKeys == null) {
            extraKeys = new ArrayList<>();
            WifiExtraKey on = new WifiExtraKey(1, "Power ON");
            on.setType(WifiExtraKey.Type.BUTTON);
            extraKeys.add(on);
            WifiExtraKey off = new WifiExtraKey(0, "Power OFF");
            off.setType(WifiExtraKey.Type.BUTTON);
            extraKeys.add(off);
            WifiExtraKey toggle = new WifiExtraKey(2, "Power Toggle");
            toggle.setType(WifiExtraKey.Type.TOGGLE);
            extraKeys.add(toggle);
        }
        return extraKeys;
    }

    /**
     * Two hex digits per byte, high digit first, so "1f" gives 0x1f. A non-hex character makes
     * Character.digit return -1, which changes the byte value without throwing.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    public void sendExtraKey(final WifiExtraKey key) {
        Debug.d("#ORVIBO SEND KEY "+key.getId());
        // Read on the calling thread before the worker starts.
        final String mac = getMacAddress().replace(":", " ");
        new Thread(){
            public void run(){
                try {
                    // BUTTON keys send only for ids 1 (on) and 0 (off), and any other id sends
                    // nothing. A TOGGLE key sends on or off from its current toggle value, so that
                    // value must already hold the wanted state.
                    if (key.getType()== WifiExtraKey.Type.BUTTON) {
                        if (key.getId()==1) {
                            String dataToSend = mPowerStart + mac + mPowerOn;
                            // The reply is discarded. Exceptions are only printed, so a failed
                            // send, bind or timeout is not reported to the caller.
                            sendUDPData(dataToSend);
                        }
                        if (key.getId()==0) {
                            String dataToSend = mPowerStart + mac + mPowerOff;
                            sendUDPData(dataToSend);
                        }
                    }
                    if (key.getType()== WifiExtraKey.Type.TOGGLE){
                        if (key.isToggleValue()){
                            String dataToSend = mPowerStart + mac + mPowerOn;
                            sendUDPData(dataToSend);
                        }else{
                            String dataToSend = mPowerStart + mac + mPowerOff;
                            sendUDPData(dataToSend);
                        }
                        Debug.d("#ORVIBO SEND TOGGLE "+key.isToggleValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void setUnitVolume(String unitId, int volume) {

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

    }

    @Override
    public WifiRemoteState getRemoteState() {
        return null;
    }

    @Override
    public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {

    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {

    }
}
