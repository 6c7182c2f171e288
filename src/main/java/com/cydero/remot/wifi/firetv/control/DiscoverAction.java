/*
 * Scans the local network for Fire TVs and reports each one that accepts a connection. execute
 * registers this action as the remote's discovery listener, then runs the host scan, which calls
 * onHostFound for each host; a host that connects at once is published, otherwise it is kept in
 * foundHosts. After the scan those kept hosts get a second chance: if port 5555 is open, a new
 * connect is tried. Published devices arrive in onProgress and go to the listener, and onSuccess
 * unregisters this action.
 */
package com.cydero.remot.wifi.firetv.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.firetv.FireTvDevice;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, FireTvDevice, Void> implements HostScanner.HostScannerCallback, FireTvWifiRemote.FireTvDiscoveryListener {
    /**
     * Start and end are equal, a one-port range.
     */
    public static final int FIRE_TV_SCAN_PORT_START = 5555;
    public static final int FIRE_TV_SCAN_PORT_END = 5555;
    public static final int DEFAULT_FIRE_TV_PORT = 5555;

    private OnWifiDiscoveryListener discoveryListener = null;
    /**
     * Keyed by IP address, so a host reported more than once is retried only once.
     */
    private Map<String, HostBean> foundHosts = new ConcurrentHashMap<String, HostBean>();

    private HostScanner hostScanner;
    private PortScanner portScanner;

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo net, boolean sendRate, int cSleeping) {
        super(callback, null);

        discoveryListener = callback;
        hostScanner = new HostScanner(net, sendRate, cSleeping);
        hostScanner.setCallback(this);
    }

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo net) {
        this(callback, net, true, 24);
        discoveryListener = callback;
    }


    /**
     * Only an interrupt stops the scanners and reports code 3; any other failure reports code 2
     * and leaves the scanners as they are.
     */
    @Override
    public void onFail(OnWifiDiscoveryListener listener, Throwable reason) {
        if (reason instanceof InterruptedException) {
            if (hostScanner != null) hostScanner.stop();
            if (portScanner != null) portScanner.stopScan();

            listener.onWifiScanInterrupted(3);
        } else {
            listener.onWifiScanInterrupted(2);
        }
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener listener, Void element) {
        if (hostScanner != null) hostScanner.stop();
        if (portScanner != null) portScanner.stopScan();

        listener.onWifiScanInterrupted(3);
    }

    /**
     * Only the first device of a progress batch is reported, with its port as text and a null last
     * argument.
     */
    @Override
    public void onProgress(OnWifiDiscoveryListener listener, FireTvDevice... progress) {
        final FireTvDevice dev = progress[0];
        Log.d("FIRE_TV DISCOVERY", "got device: " + dev);
        listener.onWifiRemoteDiscovered(dev.getAddress(), Integer.toString(dev.getPort()), dev.getMac(), dev.getName(), RemoteType.FIRE_TV, null);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener listener) {
        listener.onWifiScanStarted();
    }

    /**
     * Scan completion also clears the remote's discovery listener that execute set.
     */
    @Override
    public void onSuccess(OnWifiDiscoveryListener listener, Void element) {
        listener.onWifiScanStopped();
        ((FireTvWifiRemote) wifiRemote).unregisterDiscoveryListener();
    }

    @Override
    public void execute(Void... noParams) throws InterruptedException {
        ((FireTvWifiRemote) wifiRemote).registerDiscoveryListener(this);
        hostScanner.setPrefferedPort(DEFAULT_FIRE_TV_PORT);

        hostScanner.scan();

        Debug.e("DiscoverAction", hostScanner.getNet().ip + " found hosts:" + foundHosts);
        if (foundHosts.size() > 0) {
            for (HostBean host : foundHosts.values()) {
                // Cancellation is checked before each retried host, so a cancel ends the second
                // pass between hosts.
                if (cancelled.get()) {
                    return;
                }
                portScanner = new PortScanner();
                if (PortScanner.portIsOpen(host.ipAddress, DEFAULT_FIRE_TV_PORT)) {
                    FireTvDevice dev = FireTvDevice.forAddress(host.ipAddress, DEFAULT_FIRE_TV_PORT, wifiRemote.getCtx());
                    if (dev.connect()) {
                        publishProgress(dev);
                    }
                }
            }
        }
    }

    @Override
    public void onHostFound(HostBean host) {
        FireTvDevice dev = FireTvDevice.forAddress(host.ipAddress, DEFAULT_FIRE_TV_PORT, wifiRemote.getCtx());
        if (dev.connect()) {
            publishProgress(dev);
        } else {
            foundHosts.put(host.ipAddress, host);
        }
    }

    @Override
    public void onDeviceDiscovered(FireTvDevice device) {
        publishProgress(device);
    }

}
