/*
 * Finds Yamaha receivers on the local network in two stages and reports each one through an
 * OnWifiDiscoveryListener. First the remote's own discovery runs for three seconds, with results
 * arriving through onDeviceDiscovered, then publishProgress, then onProgress. If that yields no
 * devices, a host scan calls onHostFound for each live host, which records it in foundHosts and
 * requests "/" on port 80. onReachable then parses the description of each host that answers and
 * publishes it as a device. Either way the run ends with publishSuccess, and onSuccess unregisters
 * the listener.
 */
package com.cydero.remot.wifi.yamaha.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.yamaha.YamahaDevice;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class DiscoverAction extends
        RemoteAction<Void, OnWifiDiscoveryListener, YamahaDevice, Void>
        implements YamahaWifiRemote.DiscoveryListener,
        HostScanner.HostScannerCallback, HostScanner.HostRequestCallback {

    public static final int YAMAHA_SCAN_PORT_START = 80;
    public static final int YAMAHA_SCAN_PORT_END = 80;
    public static final int DEFAULT_YAMAHA_PORT = 80;
    public static final String YAMAHA_SVC_CHECK_PATH = "/";
    /**
     * Holds the hosts found by the fallback scan, keyed by IP address. onReachable removes a host
     * once it answers, so the map ends up holding only hosts that have not answered yet.
     */
    private Map<String, HostBean> foundHosts = new ConcurrentHashMap<String, HostBean>();
    private PortScanner portScanner;
    private HostScanner hostScanner;

    public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo withNet, boolean smartScanMode, int maskSize) {
        super(listener, null);
        this.hostScanner = new HostScanner(withNet, smartScanMode, maskSize);
        this.hostScanner.setCallback(this);

    }

    /**
     * Uses smart scan mode and a mask size of 24.
     */
    public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo withNet) {
        this(listener, withNet, true, 24);
    }

    /**
     * Only an interruption stops the host and port scanners; any other error just reports
     * ERR_EXCEPTION.
     */
    @Override
    public void onFail(OnWifiDiscoveryListener callback, Throwable tr) {
        if (tr instanceof InterruptedException) {
            if (hostScanner != null)
                hostScanner.stop();
            if (portScanner != null)
                portScanner.stopScan();
            callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
        } else
            callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener callback, Void void_) {
        if (hostScanner != null)
            hostScanner.stop();
        if (portScanner != null)
            portScanner.stopScan();
        callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
    }

    @Override
    public void onDeviceDiscovered(YamahaDevice device) {
        publishProgress(device);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener callback) {
        callback.onWifiScanStarted();
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener callback, Void void_) {
        callback.onWifiScanStopped();
        ((YamahaWifiRemote) wifiRemote).unregisterDiscoveryListener();
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener callback,
                              YamahaDevice... progress) {
        YamahaDevice dev = progress[0];
        Log.d("YAMAHA DISCOVERY", "got device: " + dev);
        callback.onWifiRemoteDiscovered(HTTP.getHost(dev.getDevice()
                        .getLocation()),
                Integer.toString(HTTP.getPort(dev.getDevice().getLocation())),
                dev.getDevice().getUDN(), dev.getName(), RemoteType.YAMAHA,
                dev.getDevice().getLocation());
    }

    @Override
    public void execute(Void... route) throws InterruptedException {
        ((YamahaWifiRemote) wifiRemote).registerDiscoveryListener(this);
        // A remote that is already running is stopped and started again, so discovery begins fresh
        // with this listener registered.
        if (!((YamahaWifiRemote) wifiRemote).isStarted())
            ((YamahaWifiRemote) wifiRemote).start();
        else {
            ((YamahaWifiRemote) wifiRemote).stop();
            ((YamahaWifiRemote) wifiRemote).start();
        }

        try {
            // Fast discovery gets three seconds to collect replies before the remote is stopped
            // and its device list is checked.
            Thread.sleep(3 * 1000);
        } catch (InterruptedException e) {
            ((YamahaWifiRemote) wifiRemote).stop();
            ((YamahaWifiRemote) wifiRemote).unregisterDiscoveryListener();
            // The remote is stopped and the listener unregistered before the interruption is
            // rethrown, because the success path that normally unregisters is skipped.
            throw e;
        }
        ((YamahaWifiRemote) wifiRemote).stop();

        if (((YamahaWifiRemote) wifiRemote).getDevices().length == 0) {
            // try the slow method as a last resort
            this.hostScanner.setPrefferedPort(DEFAULT_YAMAHA_PORT);
            // scan() reports each live host through onHostFound, which records it and immediately
            // requests "/" on port 80.
            this.hostScanner.scan();
            Debug.e("DiscoverAction", this.hostScanner.getNet().ip + " found hosts:" + foundHosts);
            // This second pass visits hosts still in the map, that is those that have not answered
            // yet. Each one is probed for an open port 80 before another request is sent.
            if (foundHosts.size() > 0) {
                for (HostBean host : foundHosts.values()) {
                    // if we were cancelled, we bail
                    if (cancelled.get())
                        break;
                    // by using a custom scanner, we reuse this action cancel
                    // routine
                    portScanner = new PortScanner();
                    if (PortScanner.portIsOpen(host.ipAddress,
                            YAMAHA_SCAN_PORT_START))
                        this.hostScanner.pingTargetHost(host.ipAddress,
                                YAMAHA_SCAN_PORT_START, YAMAHA_SVC_CHECK_PATH,
                                this, null);
                }
            }
            // Success is published whether or not any device was found, which ends the scan
            // through onSuccess.
            publishSuccess();
        } else {
            publishSuccess();
        }
    }

    @Override
    public void onReachable(HttpResponse response) {
        // The Host header holds "address:port", for example "<ip>:80". The address part is the key
        // into foundHosts, and the port part becomes the host's only open port.
        Header hHost = response.getFirstHeader("Host");
        String host = hHost.getValue();
        // Removing the entry means a later reply from the same host finds null and is ignored.
        HostBean aHost = foundHosts.remove(host.split(":")[0]);
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 200 and 401 count as a live receiver; with any other status the host has already
        // been dropped from the map and no device is made.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                if (aHost != null) {
                    aHost.portsOpen = new ArrayList<Integer>();
                    aHost.portsOpen.add(Integer.parseInt(host.split(":")[1]));
                    // try to get device info
                    String location = "http://" + host + "/";
                    // This is the same description fetch as ConnectAction but without validation.
                    // Parse errors are only logged, so a host that answers without a parsable
                    // description yields nothing.
                    try {
                        URL locationUrl = new URL(location);
                        Parser parser = UPnP.getXMLParser();
                        Node rootNode = parser.parse(locationUrl);
                        Node devNode = rootNode.getNode("device");
                        YamahaDevice yamahaDevice = new YamahaDevice(new Device(rootNode, devNode));
                        yamahaDevice.getDevice().setLocation(location);
                        publishProgress(yamahaDevice);
                    } catch (MalformedURLException e) {
                        Debug.e("YamahaWiFiRemote.DiscoverAction", e.getMessage());
                    } catch (ParserException e) {
                        Debug.e("YamahaWiFiRemote.DiscoverAction", e.getMessage());
                    }
                }
                break;
        }
    }

    @Override
    public void onUnreachable(String host, IOException ioEx) {
        Debug.e("DiscoverAction", this.hostScanner.getNet().ip + " unreachable host:" + foundHosts.get(host) + " | " + ioEx.getMessage());
    }

    @Override
    public void onHostFound(HostBean host) {
        foundHosts.put(host.ipAddress, host);
        this.hostScanner.pingTargetHost(host.ipAddress, DEFAULT_YAMAHA_PORT,
                YAMAHA_SVC_CHECK_PATH, this, null);
    }
}
