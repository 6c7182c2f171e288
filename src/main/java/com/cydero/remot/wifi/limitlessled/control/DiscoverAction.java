/*
 * Runs LimitlessLED discovery as a RemoteAction. execute blocks in Discoverer.startDiscovery,
 * which calls addAnnouncedServer once for each newly found device. That method wraps the address
 * in a ControlCommands and publishes it as progress, and onProgress reports it to the listener.
 * The lifecycle callbacks turn start, success, failure and cancellation into scan started, stopped
 * and interrupted events, and each ending clears isRunning.
 */
package com.cydero.remot.wifi.limitlessled.control;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.limitlessled.network.Discoverer;
import com.cydero.remot.wifi.util.Debug;

import java.net.NoRouteToHostException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LimitlessLED discovery operation class
 * <p/>
 * Used to publish device discovery results to UI
 */
public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, ControlCommands, Void>
        implements Discoverer.DiscoveryReceiver {

    private static final String TAG = DiscoverAction.class.getSimpleName();
    /**
     * True if we started the search for devices in the network and not yet
     * stopped
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Device search helper class
     */
    private Discoverer ds;


    public DiscoverAction(Context ctx, OnWifiDiscoveryListener onWifiDiscoveryListener) {
        super(onWifiDiscoveryListener, null, new Void[0]);
        // The action is its own DiscoveryReceiver, which routes each find from Discoverer back
        // into publishProgress; the WifiManager supplies the DHCP data used to compute the
        // broadcast address.
        ds = new Discoverer((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE),this );
    }

    @Override
    protected boolean canExecute() {
        Debug.e(TAG, "canExecute " + (super.canExecute() && ds != null));
        // Adds the presence of the Discoverer to whatever the base class already checks.
        return super.canExecute() && ds != null;
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener onWifiDiscoveryListener) {
        onWifiDiscoveryListener.onWifiScanStarted();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener listener, Throwable e) {
        // Only a missing route reaches the listener, as interrupt code 0; any other failure just
        // resets the running flag without telling the listener.
        if (e instanceof NoRouteToHostException) {
            listener.onWifiScanInterrupted(0);
        }
        isRunning.set(false);
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener onWifiDiscoveryListener, Void dv) {
        onWifiDiscoveryListener.onWifiScanStopped();
        isRunning.set(false);
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener onWifiDiscoveryListener, Void o) {
        // Cancellation reports interrupt code 3, apart from the 0 used for a missing route.
        onWifiDiscoveryListener.onWifiScanInterrupted(3);
        isRunning.set(false);
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener onWifiDiscoveryListener, ControlCommands... uVals) {
        // Only the first value is read; addAnnouncedServer publishes exactly one per call.
        ControlCommands dv = uVals[0];
        Debug.e(TAG, "onProgress " + dv.getIp() + " (" + dv.getPort() + ")");
        onWifiDiscoveryListener.onWifiRemoteDiscovered(dv.getIp(), dv.getPort() + "", dv.getMac(), RemoteType.LIMITLESS_LED.toNiceFormat() + " (" + dv.getIp() + ")", RemoteType.LIMITLESS_LED, null);
    }

    @Override
    public void execute(Void... uVals) throws InterruptedException {
        Debug.e(TAG, "execute ");
        // Returns only after the receive timeout ends the search; Discoverer logs its own
        // IOExceptions, so they never reach onFail.
        ds.startDiscovery();
    }

    //===============================================================================================
    //                                  DiscoveryReceiver
    //===============================================================================================

    @Override
    public void addAnnouncedServer(final String ip, final int port, final String mac) {
        // An anonymous subclass with an initializer block sets the MAC, since the constructor
        // takes only IP and port; this runs on the thread doing the discovery.
        publishProgress(new ControlCommands(ip, port) {{
            setMac(mac);
        }});
    }
}
