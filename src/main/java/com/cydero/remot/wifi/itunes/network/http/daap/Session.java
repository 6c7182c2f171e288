package com.cydero.remot.wifi.itunes.network.http.daap;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A DACP session with a paired iTunes or Apple TV (port 3689): logs in with the pairing id,
 * finds the library database, and sends the playback and navigation commands.
 */
public class Session {

    public static final int PORT = 3689;
    private static final int TIMEOUT = 5000;

    private final String host;
    private final String sessionId;
    private final long databaseId;
    private Status status;

    /** Logs in; a host that does not answer in time throws SocketTimeoutException. */
    public Session(String host, String pairingGuid) throws IOException {
        this.host = host;
        Response login = request("/login?pairing-guid=0x" + pairingGuid, false);
        sessionId = String.valueOf(login.getResponse("mlog").getNumberLong("mlid"));
        Response databases = request("/databases?session-id=" + sessionId, false);
        long db = 0;
        for (Response item : databases.getResponse("avdb").getResponse("mlcl").getList("mlit")) {
            db = item.getNumberLong("miid");
            break;
        }
        databaseId = db;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    /** The base of every request: "http://host:3689". */
    public String getBaseUrl() {
        return "http://" + host + ":" + PORT;
    }

    /** GETs path (with the session id added when withSession) and reads the DAAP answer. */
    public Response request(String path, boolean withSession) throws IOException {
        HttpURLConnection connection = open(path, withSession, 0);
        try {
            return ResponseParser.parse(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** GETs path and hands each listing entry to the listener. */
    public void request(String path, ResponseParser.TagListener listener) throws IOException {
        HttpURLConnection connection = open(path, true, 0);
        try {
            ResponseParser.parse(connection.getInputStream(), listener);
        } finally {
            connection.disconnect();
        }
    }

    /** Opens a GET; readTimeout 0 uses the default. The caller disconnects it. */
    HttpURLConnection open(String path, boolean withSession, int readTimeout) throws IOException {
        String url = getBaseUrl() + path;
        if (withSession) {
            url += (path.contains("?") ? "&" : "?") + "session-id=" + sessionId;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(readTimeout > 0 ? readTimeout : TIMEOUT);
        connection.setRequestProperty("Viewer-Only-Client", "1");
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + path);
        }
        return connection;
    }

    /**
     * Sends a command under /ctrl-int/1/, reading and dropping the answer. Commands are sent from
     * actions whose execute declares nothing, so a failure comes as UncheckedIOException.
     */
    private void control(String command) {
        try {
            HttpURLConnection connection = open("/ctrl-int/1/" + command, true, 0);
            try {
                InputStream in = connection.getInputStream();
                while (in.read() >= 0) {
                    // drain
                }
                in.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (status != null) {
            status.fetchUpdate();
        }
    }

    /** The session's one Status, made on first call; its updates go to handler. */
    public synchronized Status singletonStatus(Handler handler) {
        if (status == null || status.isDestroyed()) {
            status = new Status(this, handler);
        }
        return status;
    }

    /** Stops and drops the session's Status. */
    public synchronized void purgeAllStatus() {
        if (status != null) {
            status.destroy();
            status = null;
        }
    }

    public void controlPlayPause() {
        control("playpause");
    }

    public void controlNext() {
        control("nextitem");
    }

    public void controlPrev() {
        control("previtem");
    }

    public void startFF() {
        control("beginff");
    }

    public void startREW() {
        control("beginrew");
    }

    public void resumePlay() {
        control("playresume");
    }

    public void controlMute() {
        boolean muted = status != null && status.isMuted();
        control("setproperty?dmcp.muted=" + (muted ? 0 : 1));
    }

    /** Sets the volume, 0..100. */
    public void controlVolume(long volume) {
        control("setproperty?dmcp.volume=" + Math.max(0, Math.min(100, volume)));
    }

    /** Seeks to the given second of the track. */
    public void controlProgress(int seconds) {
        control("setproperty?dacp.playingtime=" + (seconds * 1000L));
    }

    public void controlRepeat(int mode) {
        control("setproperty?dacp.repeatstate=" + mode);
    }

    public void controlShuffle(int state) {
        control("setproperty?dacp.shufflestate=" + state);
    }

    /** Plays a track of a playlist, both by their item ids. */
    public void controlPlayTrackId(String playlistId, int trackId) {
        control("playspec?database-spec='dmap.itemid:" + databaseId + "'&container-spec='dmap.itemid:"
                + playlistId + "'&item-spec='dmap.itemid:" + trackId + "'");
    }

    public void controlPlayTrackId(String playlistId, String trackId) {
        controlPlayTrackId(playlistId, Integer.parseInt(trackId));
    }

    // Apple TV menu navigation
    public void arrowUp() {
        control("controlkey?key=up");
    }

    public void arrowDown() {
        control("controlkey?key=down");
    }

    public void arrowLeft() {
        control("controlkey?key=left");
    }

    public void arrowRight() {
        control("controlkey?key=right");
    }

    public void select() {
        control("controlkey?key=select");
    }

    public void home() {
        control("controlkey?key=topmenu");
    }

    public void contextmenu() {
        control("controlkey?key=menu");
    }

    /** Types text into the Apple TV's text field. */
    public void sendText(String text) {
        try {
            control("controltext?text=" + URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
