/*
 * Finds Roku devices by two routes. The first is the RokuWifiRemote's own discovery, which reports
 * devices through onDeviceDiscovered. The second handles HostScanner callbacks: each found host is
 * probed on port 8060, and the UPnP description of any host that answers is parsed. Both routes
 * publish a RokuDevice as progress, and onProgress forwards its host, port, UDN and name to the
 * discovery listener. execute registers this action as listener, restarts the remote's discovery,
 * waits six seconds, stops discovery and publishes success, after which onSuccess unregisters the
 * listener.
 */
package com.cydero.remot.wifi.roku.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, RokuDevice, Void> implements RokuWifiRemote.RokuDiscoveryListener, HostScanner.HostScannerCallback, HostScanner.HostRequestCallback {
    /**
     * Start and end are both 8060, a range of a single port.
     */
    public static final int ROKU_SCAN_PORT_START = 8060;
    public static final int ROKU_SCAN_PORT_END = 8060;
    public static final int DEFAULT_ROKU_PORT = 8060;
    public static final String ROKU_SVC_CHECK_PATH = "/";

    /**
     * Holds each host from onHostFound until onReachable removes it by IP. Being a
     * ConcurrentHashMap, it can be used from several callbacks without outside locking.
     */
    private Map<String,HostBean> foundHosts = new ConcurrentHashMap<String,HostBean>();
    private PortScanner portScanner;
    private HostScanner hostScanner;

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo netInfo, boolean continuous, int subnet) {
        super(callback, null);
        // The scanner is built from the network info, the continuous flag and the subnet value,
        // and it reports found hosts back to this action.
        hostScanner = new HostScanner(netInfo, continuous, subnet);
        hostScanner.setCallback(this);
    }

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo netInfo) {
        // Defaults to continuous scanning with a subnet value of 24.
        this(callback, netInfo, true, 24);
    }

    @Override
    public void onFail(OnWifiDiscoveryListener callback, Throwable reason) {
        // Only an InterruptedException stops the scanners and counts as a user interrupt. Any
        // other failure is reported as ERR_EXCEPTION and leaves the scanners running.
        if(reason instanceof InterruptedException) {
            if(hostScanner != null) hostScanner.stop();
            if(portScanner != null) portScanner.stopScan();
            callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
        } else {
            callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
        }
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener callback, Void result) {
        ((RokuWifiRemote) this.wifiRemote).stop();
        ((RokuWifiRemote) this.wifiRemote).unregisterDiscoveryListener();
        // Cancelling stops the remote's discovery, detaches this listener and stops whichever
        // scanners exist before telling the listener.
        if(hostScanner != null) hostScanner.stop();
        if(portScanner != null) portScanner.stopScan();
        callback.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
    }

    @Override
    public void onDeviceDiscovered(RokuDevice device) {
        // Devices from the remote's own discovery take the same progress path as devices found by
        // probing hosts.
        this.publishProgress(device);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener callback) {
        callback.onWifiScanStarted();
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener callback, Void result) {
        callback.onWifiScanStopped();
        ((RokuWifiRemote)this.wifiRemote).unregisterDiscoveryListener();
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener callback, RokuDevice... dev) {

        // Only the first device is handled; every publishProgress call in this class passes
        // exactly one.
        RokuDevice device = dev[0];

        Log.d("ROKU DISCOVERY", "got device: " + device);
        callback.onWifiRemoteDiscovered(HTTP.getHost(device.getDevice().getLocation()), Integer.toString(HTTP.getPort(device.getDevice().getLocation())),
                device.getDevice().getUDN(), device.getName(), RemoteType.ROKU, null);

    }

    @Override
    public void execute(Void... params) throws InterruptedException {

        ((RokuWifiRemote)wifiRemote).registerDiscoveryListener(this);
        

        // Stopping and then starting again means a discovery that is already running restarts with
        // this listener attached.
        if (!((RokuWifiRemote) wifiRemote).isStarted()) ((RokuWifiRemote) wifiRemote).start();
        else {
            ((RokuWifiRemote)wifiRemote).stop();
            ((RokuWifiRemote) wifiRemote).start();
        }

        // give the discovery time to find devices before stopping it
        try {
            // If the wait is interrupted, discovery is stopped and the listener removed before the
            // exception is rethrown.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            ((RokuWifiRemote) wifiRemote).stop();
            ((RokuWifiRemote) wifiRemote).unregisterDiscoveryListener();
            throw e;
        }
        ((RokuWifiRemote) wifiRemote).stop();

        RokuDevice[] dv = ((RokuWifiRemote)wifiRemote).getDevices();
        if (dv.length == 0) {

        }
        // Success is published whether or not any devices were found.
        publishSuccess();
    }



    @Override
    public void onReachable(HttpResponse response) {

        Header hostHeader = response.getFirstHeader("Host");
        String hostHeaderValue = hostHeader.getValue();
        String ip = hostHeaderValue.split(":")[0];
        // Removing the entry means each host is handled once. A response for an IP that is no
        // longer in the map yields null and is skipped below.
        HostBean host = foundHosts.remove(ip);

        // Both 200 and 401 count as a live service on that port; other status codes are ignored.
        switch(response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_UNAUTHORIZED:
                if(host != null) {
                    host.portsOpen = new ArrayList<Integer>();
                    // The open port recorded is the one taken from the Host header.
                    host.portsOpen.add(Integer.parseInt(hostHeaderValue.split(":")[1]));
                    String loc = "http://" + hostHeaderValue + "/";
                    try {

                        URL locUrl = new URL(loc);
                        Parser parser = UPnP.getXMLParser();
                        Node devNode;

                        devNode = parser.parse(locUrl);
                        Node dev = devNode.getNode("device");
                        RokuDevice dv = new RokuDevice(new Device(devNode, dev));
                        dv.getDevice().setLocation(loc);
                        this.publishProgress(dv);

                    } catch (MalformedURLException e) {
                        // A bad URL or parse error is only logged, so that host is left out of the
                        // results.
                        Debug.e("Roku.DiscoverAction", e.getMessage());

                    } catch (ParserException e) {
                        Debug.e("Roku.DiscoverAction", e.getMessage());

                    }
                }
                break;
        }
    }

    @Override
    public void onUnreachable(String host, IOException ex) {
        Debug.e("DiscoverAction", this.hostScanner.getNet().ip + " unreachable host:" + foundHosts.get(host) + " | " + ex.getMessage());
    }

    @Override
    public void onHostFound(HostBean host) {
        // The host is stored before probing so that onReachable can find it by IP. The probe
        // requests path / on port 8060, with this action receiving the response.
        foundHosts.put(host.ipAddress,host);
        hostScanner.pingTargetHost(host.ipAddress, DEFAULT_ROKU_PORT, ROKU_SVC_CHECK_PATH, this, null);
    }
}
