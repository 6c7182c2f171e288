/*
 * Finds VNC servers on the local network. A HostScanner sweeps the subnet and calls onHostFound
 * for each live host. That method records the host, probes it as a VNC server on port 5900 with an
 * empty password and publishes it if the probe raises no IOException. After scan returns, execute
 * walks the recorded hosts that were not yet published, checks that port 5900 is open, probes
 * again and publishes those that pass. onProgress turns each published HostBean into a discovery
 * callback, and cancellation or interruption stops both scanners.
 */
package com.cydero.remot.wifi.vnc.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.vnc.connection.ConnectionBean;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.drawing.color.COLORMODEL;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, HostBean, Void>
        implements HostScanner.HostScannerCallback {


    /**
     * Built in the constructor with this action as its callback, so it drives onHostFound.
     */
    private HostScanner hostScanner;
    /**
     * Replaced for each host re-checked in execute; held so onFail and onCancelled can stop the
     * current one.
     */
    private PortScanner portScanner;
    /**
     * Given to the scanner as its preferred port and checked with portIsOpen in execute.
     */
    private static final int VNC_SCAN_PORT_START = 5900;
    private static final int DEFAULT_VNC_PORT = 5900;
    /**
     * Every host the scanner reports, keyed by IP address; a repeat report for the same IP
     * replaces the earlier entry.
     */
    private Map<String, HostBean> foundHosts = new ConcurrentHashMap<String, HostBean>();
    /**
     * Hosts already published from onHostFound, keyed by IP address.
     */
    private Map<String, HostBean> publishedHosts = new ConcurrentHashMap<String, HostBean>();

    public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo net, boolean autoRateControl, int cidr) {
        super(listener, null, (Void) null);
        hostScanner = new HostScanner(net, autoRateControl, cidr);
        hostScanner.setCallback(this);
    }

    public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo net) {
        // Defaults: automatic rate control on and a /24 prefix.
        this(listener, net, true, 24);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener listener) {
        listener.onWifiScanStarted();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener listener, Throwable throwable) {
        // Only an interruption stops the scanners and is reported as a user interrupt; any other
        // failure is reported as ERR_EXCEPTION and leaves them alone.
        if (throwable instanceof InterruptedException) {
            if (hostScanner != null)
                hostScanner.stop();
            if (portScanner != null)
                portScanner.stopScan();
            listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
        } else {
            listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
        }
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener listener, Void result) {
        listener.onWifiScanStopped();

    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener listener, Void result) {
        // Each scanner is null-checked because portScanner exists only once execute has started
        // re-checking hosts.
        if (hostScanner != null)
            hostScanner.stop();
        if (portScanner != null)
            portScanner.stopScan();
        listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
    }

    @Override
    public void execute(Void... args) throws Exception {
        Log.d("VNC DiscoverAction", "STARTED!");
        hostScanner.setPrefferedPort(VNC_SCAN_PORT_START);

        // foundHosts is read as soon as this returns, so only hosts reported by then get the
        // second pass.
        hostScanner.scan(true);

        Log.d("VNC DiscoverAction", hostScanner.getNet().ip + " found hosts:" + foundHosts);

        // Hosts are probed again here after the scan, except those already published from
        // onHostFound.
        if (foundHosts.size() > 0) {
            for (HostBean host : foundHosts.values()) {

                // Checked before each host, so a cancel stops the loop before the next probe
                // starts.
                if (cancelled.get()) return;
                // Skips hosts onHostFound already published, so each IP reaches the listener once
                // from this loop.
                if (publishedHosts.containsKey(host.ipAddress)) continue;

                portScanner = new PortScanner();

                Log.d("VNC", "checking port: " + host.ipAddress);
                // The cheap port check comes first; a closed port skips the full probe.
                if (PortScanner.portIsOpen(host.ipAddress, VNC_SCAN_PORT_START)) {
                    Log.d("VNC", "pingTargetHost: " + host);
                    VNCConnection conn = new VNCConnection();
                    try {
                        ConnectionBean bean = new ConnectionBean();
                        bean.setAddress(host.ipAddress);
                        bean.setPort(5900);
                        bean.setPassword("");
                        bean.setKeepPassword(true);
                        bean.setUseLocalCursor(true);
                        bean.setColorModel(COLORMODEL.C24bit.nameString());
                        // If the probe throws IOException the host is not published and the error
                        // is only printed.
                        conn.probeVncServer(bean);
                        publishProgress(host);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener listener, HostBean... remotes) {
        for (HostBean host : remotes) {
            Log.d("VNC DiscoverAction", hostScanner.getNet().ip + " found host:" + host.ipAddress + " ports: " + host.portsOpen);
            // Only hostnames containing a dot get the prefix, e.g. "pc.lan" becomes "VNC at
            // pc.lan", while "pc" or a null name is passed unchanged.
            if (host.hostname != null && host.hostname.contains("."))
                host.hostname = "VNC at " + host.hostname;
            // The port is always reported as "5900", whatever host.portsOpen holds.
            listener.onWifiRemoteDiscovered(host.ipAddress, "5900", host.hardwareAddress, host.hostname, RemoteType.VNC_CLIENT, null);
        }
    }

    @Override
    public void onHostFound(HostBean host) {
        // Recorded before probing, so a host whose probe fails here is still tried again in
        // execute.
        foundHosts.put(host.ipAddress, host);

        Log.d("VNC", "pinging: " + host);
        VNCConnection conn = new VNCConnection();
        try {
            ConnectionBean bean = new ConnectionBean();
            bean.setAddress(host.ipAddress);
            bean.setPort(5900);
            bean.setPassword("");
            bean.setKeepPassword(true);
            bean.setUseLocalCursor(true);
            bean.setColorModel(COLORMODEL.C24bit.nameString());
            conn.probeVncServer(bean);
            // Marked published before publishProgress, so the pass in execute skips this IP.
            publishedHosts.put(host.ipAddress, host);
            publishProgress(host);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
