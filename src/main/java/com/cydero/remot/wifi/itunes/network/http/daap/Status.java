/*
 * Polls a DACP server on a daemon thread that starts in the constructor. Each pass requests
 * playstatusupdate and then the volume and mute properties, and writes the answers into volatile
 * fields. It compares them with the values from before the pass to choose which handler messages
 * to send. fetchUpdate ends the pause between passes early. destroy stops the thread and drops the
 * handler. Getters and public fields can be read from any thread.
 */
package com.cydero.remot.wifi.itunes.network.http.daap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * What a DACP session is playing, read every second (playstatusupdate, volume and, when the
 * album changes, the artwork) on its own thread. The handler is sent 4 when the track changes,
 * 5 when the cover changes, 3 for the play state and volume, and 2 for the position.
 */
public class Status {

    public static final int UPDATE_PROGRESS = 2;
    public static final int UPDATE_STATE = 3;
    public static final int UPDATE_TRACK = 4;
    public static final int UPDATE_COVER = 5;

    /**
     * Pause between passes; fetchUpdate or destroy can end it sooner through wake.
     */
    private static final long POLL_MILLIS = 1000;

    private final Session session;
    /**
     * Volatile because updateHandler and destroy set it on caller threads while the poller reads
     * it in send.
     */
    private volatile Handler handler;
    private volatile boolean destroyed;
    /**
     * Lock the poller waits on, so fetchUpdate and destroy can notify it.
     */
    private final Object wake = new Object();

    private volatile int playStatus, shuffle, repeat;
    private volatile String trackName = "", trackArtist = "", trackAlbum = "";
    private volatile int progress, progressTotal;
    private volatile long volume;
    private volatile boolean muted;

    /** The album of the playing track, "" until known. */
    public volatile String albumId = "";
    /** The playlist the playing track belongs to. */
    public volatile String playlistId = "";
    /**
     * coverEmpty and coverCache are written only by fetchCover; coverEmpty is true when decoding
     * gave null or the request failed.
     */
    public volatile boolean coverEmpty = true;
    public volatile Bitmap coverCache;

    public Status(Session session, Handler handler) {
        this.session = session;
        this.handler = handler;
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, "DACP status");
        // Daemon, so the poller does not keep the process alive.
        poller.setDaemon(true);
        poller.start();
    }

    private void poll() {
        // destroyed is checked once per pass, so a pass already under way finishes before the loop
        // ends.
        while (!destroyed) {
            try {
                update();
            } catch (IOException e) {
                Log.e("Status", "status update failed", e);
            }
            synchronized (wake) {
                try {
                    // wait releases wake, so fetchUpdate's notifyAll can take the lock; a notify
                    // sent while update runs is not remembered.
                    wake.wait(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void update() throws IOException {
        Response cmst = session.request("/ctrl-int/1/playstatusupdate?revision-number=1", true).getResponse("cmst");
        // The three fields are joined with "|", so a change in any one of them counts as a new
        // track.
        String oldTrack = trackName + "|" + trackArtist + "|" + trackAlbum;
        String oldAlbum = albumId;
        int oldPlayStatus = playStatus;
        long oldVolume = volume;
        boolean oldMuted = muted;

        playStatus = (int) cmst.getNumberLong("caps");
        shuffle = (int) cmst.getNumberLong("cash");
        repeat = (int) cmst.getNumberLong("carp");
        trackName = cmst.getString("cann");
        trackArtist = cmst.getString("cana");
        trackAlbum = cmst.getString("canl");
        long total = cmst.getNumberLong("cast");
        long remaining = cmst.getNumberLong("cant");
        // Divided by 1000 to give whole seconds; total 245300 and remaining 120000 give
        // progressTotal 245 and progress 125.
        progressTotal = (int) (total / 1000);
        progress = (int) ((total - remaining) / 1000);
        // Kept as a decimal string; the starting "" never equals it, so the first pass always
        // fetches the cover.
        albumId = String.valueOf(cmst.getNumberLong("asai"));
        byte[] canp = cmst.getRaw("canp");
        // A missing canp, or one shorter than 8 bytes, leaves playlistId as it was.
        if (canp != null && canp.length >= 8) {
            // Bytes 4 to 7 are read as a big-endian unsigned value, and the first byte is masked
            // as a long so a set top bit stays positive; bytes 00 00 01 02 give "258".
            playlistId = String.valueOf(((canp[4] & 0xffL) << 24) | ((canp[5] & 0xff) << 16) | ((canp[6] & 0xff) << 8) | (canp[7] & 0xff));
        }

        Response cmgt = session.request("/ctrl-int/1/getproperty?properties=dmcp.volume,dmcp.muted", true).getResponse("cmgt");
        volume = cmgt.getNumberLong("cmvo");
        muted = cmgt.getNumberLong("cmmk") != 0;

        // Messages go out only after both requests succeed, in the order track, cover, state,
        // progress.
        if (!(trackName + "|" + trackArtist + "|" + trackAlbum).equals(oldTrack)) {
            send(UPDATE_TRACK);
        }
        if (!albumId.equals(oldAlbum)) {
            // Runs on the poller before UPDATE_COVER, so the receiver already finds coverCache
            // set.
            fetchCover();
            send(UPDATE_COVER);
        }
        if (playStatus != oldPlayStatus || volume != oldVolume || muted != oldMuted) {
            send(UPDATE_STATE);
        }
        // Sent on every pass, changed or not, so a position display ticks each second.
        send(UPDATE_PROGRESS);
    }

    private void fetchCover() {
        try {
            HttpURLConnection connection = session.open("/ctrl-int/1/nowplayingartwork?mw=320&mh=320", true, 0);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                // decodeStream returns null for data it cannot decode; coverEmpty follows that.
                coverCache = bitmap;
                coverEmpty = bitmap == null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            coverCache = null;
            coverEmpty = true;
        }
    }

    private void send(int what) {
        // Read once into a local, so a concurrent destroy cannot null it between the check and the
        // send.
        Handler h = handler;
        if (h != null && !destroyed) {
            h.sendEmptyMessage(what);
        }
    }

    /** Reads the status now instead of at the next poll. */
    void fetchUpdate() {
        synchronized (wake) {
            // Wakes the poller only while it is waiting; if update is running, the call has no
            // effect.
            wake.notifyAll();
        }
    }

    /** Reads the status now and sends the play state whether it changed or not. */
    public void forceStateUpdate() {
        // Runs update on a new thread alongside the poller, and sends UPDATE_STATE even when
        // update threw.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    update();
                } catch (IOException e) {
                    Log.e("Status", "status update failed", e);
                }
                send(UPDATE_STATE);
            }
        }).start();
    }

    public void updateHandler(Handler handler) {
        this.handler = handler;
    }

    public void destroy() {
        // destroyed is set first so send stops at once; the handler is then cleared and the poller
        // is woken to see the flag.
        destroyed = true;
        handler = null;
        fetchUpdate();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** DACP play status: 2 stopped, 3 paused, 4 playing, 5 fast forward, 6 rewind. */
    public int getPlayStatus() {
        return playStatus;
    }

    public int getShuffle() {
        return shuffle;
    }

    public int getRepeat() {
        return repeat;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackArtist() {
        return trackArtist;
    }

    public String getTrackAlbum() {
        return trackAlbum;
    }

    /** Seconds into the track. */
    public int getProgress() {
        return progress;
    }

    /** The track's length in seconds. */
    public int getProgressTotal() {
        return progressTotal;
    }

    public long getVolume() {
        return volume;
    }

    public boolean isMuted() {
        return muted;
    }
}
