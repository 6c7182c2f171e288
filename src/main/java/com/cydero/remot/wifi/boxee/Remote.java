/*
 * Builds xbmcHttp command URLs for one Boxee server, sends them, and parses the plain-HTML
 * replies. Every request is getRequestPrefix followed by a command name and its arguments. Most
 * commands are fire-and-forget through sendHttpCommand, which turns a non-success status into an
 * IOException. The query methods parse <li> lines with regular expressions inside response
 * Handlers. setCurrentPlayingInfo fills a WifiRemoteState and a TrackInfo and then chains
 * setVolume for the volume, while changeVolume reads the current level before it writes a new,
 * clamped one. mServer is fixed at construction.
 */
package com.cydero.remot.wifi.boxee;

import android.util.Log;

import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.boxee.model.NowPlayingInfo;
import com.cydero.remot.wifi.boxee.network.http.Handler;
import com.cydero.remot.wifi.boxee.network.http.HttpRequest;
import com.cydero.remot.wifi.boxee.network.http.HttpResponse;
import com.cydero.remot.wifi.boxee.network.http.discovery.BoxeeServer;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Remote {
    public static final String TAG = BoxeeWiFiRemote.class.toString();

    /**
     * Key codes for SendKey; the others are offsets from 256, so UP is 270, DOWN 271, LEFT 272,
     * RIGHT 273 and BACK 275.
     */
    public static final int CODE_SELECT = 256;
    public static final int CODE_BACK = CODE_SELECT+19;

    public static final int CODE_UP = CODE_SELECT+14;
    public static final int CODE_DOWN = CODE_SELECT+15;
    public static final int CODE_LEFT = CODE_SELECT+16;
    public static final int CODE_RIGHT = CODE_SELECT+17;

    /**
     * Port value treated as unusable: sendKeyPress and sendCharPress throw
     * PortUnreachableException when the server reports it.
     */
    public static final int BAD_PORT = -1;
    
    private BoxeeServer mServer = null;

    public Remote(BoxeeServer server) {
        mServer = server;
    }

    /**
     * percent is a relative step, not a target: the current level is fetched first and the sum is
     * clamped to 0..100, so a current level of 95 with percent 10 sets 100, and a current level of
     * 10 with percent -20 sets 0. The set request is sent from inside the get handler, so it never
     * goes out if the get fails or its reply cannot be parsed.
     */
    public void changeVolume(final int percent) throws IOException {
        if (null != mServer) {
            String getvolume = getRequestPrefix() + String.format("getVolume()");
            // Takes the digits right after a <li> at the start of any line; only the first such
            // line is used.
            final Pattern VOLUME_RE = Pattern.compile("^<li>([0-9]+)", Pattern.MULTILINE);
            new HttpRequest(getvolume, new Handler() {
                @Override
                public void handleResponse(HttpResponse resp) throws IOException {
                    if (!resp.isSuccess()) {
                        throw new IOException("Unsuccessful request: code " + resp.getStatusCode());
                    }
                    Matcher m = VOLUME_RE.matcher(resp.getContent());
                    if (!m.find()) {
                        Log.d(TAG, "Could not parse RE " + resp.getContent());
                        throw new IOException("Could not parse RE "+resp.getContent());
                    }
                    int currentVolume = Integer.parseInt(m.group(1));
                    int newVolume = Math.max(0, Math.min(100, percent + currentVolume));
                    Log.d(TAG, "Setting volume to " + newVolume);
                    String setVolume = getRequestPrefix() + String.format("setVolume(%d)", newVolume);
                    sendHttpCommand(setVolume);
                }
            }).send();
        }
    }

    /**
     * Only reads the server's volume and stores the parsed value into the given state; no set
     * command is sent.
     */
    public void setVolume(final WifiRemoteState wifiRemoteState) throws IOException {
        if (null != mServer) {
            String getvolume = getRequestPrefix() + String.format("getVolume()");
            final Pattern VOLUME_RE = Pattern.compile("^<li>([0-9]+)", Pattern.MULTILINE);
            new HttpRequest(getvolume, new Handler() {
                @Override
                public void handleResponse(HttpResponse resp) throws IOException {
                    if (!resp.isSuccess()) {
                        throw new IOException("Unsuccessful request: code " + resp.getStatusCode());
                    }
                    Matcher m = VOLUME_RE.matcher(resp.getContent());
                    if (!m.find()) {
                        Log.d(TAG, "Could not parse RE " + resp.getContent());
                        throw new IOException("Could not parse RE "+resp.getContent());
                    }
                    int currentVolume = Integer.parseInt(m.group(1));
                    wifiRemoteState.setVolume(currentVolume);
                }
            }).send();
        }
    }

    /**
     * Each matching line has the form <li>Key:Value. The key starts with a capital letter and
     * contains only letters and spaces, and the value must use only the listed characters right up
     * to the line end, so a line with any other character in its value is skipped.
     */
    public void setCurrentPlayingInfo(final WifiRemoteState wifiRemoteState, final TrackInfo trackInfo) throws IOException {
        if (null != mServer) {
            String getCurrentPlaying = getRequestPrefix() + String.format("getCurrentlyPlaying()");
            final Pattern CURRENT_PLAYING_RE = Pattern.compile("^<li>([A-Z][a-zA-Z ]+):([a-zA-Z /,'\\.0-9:\\(\\)%_-]+)$", Pattern.MULTILINE);
            new HttpRequest(getCurrentPlaying, new Handler() {
                @Override
                public void handleResponse(HttpResponse resp) throws IOException {
                    if (!resp.isSuccess()) {
                        throw new IOException("Unsuccessful request: code " + resp.getStatusCode());
                    }
                    // The html tags are removed first so that a line starting with <html> can
                    // still match the ^<li> anchor.
                    String content = resp.getContent().replaceAll("</?html>", "");
                    Matcher m = CURRENT_PLAYING_RE.matcher(content);
                    // If a key appears more than once, the later line's value replaces the earlier
                    // one.
                    Map<String, String> info = new HashMap<String, String>();
                    while( m.find()) {
                        String key = m.group(1);
                        String value = m.group(2);
                        info.put(key, value);
                        // The value Playing maps to STATUS_PLAYING and Paused to STATUS_PAUSED,
                        // while any other value, including an unexpected word, maps to
                        // STATUS_STOPPED.
                        if (key.equalsIgnoreCase("PlayStatus")) {

                            // 1 = playing, 2 = paused, 3 = stopped
                            int trackStatus = value.equalsIgnoreCase("Playing") ? WifiRemoteState.STATUS_PLAYING : (value.equalsIgnoreCase("Paused") ? WifiRemoteState.STATUS_PAUSED : WifiRemoteState.STATUS_STOPPED);
                            wifiRemoteState.setTrackStatus(trackStatus);
                        }
                    }

                    // Each collected key is looked up as a NowPlayingInfo tag, which writes into
                    // trackInfo; the whole map is passed, so each tag's handler can see every key.
                    for (String key : info.keySet())
                    {
                       NowPlayingInfo playingInfo =  NowPlayingInfo.getInfoForTag(key);
                        playingInfo.setTrackInfoForInfo(trackInfo, info);
                    }
                    // The volume is fetched with a second request, which is sent only if the
                    // now-playing reply passed the status check.
                    setVolume(wifiRemoteState);
                    Log.d(TAG, "Got current track: " + trackInfo);
                }
            }).send();
        }
    }

    public void mute() throws IOException {
        String command = getRequestPrefix() + "Mute()";
        sendHttpCommand(command);
    }

    public void pause() throws IOException {
        String command = getRequestPrefix() + "Pause()";
        sendHttpCommand(command);
    }

    public void stop() throws IOException {
        String command = getRequestPrefix() + "Stop()";
        sendHttpCommand(command);
    }

    public void next() throws IOException {
        String command = getRequestPrefix() + "PlayNext()";
        sendHttpCommand(command);
    }

    public void prev() throws IOException {
        String command = getRequestPrefix() + "PlayPrev()";
        sendHttpCommand(command);
    }

    /**
     * The raw response goes to the caller's handler without parsing; with a null handler it is
     * only logged, and a non-success status throws before the handler is reached.
     */
    public void getPercentage(final Handler handler) throws IOException {
        String command = getRequestPrefix() + "GetPercentage()";
        new HttpRequest(command, new Handler() {
            @Override
            public void handleResponse(HttpResponse resp) throws IOException {
                if (!resp.isSuccess()) {
                    throw new IOException("Unsuccessful request: code " + resp.getStatusCode());
                }
                Log.d(TAG, "got percentage "+resp.getContent());
                if (handler != null) {
                    handler.handleResponse(resp);
                }
            }
        }).send();
    }

    /**
     * Same pattern as getPercentage: the status is checked, the reply is logged, and the unparsed
     * response is passed to the optional handler.
     */
    public void getKeyboardText(final Handler handler) throws IOException {
        String command = getRequestPrefix() + "getKeyboardText()";
        new HttpRequest(command, new Handler() {
            @Override
            public void handleResponse(HttpResponse resp) throws IOException {
                if (!resp.isSuccess()) {
                    throw new IOException("Unsuccessful request: code " + resp.getStatusCode());
                }
                Log.d(TAG, "got percentage: "+resp.getContent());
                if (handler != null) {
                    handler.handleResponse(resp);
                }
            }
        }).send();
    }

    /**
     * The percentage is formatted into SeekPercentage(n) as it is given, while seekRelative sends
     * a signed offset through SeekPercentageRelative instead.
     */
    public void seek(int percentage) throws IOException {
        String command = getRequestPrefix() + String.format("SeekPercentage(%d)", percentage);
        sendHttpCommand(command);
    }

    public void seekRelative(int delta) throws IOException {
        String command = getRequestPrefix() + String.format("SeekPercentageRelative(%d)", delta);
        sendHttpCommand(command);
    }

    public String getRequestPrefix() {
        return String.format("http://%s:%d/xbmcCmds/xbmcHttp?command=",  mServer.getAddress().toString().substring(1), mServer.getPort());
    }

    /**
     * The response body is ignored, and only a non-success status becomes an IOException.
     */
    private void sendHttpCommand(final String request) throws IOException {
        Log.d(TAG, "Fetching "+request);
        new HttpRequest(request, new Handler() {
            @Override
            public void handleResponse(HttpResponse resp) throws IOException {
                if (!resp.isSuccess()) {
                    throw new IOException("Unsuccessful request code " + resp.getStatusCode());
                }
            }
        }).send();
    }

    /**
     * Built from getHost rather than getAddress; BoxeeWiFiRemote.isConnected compares this string
     * with its configured IP and port.
     */
    public String getAuthority() {
        return mServer.getHost() + ":" + mServer.getPort();
    }

    public boolean isValid() {
        return mServer != null && mServer.isValid();
    }

    /**
     * Checks that a server is set and that its port is usable before building the request, so a
     * missing server fails with NoRouteToHostException rather than inside getRequestPrefix.
     */
    public void sendKeyPress(int keycode) throws IOException {
        if (null == mServer) {
            throw new NoRouteToHostException("Boxee server not set!");
        }
        if (mServer.getPort() == BAD_PORT) {
            throw new PortUnreachableException("Invalid server port!");
        }
        String request = getRequestPrefix() + String.format("SendKey(%d)", keycode);
        sendHttpCommand(request);
    }

    public void sendCharPress(int keycode) throws IOException {
        if (null == mServer) {
            throw new NoRouteToHostException("Boxee server not set!");
        }
        if (mServer.getPort() == BAD_PORT) {
            throw new PortUnreachableException("Invalid server port!");
        }
        // Characters are sent as SendKey with 0xF100 added to the code, so keycode 97 goes out as
        // SendKey(61793).
        String request = getRequestPrefix() + String.format("SendKey(%d)", (0xF100 + keycode));
        sendHttpCommand(request);
    }
}
