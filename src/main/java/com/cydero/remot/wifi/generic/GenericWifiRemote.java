/*
 * Builds a remote from a JSON description, sends its commands over HTTP or TCP, and reports
 * whether the device answered. The constructor turns each JSON command into an on-screen key. It
 * also fills lookup tables of decoded command text and optional methods, keyed by the hash of each
 * command id, and picks a protocol handler. All network calls run in order on a private looper
 * thread, CommandThread. connect starts that thread and hands it work a second later; results come
 * back on the main looper, which sets the connected flag and calls the listener. sendExtraKey and
 * disconnect return at once unless connect has created the thread.
 */
package com.cydero.remot.wifi.generic;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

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
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericWifiRemote extends WifiRemote {

    /**
     * Keys in the order of the JSON "commands" array; getExtraKeys returns this same list, not a
     * copy.
     */
    @JsonIgnore
    private transient ArrayList<WifiExtraKey> keys = new ArrayList<WifiExtraKey>();
    /**
     * Defaults to "http" but is replaced by the trimmed, required "protocol" value; only the exact
     * strings "http" and "tcp" select a handler.
     */
    private String protocol = "http";
    @JsonIgnore
    protected transient HashMap<Integer, String> commandValues = new HashMap<Integer, String>();
    @JsonIgnore
    protected transient HashMap<Integer, String> commandMethods = new HashMap<Integer, String>();
    /**
     * Text the connect reply must contain; when empty, any non-null reply counts as success.
     */
    private String connectResponseData = "";
    /**
     * Zero means no connect command was configured, and the thread then relies on the handler's
     * own connect result.
     */
    private int connectCommandId = 0;
    @JsonIgnore
    private transient CommandThread commander;
    @JsonIgnore
    public transient GenericProtocol protocolHandler = null;
    /**
     * Written on the main looper after connect and on the command thread when a send returns null.
     */
    private boolean connected = false;
    /**
     * Used only when the protocol is "tcp", where it is passed to GenericTcp.
     */
    private boolean permanentConnection = false;
    @JsonIgnore
    private transient Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Any missing required field (name, id, protocol, commands, or connect_response when
     * connect_command is present) or any malformed command ends in a RuntimeException.
     */
    public GenericWifiRemote(String jsonData) {
        try {
            JSONObject obj = new JSONObject(jsonData);
            setName(obj.getString("name"));
            setId(obj.getString("id"));
            protocol = obj.getString("protocol").trim();
            if (obj.has("permanent_connection")) {
                permanentConnection = obj.getBoolean("permanent_connection");
            }
            JSONArray jArr = obj.getJSONArray("commands");
            int count = jArr.length();
            keys.clear();
            commandValues.clear();

            // define connect command and response data
            if (obj.has("connect_command")) {
                // Always tried as base64 first; if decoding fails, the text is kept and only its
                // line-break markers are replaced.
                connectResponseData = decodeBase64(obj.getString("connect_response"));
                // Hashing the command text itself gives the connect command a key in the same maps
                // as ordinary commands.
                connectCommandId = obj.getString("connect_command").hashCode();
                // The top-level "format" field decides how the connect command is decoded; each
                // command in the array has its own "format".
                if (obj.has("format") && obj.getString("format").equals("base64")) {
                    commandValues.put(connectCommandId, decodeBase64(obj.getString("connect_command")));
                } else {
                    commandValues.put(connectCommandId, decodeSpecialChars(obj.getString("connect_command")));
                }
            }

            // parseCommand fills commandValues and commandMethods as a side effect, so the maps
            // and keys stay in step.
            for (int i = 0; i < count; i++) {
                JSONObject jComm = jArr.getJSONObject(i);
                WifiExtraKey extraKey = parseCommand(jComm);
                keys.add(extraKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("this should never go out in the wild! " + this.getClass().getName());
        }

        Debug.d("wifi remote", "protocol: " + protocol);
        // The comparison is case-sensitive, so "HTTP" selects no handler.
        if (protocol.equals("http"))
            protocolHandler = new GenericHttp();
        if (protocol.equals("tcp")) {
            protocolHandler = new GenericTcp();
            ((GenericTcp) protocolHandler).setPermanentConnection(permanentConnection);
        }

        if (protocol == null) {
            protocolHandler = new GenericHttp();
        }
    }

    /**
     * A duplicate id hashes to the same key, so the later command's text and method overwrite the
     * earlier ones, while both keys stay in the list.
     */
    public WifiExtraKey parseCommand(JSONObject jComm) throws JSONException {
        WifiExtraKey extraKey = new WifiExtraKey();
        extraKey.setName(jComm.getString("name"));
        extraKey.setId(jComm.getString("id").hashCode());
        extraKey.setType(WifiExtraKey.Type.BUTTON);

        // Example: data "PWR<CRLF>" with no format becomes "PWR\r\n"; with format "base64" the
        // data is decoded as base64 first.
        if (jComm.has("format") && jComm.getString("format").equals("base64"))
            commandValues.put(extraKey.getId(), decodeBase64(jComm.getString("data")));
        else
            commandValues.put(extraKey.getId(), decodeSpecialChars(jComm.getString("data")));

        if (jComm.has("method"))
            commandMethods.put(extraKey.getId(), jComm.getString("method"));

        // A slider must also have integer "min_value" and "max_value", or getInt throws
        // JSONException. Example: type "Slider " and data "VOL <value><CR>" give a SLIDER key
        // whose text is "VOL <value>\r".
        if (jComm.has("type") && jComm.getString("type").trim().equalsIgnoreCase("slider")) {
            extraKey.setType(WifiExtraKey.Type.SLIDER);
            extraKey.setMinValue(jComm.getInt("min_value"));
            extraKey.setMaxValue(jComm.getInt("max_value"));
        }
        return extraKey;
    }

    /**
     * The handler target is set before the thread starts, so every later send goes to the current
     * address and port.
     */
    @Override
    public void connect(final OnWifiConnectCallback connectListener) {
        Log.d("Generic WiFi mainThread", "connecting " + protocolHandler.getClass().getName() + " to " + getIpAddress() + ":" + getPort());
        protocolHandler.setConnectionData(getIpAddress(), getPort());
        commander = new CommandThread();
        commander.start();
        // The one-second delay gives the new thread time to run Looper.prepare and create
        // mHandler, which commander.connect posts to.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    commander.connect(connectListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void loadImage(ImageHoldingObject object, OnWifiImageLoadListener loadListener) {

    }

    @Override
    public List<WifiExtraKey> getExtraKeys() {
        return keys;
    }

    /**
     * The handler's disconnect runs later on the command thread, but the connected flag is cleared
     * at once.
     */
    @Override
    public void disconnect() {
        if (commander != null) {
            commander.disconnect();
            connected = false;
        }
    }

    @Override
    public void sendExtraKey(final WifiExtraKey key) {
        if (commander == null) {
            connected = false;
            Log.d("generic wifi", "asked to send command without being connected");
            return;
        }
        // A button sends with no value; a slider passes its current value, which replaces
        // "<value>" in the command text.
        if (key.getType().equals(WifiExtraKey.Type.BUTTON)) {
            commander.sendCommand(key.getId());
        } else if (key.getType().equals(WifiExtraKey.Type.SLIDER)) {
            commander.sendCommand(key.getId(), key.getValue());
        }
    }

    /**
     * by default this just returns the command sent in. override if you need to
     * manipulate the command before sending it or replacing values
     */
    public String preProcessRawCommand(String rawCommand) {
        return rawCommand;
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
    public void setBass(int bass) {

    }

    @Override
    public void setTreble(int treble) {

    }

    @Override
    public void setBalance(int balance) {

    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public List<WifiUnit> getAvailableUnits() {
        return null;
    }

    @Override
    public void setUnitVolume(String unitId, int volume) {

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
    public boolean isFeatureSupported(WifiFeature feature) {
        return false;
    }

    /**
     * On any decoding error it falls back to the same marker replacement as decodeSpecialChars.
     */
    private String decodeBase64(String in) {
        byte[] data;
        try {
            data = Base64.decode(in, Base64.DEFAULT);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // that didn't work, must not be base64
        }
        return in.replaceAll("<CR>", "<cr>")
                .replaceAll("<LF>", "<lf>")
                .replaceAll("<CRLF>", "<crlf>")
                .replaceAll("<cr>", "\r")
                .replaceAll("<lf>", "\n")
                .replaceAll("<crlf>", "\r\n");
    }

    /**
     * Only all-upper or all-lower markers are recognised: the upper ones are first lowered and
     * then turned into real CR, LF or CRLF characters. For example, "A<lf>B" becomes "A\nB", while
     * mixed case such as "<Cr>" is left as is.
     */
    protected String decodeSpecialChars(String in) {
        return in.replaceAll("<CR>", "<cr>")
                .replaceAll("<LF>", "<lf>")
                .replaceAll("<CRLF>", "<crlf>")
                .replaceAll("<cr>", "\r")
                .replaceAll("<lf>", "\n")
                .replaceAll("<crlf>", "\r\n");
    }

    @Override
    public ArrayList<WifiFeature> getSupportedFeatures() {
        return new ArrayList<WifiFeature>();
    }

    /**
     * A looper thread, so commands posted to mHandler run one at a time in the order they were
     * posted.
     */
    class CommandThread extends Thread {

        /**
         * Stays null until run has executed on the new thread.
         */
        public Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler();
            Looper.loop();
        }

        public void disconnect() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    protocolHandler.disconnect();
                }
            });
        }

        /**
         * Integer.MIN_VALUE marks "no value", so a slider value equal to it would also skip the
         * substitution.
         */
        public void sendCommand(final int commandId) {
            sendCommand(commandId, Integer.MIN_VALUE);
        }

        public void sendCommand(final int commandId, final int value) {
            Log.d("generic wifi", "sending command " + commandId);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String response;
                    // Any exception, such as an unknown id that leaves command null, is only
                    // printed, so a failed send is not reported to the caller.
                    try {
                        String command = commandValues.get(new Integer(commandId));
                        String method = commandMethods.get(new Integer(commandId));
                        if (value != Integer.MIN_VALUE) {
                            // Example: "VOL <value>\r" with value 25 becomes "VOL 25\r".
                            command = command.replace("<value>", "" + value);
                        }
                        command = preProcessRawCommand(command);
                        response = protocolHandler.sendCommand(command, method);
                        // CR and LF are shown as [cr] and [lf] so the log entry stays on one line.
                        Log.i("send complete", "" + command.replaceAll("\r", "[cr]").replace("\n", "[lf]"));
                        // if response is null we must not be connected anymore
                        if (response == null) {
                            // Only the flag changes; no listener is told that the link dropped.
                            connected = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The outcome is reported through connectListener on the main thread: connected,
         * ERR_INCORRECT_TARGET, or ERR_UNREACHABLE.
         */
        public void connect(final OnWifiConnectCallback connectListener) {
            Log.e("Generic WiFi 2nd thread", "connecting " + protocolHandler.getClass().getName() + " to " + getIpAddress() + ":" + getPort());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When a connect command is configured, this result is ignored and the reply
                    // to that command decides instead.
                    final boolean result = protocolHandler.connect();

                    // if a connect command was specified, send it and check the result
                    if (connectCommandId != 0) {
                        String command = commandValues.get(new Integer(connectCommandId));
                        String method = commandMethods.get(new Integer(connectCommandId));
                        // A null reply is taken to mean the device could not be reached.
                        final String response = protocolHandler.sendCommand(command, method);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    if (connectResponseData.length() > 0) {
                                        // For example, an expected "OK" counts a reply of "STATUS
                                        // OK\r" as success, while a reply of "ERR" gives
                                        // ERR_INCORRECT_TARGET.
                                        if (response.contains(connectResponseData)) {
                                            GenericWifiRemote.this.connected = true;
                                            connectListener.onDeviceConnected();
                                        } else {
                                            GenericWifiRemote.this.connected = false;
                                            connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
                                        }
                                    } else {
                                        GenericWifiRemote.this.connected = true;
                                        connectListener.onDeviceConnected();
                                    }
                                } else {
                                    // null response = couldnt connect
                                    GenericWifiRemote.this.connected = false;
                                    connectListener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
                                }
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With no connect command, success depends only on the handler's
                                // connect result.
                                if (result) {
                                    GenericWifiRemote.this.connected = true;
                                    connectListener.onDeviceConnected();
                                } else {
                                    GenericWifiRemote.this.connected = false;
                                    connectListener.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
