/*
 * Polls MPD status on one daemon thread, compares each answer with the previous one, and posts
 * listener callbacks to a handler on the given looper. The monitor field is the run flag: stopping
 * clears it and interrupts, and the loop runs only while it still holds the current thread. The
 * first successful read reports a connection. A failure reports a disconnection and ends the
 * thread, so polling resumes only after startStatusMonitor is called again. Listener lists are
 * copy-on-write, so they can be changed from any thread while the looper iterates them.
 */
package com.cydero.remot.wifi.mpd.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.a0z.mpd.MPD;
import org.a0z.mpd.MPDStatus;
import org.a0z.mpd.event.StatusChangeListener;
import org.a0z.mpd.event.TrackPositionListener;

/**
 * Watches an MPD server's status on a background thread (one "status" every second) and tells
 * the listeners, on the given looper, what changed since the previous answer.
 */
public class MPDAsyncHelper {

    private static final long POLL_MILLIS = 1000;

    private final MPD mpd;
    private final Handler handler;
    private final List<StatusChangeListener> statusListeners = new CopyOnWriteArrayList<StatusChangeListener>();
    private final List<TrackPositionListener> positionListeners = new CopyOnWriteArrayList<TrackPositionListener>();
    /**
     * Null when stopped or after a failure; poll compares it with the current thread, so a stopped
     * or replaced thread exits.
     */
    private volatile Thread monitor;

    public MPDAsyncHelper(MPD mpd, Looper looper) {
        this.mpd = mpd;
        // Every listener callback runs on this looper's thread.
        this.handler = new Handler(looper);
    }

    public void addStatusChangeListener(StatusChangeListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusChangeListener(StatusChangeListener listener) {
        statusListeners.remove(listener);
    }

    public void addTrackPositionListener(TrackPositionListener listener) {
        positionListeners.add(listener);
    }

    public void removeTrackPositionListener(TrackPositionListener listener) {
        positionListeners.remove(listener);
    }

    public boolean isStatusMonitorAlive() {
        Thread t = monitor;
        return t != null && t.isAlive();
    }

    /** Starts polling. The subsystem names are those MPD reports changes for; all are watched. */
    public synchronized void startStatusMonitor(String[] idleSubsystems) {
        // A thread that ended on an error has cleared monitor, so a later call starts a fresh one;
        // synchronized with stop so two calls cannot start two threads.
        if (isStatusMonitorAlive()) {
            return;
        }
        monitor = new Thread(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, "MPD status monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    public synchronized void stopStatusMonitor() {
        Thread t = monitor;
        // Cleared before the interrupt, so the loop condition fails even when the interrupt
        // arrives during getStatus rather than during sleep.
        monitor = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void poll() {
        // A null old marks the first pass: playlist, track, volume, state, repeat and random
        // callbacks all fire, with -1 or STATE_UNKNOWN as the previous value.
        MPDStatus old = null;
        boolean connected = false;
        while (monitor == Thread.currentThread()) {
            try {
                final MPDStatus status = mpd.getStatus();
                // Reported once per thread, on its first successful read.
                if (!connected) {
                    connected = true;
                    post(new Runnable() { public void run() {
                        for (StatusChangeListener l : statusListeners) l.connectionStateChanged(true, false);
                    }});
                }
                dispatch(old, status);
                old = status;
                // Sleeps after dispatching; an interrupt from stopStatusMonitor normally lands
                // here and ends the loop.
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Under the lock, a thread already stopped or replaced exits without reporting,
                // and otherwise it clears monitor before another start can see it.
                synchronized (this) {
                    if (monitor != Thread.currentThread()) {
                        return;
                    }
                    monitor = null;
                }
                // Second argument is true when the very first getStatus of this thread failed.
                final boolean wasConnected = connected;
                post(new Runnable() { public void run() {
                    for (StatusChangeListener l : statusListeners) l.connectionStateChanged(false, !wasConnected);
                }});
                return;
            }
        }
    }

    /**
     * old and status are captured now and compared later on the looper.
     */
    private void dispatch(final MPDStatus old, final MPDStatus status) {
        post(new Runnable() {
            @Override
            public void run() {
                for (StatusChangeListener l : statusListeners) {
                    if (old == null || old.getPlaylistVersion() != status.getPlaylistVersion())
                        l.playlistChanged(status, old == null ? -1 : old.getPlaylistVersion());
                    // A new song id at the same queue position still counts as a track change.
                    if (old == null || old.getSongPos() != status.getSongPos() || old.getSongId() != status.getSongId())
                        l.trackChanged(status, old == null ? -1 : old.getSongPos());
                    if (old == null || old.getState() != status.getState())
                        l.stateChanged(status, old == null ? MPDStatus.STATE_UNKNOWN : old.getState());
                    if (old == null || old.getVolume() != status.getVolume())
                        l.volumeChanged(status, old == null ? -1 : old.getVolume());
                    if (old == null || old.isRepeat() != status.isRepeat())
                        l.repeatChanged(status.isRepeat());
                    if (old == null || old.isRandom() != status.isRandom())
                        l.randomChanged(status.isRandom());
                    // Skipped on the first pass, so an update already running at connect is not
                    // reported.
                    if (old != null && old.isUpdating() != status.isUpdating())
                        l.libraryStateChanged(status.isUpdating(), !status.isUpdating());
                }
                // Position listeners run once per pass, outside the per-listener loop, and only
                // when elapsed time differs.
                if (old == null || old.getElapsedTime() != status.getElapsedTime()) {
                    for (TrackPositionListener l : positionListeners) l.trackPositionChanged(status);
                }
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
