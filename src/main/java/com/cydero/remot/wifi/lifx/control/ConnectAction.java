/*
 * Connects a LIFX network context and binds the remote to a matching light or tagged light
 * collection. execute calls connect and reconnects once after 5 seconds if no success has been
 * published yet. It then spins on isRunning until a completion callback or a 30-second daemon
 * timer clears the flag, and publishes a NoRouteToHostException failure if nothing has succeeded
 * by then. networkContextDidConnect matches lights by device ID against the remote's MAC address
 * and collections by label against the remote's name, sets the control point and publishes
 * success. onSuccess, onFail and onCancelled each detach this listener from the context, notify
 * the callback and clear isRunning.
 */
package com.cydero.remot.wifi.lifx.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.lifx.LifxWiFiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.net.NoRouteToHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import lifx.java.android.entities.LFXHSBKColor;
import lifx.java.android.entities.LFXLightTarget;
import lifx.java.android.entities.LFXTypes;
import lifx.java.android.light.LFXLight;
import lifx.java.android.light.LFXLightCollection;
import lifx.java.android.light.LFXTaggedLightCollection;
import lifx.java.android.network_context.LFXNetworkContext;

public class ConnectAction
        extends RemoteAction<LFXNetworkContext, OnWifiConnectCallback, LFXLightTarget, Void>
        implements LFXNetworkContext.LFXNetworkContextListener{

    private static final String TAG = ConnectAction.class.getSimpleName();

    /**
     * Set by execute and cleared by every completion callback and by the timeout timer; it is an
     * AtomicBoolean so the spin loop in execute sees writes made on other threads.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    public ConnectAction(LFXNetworkContext lifxCtx, OnWifiConnectCallback connectListener) {
        super(connectListener, null, lifxCtx);
    }

    @Override
    protected boolean canExecute() {
        // Every callback reads getParams()[0] as the network context, so a null or empty parameter
        // array blocks execution here rather than failing later with an exception.
        return super.canExecute()
                && getParams() != null
                && getParams().length > 0;
    }

    @Override
    public void onFail(OnWifiConnectCallback listener, Throwable reason) {
        LFXNetworkContext lifxCtx = getParams()[0];
        lifxCtx.removeNetworkContextListener(this);
        // Only NoRouteToHostException, the reason execute itself publishes after the timeout,
        // reaches the listener, as code 3; any other reason just detaches this listener and ends
        // the wait without notifying.
        if (reason instanceof NoRouteToHostException) {
            listener.onConnectFailed(3);
        }
        isRunning.set(false);
    }

    @Override
    public void onSuccess(OnWifiConnectCallback listener, Void result) {
        LFXNetworkContext lifxCtx = getParams()[0];
        lifxCtx.removeNetworkContextListener(this);
        listener.onDeviceConnected();
        isRunning.set(false);
    }

    @Override
    public void onCancelled(OnWifiConnectCallback listener, Void aVoid) {
        LFXNetworkContext lifxCtx = getParams()[0];
        lifxCtx.removeNetworkContextListener(this);
        // Cancellation is reported through the same failure callback, with code 0 instead of the
        // timeout's 3.
        listener.onConnectFailed(0);
        isRunning.set(false);
    }

    @Override
    public void execute(LFXNetworkContext... lifxCtxs) throws InterruptedException {
        isRunning.set(true);
        LFXNetworkContext lifxCtx = lifxCtxs[0];
        lifxCtx.connect();
        // Wait for 5 seconds, then reconnect once if no success has been published yet
        try {
            // Gives the first connect 5000 ms to find the target; exceptions, including
            // interruption, are only printed, so the search below still runs.
            Thread.sleep(5000);
            if (!isSuccessPublished()) {
                lifxCtx.disconnect();
                Thread.sleep(300);
                lifxCtx.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The second constructor argument makes the timer thread a daemon, so a pending timeout
        // cannot keep the process alive; after 30000 ms it clears isRunning and ends the wait
        // below.
        Timer searchMonitor = new Timer("SearchMonitor", true);
        searchMonitor.schedule(new TimerTask() {
            @Override
            public void run() {
                isRunning.set(false);
            }
        }, 30000);

        // Spins without sleeping until a callback or the timer clears the flag; the worst case is
        // 5000 + 300 + 30000 ms, about 35.3 seconds, plus the time spent in connect and
        // disconnect.
        while (isRunning.get()) {}
        // Cancelling stops the pending timeout when a callback ended the wait first, so it cannot
        // clear isRunning during a later run.
        searchMonitor.cancel();

        // Failure is published only when the wait ended without any success, which in practice
        // means the 30-second timer fired.
        if (!isSuccessPublished()){
            publishFailure(new NoRouteToHostException());
        }

    }

    @Override
    public void networkContextDidConnect(LFXNetworkContext networkContext) {
        Debug.e(TAG, "Connect - networkContextDidConnect.isConnected() " + networkContext.isConnected()
                + ", lights: " + networkContext.getAllLightsCollection().getLights().size());

        for (final LFXLight light: networkContext.getAllLightsCollection().getLights()) {
            if (light.getDeviceID().equals(wifiRemote.getMacAddress())) {
                ((LifxWiFiRemote) wifiRemote).setRemoteControlPoint(light);
                // Success is published as soon as the device ID matches; the listener added below
                // may set the control point and publish success a second time later.
                publishSuccess();

                light.addLightListener(new LFXLight.LFXLightListener() {

                    // Hold the most recent label, color and power state reported for the light,
                    // each paired with a flag that records whether it has been seen.
                    private LFXTypes.LFXPowerState state;
                    private boolean stateChanged;
                    private LFXHSBKColor color;
                    private boolean colorChanged;
                    private String label;
                    private boolean labelChanged;

                    @Override
                    public void lightDidChangeLabel(LFXLight light, String label) {
                        Debug.e(TAG, "lightDidChangeLabel " + label);
                        this.label = label;
                        labelChanged = true;
                        checkAndPublishProgress(light);
                    }

                    @Override
                    public void lightDidChangeColor(LFXLight light, LFXHSBKColor color) {
                        Debug.e(TAG, "lightDidChangeColor " + color);
                        this.color = color;
                        colorChanged = true;
                        checkAndPublishProgress(light);
                    }

                    @Override
                    public void lightDidChangePowerState(LFXLight light, LFXTypes.LFXPowerState powerState) {
                        Debug.e(TAG, "lightDidChangePowerState " + powerState);
                        state = powerState;
                        stateChanged = true;
                        checkAndPublishProgress(light);
                    }

                    private void checkAndPublishProgress(LFXLight light) {
                        // The flags are never reset, so completion needs one event of each kind in
                        // any order; after label and color events the flags are true, true, false
                        // and only a power-state event finishes.
                        if (labelChanged && colorChanged && stateChanged) {

                            // Detached before the writes below, so any change events those writes
                            // cause are not handled by this listener.
                            light.removeLightListener(this);
                            // Update the light
                            light.setLabel(label);
                            light.setColor(color);
                            light.setPowerState(state);

                            ((LifxWiFiRemote) wifiRemote).setRemoteControlPoint(light);
                            publishSuccess();
                        }
                    }
                });
            }
        }

        // Also search in case we connected to a collection:
        for (final LFXTaggedLightCollection collection: networkContext.getTaggedLightCollections()) {
            // Collections are matched by label against the remote's name, unlike single lights,
            // which are matched by device ID.
            if (collection.getLabel().equals(wifiRemote.getName())){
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
                            collection.removeLightCollectionListener(this);
                            ((LifxWiFiRemote) wifiRemote).setRemoteControlPoint(light);
                            // Only the collection path registers the remote itself as a listener
                            // on the network context, and it does so before success is published.
                            getParams()[0].addNetworkContextListener((LifxWiFiRemote) wifiRemote);
                            publishSuccess();
                        }
                    }
                });
            }
        }
    }

    /**
     * These callbacks only log; disconnects and collection changes do not affect the connect
     * result or end the wait.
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
