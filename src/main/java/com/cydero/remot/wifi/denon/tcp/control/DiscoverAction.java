/*
 * Finds Denon receivers on the local network. HostScanner reports each live host to onHostFound,
 * which tries a TCP connect on port 23 and either publishes a DenonDevice or stores the host in
 * foundHosts when the connect fails. After scan returns, execute revisits every stored host,
 * checks port 23 with PortScanner and retries the connect. onProgress turns each published device
 * into two discovered remotes, one per zone, and the other callbacks report start, stop and
 * interruption, stopping both scanners on interruption or cancel.
 */
package com.cydero.remot.wifi.denon.tcp.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.tcp.DenonDevice;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 搜索远程
 */
public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, DenonDevice, Void> implements HostScanner.HostScannerCallback {

    /**
     * Default Denon TCP port.
     */
    public static final int DEFAULT_DENON_PORT = 23;
    /**
     * Start and end are equal, so the range is the single port 23; only the start is passed to the
     * host scanner.
     */
    public static final int DENON_SCAN_PORT_START = 23;
    public static final int DENON_SCAN_PORT_END = 23;

    /**
     * Hosts whose direct connect in onHostFound failed, keyed by IP address so a host reported
     * again is stored once; as a ConcurrentHashMap it rejects a null IP or host.
     */
    private Map<String,HostBean> foundHosts = new ConcurrentHashMap<String,HostBean>();

    private HostScanner hostScanner;
    /**
     * Created only inside the retry loop in execute, so it stays null when no host needs a retry;
     * the stop paths check for that.
     */
    private PortScanner portScanner;

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo net, boolean advancedScan, int prefferedScan) {
        super(callback, null);
        hostScanner = new HostScanner(net, advancedScan, prefferedScan);
        hostScanner.setCallback(this);
    }

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo net) {
        this(callback, net, true, 24);
    }

    @Override
    public void onFail(OnWifiDiscoveryListener callback, Throwable error) {
        // Only an interruption stops the scanners and reports 3; any other error reports 2 and
        // leaves the scanners as they are.
        if (error instanceof InterruptedException) {
            if (hostScanner!=null){hostScanner.stop();}
            if (portScanner!=null){portScanner.stopScan();}
            callback.onWifiScanInterrupted(3);
        } else {
            callback.onWifiScanInterrupted(2);
        }
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener callback, Void result) {
        if (hostScanner!=null){hostScanner.stop();}
        if (portScanner!=null){portScanner.stopScan();}
        callback.onWifiScanInterrupted(3);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener callback) {
        callback.onWifiScanStarted();
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener callback, Void aVoid) {
        callback.onWifiScanStopped();
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener callback, DenonDevice... progress) {
        DenonDevice device = progress[0];
        Log.d("DENON DISCOVERY", "got device: " + device);

        // Each device is reported twice with the same IP and port and its MAC and model suffixed
        // per zone, e.g. MAC 00:05 gives ids 00:05-MAIN and 00:05-ZONE2; only progress[0] is used.
        callback.onWifiRemoteDiscovered(
            device.getIp(),
            Integer.toString(device.getPort()),
            device.getMacAddress() + "-MAIN",
            device.getModel() + " (main zone)",
            RemoteType.DENON,
            null
        );
        callback.onWifiRemoteDiscovered(
            device.getIp(),
            Integer.toString(device.getPort()),
            device.getMacAddress() + "-ZONE2",
            device.getModel() + " (Zone 2)",
            RemoteType.DENON,
            null
        );
    }

    @Override
    public void execute(Void... noParams) throws InterruptedException {

        hostScanner.setPrefferedPort(DENON_SCAN_PORT_START);
        hostScanner.scan();

        Debug.e("DiscoverAction", hostScanner.getNet().ip + " found hosts:" + foundHosts);


        // At this point foundHosts holds only hosts whose first connect in onHostFound failed;
        // devices that connected there were already published.
        if (foundHosts.size() > 0) {

            for (HostBean host : foundHosts.values()) {
                // Cancellation is checked before each host, so a cancel stops the retries between
                // hosts but not during a connect.
                if (cancelled.get()) {
                    return;
                }

                // Assigned to the field so onFail and onCancelled have a scanner to stop; the open
                // check itself is the static portIsOpen.
                portScanner = new PortScanner();
                boolean isOpen = PortScanner.portIsOpen(host.ipAddress, DEFAULT_DENON_PORT);

                if (isOpen) {

                    DenonDevice device = new DenonDevice(host.ipAddress, DEFAULT_DENON_PORT);
                    device.setMacAddress(host.hardwareAddress);
                    device.setModel("DENON @ " + host.hostname);

                    // A failed connect is logged and the host skipped; an InterruptedException
                    // propagates out of execute after the finally block disconnects.
                    try {
                        device.connect();
                        publishProgress(device);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            device.disconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onHostFound(HostBean host) {
        DenonDevice device = new DenonDevice(host.ipAddress, DEFAULT_DENON_PORT);
        device.setMacAddress(host.hardwareAddress);
        device.setModel("DENON @ " + host.hostname);

        try {
            device.connect();
            publishProgress(device);
        } catch (IOException e) {
            e.printStackTrace();
            // Failed hosts are remembered so execute can retry them after the scan.
            foundHosts.put(host.ipAddress, host);
        } catch (InterruptedException e) {
            e.printStackTrace();
            foundHosts.put(host.ipAddress, host);
            // Restores the interrupt flag cleared by catching the exception, so code further up
            // the scanning thread still sees the interruption.
            Thread.currentThread().interrupt();
        } finally {
            try {
                device.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
