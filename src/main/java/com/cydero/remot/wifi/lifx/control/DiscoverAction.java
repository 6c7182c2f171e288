/*
 * Scans a LIFX network context and reports each light and tagged light collection it finds to a
 * discovery listener. execute connects, always disconnects and reconnects after 5 seconds, and
 * then spins on isRunning until a completion callback or a 30-second daemon timer clears it. When
 * the context connects, a background thread publishes every known light after 3 seconds, and each
 * collection is published once its label, color and power state have all been reported. onProgress
 * drops device IDs it has already reported. Success is published after the last collection
 * reports, and onSuccess, onFail and onCancelled disconnect, notify the listener and clear
 * isRunning.
 */
package com.cydero.remot.wifi.lifx.control;

import android.os.Looper;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;

import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.entities.LFXLightTarget;
import lifx.java.android.entities.LFXTypes;
import lifx.java.android.light.LFXLight;
import lifx.java.android.light.LFXLightCollection;
import lifx.java.android.light.LFXTaggedLightCollection;
import lifx.java.android.network_context.LFXNetworkContext;

/**
 * Discovers LIFX lights and tagged light collections on the local network
 */

public class DiscoverAction
        extends RemoteAction<LFXNetworkContext, OnWifiDiscoveryListener, LFXLightTarget, Void>
        implements LFXNetworkContext.LFXNetworkContextListener  {

    private static final String TAG = DiscoverAction.class.getSimpleName();

    /**
     * Device IDs already handed to the listener; onProgress checks and fills it so a light
     * published both by the delayed thread and by a collection is reported once. It is never
     * cleared.
     */
    List<String> foundDeviceIds  = new ArrayList<>();

    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public DiscoverAction(LFXNetworkContext lifxCtx, OnWifiDiscoveryListener onWifiDiscoveryListener) {
        super(onWifiDiscoveryListener, null, lifxCtx);
    }

    @Override
    protected boolean canExecute() {
        // Logs the same condition that is returned below, which is evaluated a second time for the
        // return.
        Debug.e(TAG, "canExecute " + (super.canExecute()
                    && getParams() != null
                    && getParams().length > 0));
        return super.canExecute()
                && getParams() != null
                && getParams().length > 0;
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener onWifiDiscoveryListener) {
        Debug.e(TAG, "onPreExecute " + getParams()[0]);
        onWifiDiscoveryListener.onWifiScanStarted();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener listener, Throwable reason) {
        // Disconnect errors are swallowed so the listener is still notified and isRunning still
        // cleared.
        LFXNetworkContext lifxCtx = getParams()[0];
        lifxCtx.removeNetworkContextListener(this);
        try {
            lifxCtx.disconnect();
        } catch (Exception e) {
        }
        // Only NoRouteToHostException is reported, as ERR_OTHER; other failure reasons end the
        // scan silently.
        if (reason instanceof NoRouteToHostException) {
            listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_OTHER);
        }
        isRunning.set(false);
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener listener, Void result) {
        try {
            // Both context calls sit inside the try, so an exception from either still lets the
            // listener hear onWifiScanStopped.
            LFXNetworkContext lifxCtx = getParams()[0];
            lifxCtx.removeNetworkContextListener(this);
            lifxCtx.disconnect();
        } catch (Exception e) {
        }
        listener.onWifiScanStopped();
        isRunning.set(false);
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener onWifiDiscoveryListener, Void aVoid) {
        LFXNetworkContext lifxCtx = getParams()[0];
        lifxCtx.removeNetworkContextListener(this);
        // Unlike onFail and onSuccess, this disconnect is not guarded, so an exception from it
        // would skip the listener call and leave isRunning set.
        lifxCtx.disconnect();
        onWifiDiscoveryListener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
        isRunning.set(false);
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener listener, LFXLightTarget... lights) {
        // Only the first target is used; publishProgress is called with a single light or
        // collection each time in this class.
        LFXLightTarget light = lights[0];
        Debug.d(TAG, "onProgress "  + light.getTarget().getDeviceID() + " (" + light.getLabel() +")");

        // The device ID is both the duplicate key and the first and third arguments to the
        // listener; a repeated ID is skipped without any callback.
        if (!foundDeviceIds.contains(light.getTarget().getDeviceID())) {
            foundDeviceIds.add(light.getTarget().getDeviceID());
            listener.onWifiRemoteDiscovered(light.getTarget().getDeviceID(),
                    "56700",
                    light.getTarget().getDeviceID(),
                    light.getLabel(),
                    RemoteType.LIFX,
                    null);
        }
    }

    @Override
    public void execute(LFXNetworkContext... lifxCtxs) throws InterruptedException {
        Debug.e(TAG, "execute ");
        isRunning.set(true);
        LFXNetworkContext lifxCtx = lifxCtxs[0];
        Debug.e(TAG, "execute " + lifxCtx);
        lifxCtx.connect();
        // Wait for 5 seconds, then reconnect once
        try {
            // Unlike the connect action, the disconnect and reconnect always happen, even if
            // lights were already found during the first 5000 ms.
            Thread.sleep(5000);
            lifxCtx.disconnect();
            Thread.sleep(300);
            lifxCtx.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Daemon timer thread; after 30000 ms it clears isRunning so the spin loop below ends even
        // when no collection ever completes.
        Timer searchMonitor = new Timer("SearchMonitor", true);
        searchMonitor.schedule(new TimerTask() {
            @Override
            public void run() {
                isRunning.set(false);
            }
        }, 30000);

        // execute publishes no failure of its own. If no success arrives, the timer ends the wait
        // and RemoteAction.call publishes success once execute returns.
        while (isRunning.get()) {}
        // Stops the timer when a callback ended the wait first, so a stale timeout cannot clear
        // isRunning later.
        searchMonitor.cancel();
    }

    @Override
    public void networkContextDidConnect(LFXNetworkContext networkContext) {
        Debug.e(TAG, "networkContextDidConnect.isConnected() " + networkContext.isConnected());
        // The light list is taken before the state scan is requested; the thread below iterates
        // this same reference after its delay.
        final ArrayList<LFXLight> lights = networkContext.getAllLightsCollection().getLights();
        networkContext.scanNetworkForLightStates();
        // Waits 3000 ms off the callback thread so the state scan has time to fill in labels
        // before each light is published as progress.
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    for (LFXLight light : lights) {
                        publishProgress(light);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        Debug.e(TAG, "LifX lights size discovery " + lights.size());
        Debug.d(TAG, "is main thread " + (Looper.getMainLooper() == Looper.myLooper()));

        final ArrayList<LFXTaggedLightCollection> collections = networkContext.getTaggedLightCollections();
        // Counts the collections that are fully reported, shared by all listeners
        final AtomicInteger lightsCounter = new AtomicInteger();
        // One listener per collection, each with its own flags, all sharing lightsCounter and the
        // collections list for the completion check.
        for (final LFXTaggedLightCollection collection: networkContext.getTaggedLightCollections()) {
            Debug.e(TAG, "networkContextDidConnect [collection] " + collection.getLabel());
            collection.addLightCollectionListener(new LFXLightCollection.LFXLightCollectionListener() {

                private boolean stateChanged;
                private boolean labelChanged;
                private boolean colorChanged;

                @Override
                public void lightCollectionDidAddLight(LFXLightCollection lightCollection, LFXLight light) {}

                @Override
                public void lightCollectionDidRemoveLight(LFXLightCollection lightCollection, LFXLight light) {}

                @Override
                public void lightCollectionDidChangeLabel(LFXLightCollection lightCollection, String label) {
                    Debug.e(TAG, "lightCollectionDidChangeLabel " + label);
                    labelChanged = true;
                    checkAndPublishProgress(lightCollection);
                }

                @Override
                public void lightCollectionDidChangeColor(LFXLightCollection lightCollection, LFXHSBKColor color) {
                    Debug.e(TAG, "lightCollectionDidChangeColor " + color);
                    colorChanged = true;
                    checkAndPublishProgress(lightCollection);
                }

                @Override
                public void lightCollectionDidChangeFuzzyPowerState(LFXLightCollection lightCollection, LFXTypes.LFXFuzzyPowerState fuzzyPowerState) {
                    Debug.e(TAG, "lightCollectionDidChangeFuzzyPowerState " + fuzzyPowerState);
                    stateChanged = true;
                    checkAndPublishProgress(lightCollection);
                }

                private void checkAndPublishProgress(LFXLightTarget light) {
                    if (labelChanged && colorChanged && stateChanged) {
                        // Counted before the listener is removed; the flags are never reset, so
                        // each collection is counted at most once by its own listener.
                        int reported = lightsCounter.incrementAndGet();
                        collection.removeLightCollectionListener(this);
                        publishProgress(light);
                        // With two collections, the first to complete makes reported 1 and only
                        // publishes progress; the second makes it 2, which equals the size, and
                        // success follows. With no collections this never runs, and only the timer
                        // ends the wait.
                        if (reported == collections.size()) {
                            publishSuccess();
                        }
                    }
                }
            });

        }
    }

    /**
     * These callbacks only log; they neither publish progress nor end the scan.
     */
    @Override
    public void networkContextDidDisconnect(LFXNetworkContext networkContext) {
        Debug.e(TAG, "networkContextDidDisconnect.isConnected() " + networkContext.isConnected());
    }

    @Override
    public void networkContextDidAddTaggedLightCollection(LFXNetworkContext networkContext, LFXTaggedLightCollection collection) {
        Debug.e(TAG, "networkContextDidAddTaggedLightCollection " + collection);
    }

    @Override
    public void networkContextDidRemoveTaggedLightCollection(LFXNetworkContext networkContext, LFXTaggedLightCollection collection) {
        Debug.e(TAG, "networkContextDidRemoveTaggedLightCollection " + collection);
    }
    }
