/*
 * Finds Denon devices on the local network by two routes and reports each one to an
 * OnWifiDiscoveryListener. execute registers this action as the remote's discovery listener and
 * starts the remote; devices the remote reports arrive in onDeviceDiscovered. The HostScanner
 * callbacks ping each found host on port 8080, fetch its UPnP description from / and build a
 * DenonDevice from it. Both routes go through publishProgress to onProgress, and success, failure
 * and cancellation each unregister the listener.
 */
package com.cydero.remot.wifi.denon.upnp.control;

import android.util.Log;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.cybergarage.http.HTTP;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, DenonDevice, Void> implements DenonUpnpWifiRemote.DenonDiscoveryListener, HostScanner.HostScannerCallback, HostScanner.HostRequestCallback {
    public static final String DENON_SVC_CHECK_PATH = "/";
    /**
     * Start and end are equal, so the range covers only port 8080.
     */
    public static final int DENON_SCAN_PORT_START = 8080;
    public static final int DENON_SCAN_PORT_END = 8080;
    public static final int DEFAULT_DENON_PORT = 8080;

    private HostScanner hostScanner;
    private PortScanner portScanner;
    /**
     * Holds hosts that are waiting for their ping reply, keyed by IP address. Entries are added in
     * onHostFound and removed when the reply for that IP arrives.
     */
    private Map<String, HostBean> foundHosts = new ConcurrentHashMap<String, HostBean>();

    public DiscoverAction(OnWifiDiscoveryListener discoveryListener, NetInfo netInfo){
        // Defaults to streaming mode and a /24 prefix for the host scan.
        this(discoveryListener, netInfo, true, 24);
    }

    public DiscoverAction(OnWifiDiscoveryListener discoveryListener, NetInfo netInfo, boolean streaming, int prefix){
        super(discoveryListener, null);
        hostScanner = new HostScanner(netInfo, streaming, prefix);
        hostScanner.setCallback(this);
    }

    @Override
    public void onFail(OnWifiDiscoveryListener discoveryListener, Throwable reason) {
        if(reason instanceof InterruptedException){
            // Only an interrupt stops the scanners and reports code 3, the same code as
            // cancellation; any other failure reports 2.
            if(hostScanner != null) hostScanner.stop();
            if(portScanner != null) portScanner.stopScan();
            discoveryListener.onWifiScanInterrupted(3);
        } else {
            discoveryListener.onWifiScanInterrupted(2);
        }
        ((DenonUpnpWifiRemote)wifiRemote).unregisterDiscoveryListener();
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener discoveryListener, Void result) {
        if(hostScanner != null) hostScanner.stop();
        if(portScanner != null) portScanner.stopScan();
        discoveryListener.onWifiScanInterrupted(3);
        ((DenonUpnpWifiRemote)wifiRemote).unregisterDiscoveryListener();
    }

    @Override
    public void onDeviceDiscovered(DenonDevice device) {
        publishProgress(device);
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener discoveryListener) {
        discoveryListener.onWifiScanStarted();
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener discoveryListener, Void result) {
        discoveryListener.onWifiScanStopped();
        ((DenonUpnpWifiRemote)wifiRemote).unregisterDiscoveryListener();
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener discoveryListener, DenonDevice... device) {
        // Every publishProgress call in this class passes one device, so only the first element is
        // read.
        DenonDevice foundDevice = device[0];
        Log.e("DENON DISCOVERY", "got device : "+foundDevice);
        // Host and port are parsed from the device location. For scanned hosts that location is
        // the fetched URL, so the reported port is the scanned one.
        discoveryListener.onWifiRemoteDiscovered(HTTP.getHost(foundDevice.getLocation()), Integer.toString(HTTP.getPort(foundDevice.getLocation())) ,foundDevice.getUDN(), foundDevice.getName(), RemoteType.DENON2014, foundDevice.toString());
    }

    @Override
    public void execute(Void... connectPacket) throws InterruptedException {
        ((DenonUpnpWifiRemote)wifiRemote).registerDiscoveryListener(this);
        // A running remote is stopped and started again, so each call begins with a new start.
        if(!((DenonUpnpWifiRemote)wifiRemote).isStarted())
            ((DenonUpnpWifiRemote)wifiRemote).start();
        else {
            ((DenonUpnpWifiRemote)wifiRemote).stop();
            ((DenonUpnpWifiRemote)wifiRemote).start();
        }
    }

    @Override
    public void onReachable(HttpResponse response) {
        String host = response.getFirstHeader("Host").getValue();
        HostBean hostBean = foundHosts.remove(host.split(":")[0]);
        switch(response.getStatusLine().getStatusCode()){
            // Both 200 and 401 count as a live device; other codes drop the host without a report.
            case 200:
            case 401:
                if(hostBean != null){
                    hostBean.portsOpen = new ArrayList<Integer>();
                    hostBean.portsOpen.add(Integer.parseInt(host.split(":")[1]));
                    String location = "http://"+host+DENON_SVC_CHECK_PATH;

                    try {
                        URL locationUrl = new URL(location);
                        Parser parser = UPnP.getXMLParser();
                        Node rootNode = parser.parse(locationUrl);
                        Node devNode = rootNode.getNode("device");
                        // The device node of the description feeds a cybergarage Device, whose
                        // name, location, UDN and HTTP port seed the DenonDevice for zone ZONE1.
                        Device dev = new Device(rootNode, devNode);

                        DenonDevice rokuDevice = new DenonDevice(dev.getFriendlyName(), dev.getLocation(), dev.getUDN(), dev.getHTTPPort(), "ZONE1");
                        // Replaces the location with the fetched URL, which onProgress later
                        // parses for host and port.
                        rokuDevice.setLocation(location);
                        publishProgress(rokuDevice);
                    } catch (MalformedURLException e) {
                        // URL and parse errors are logged and the host is skipped; its map entry
                        // was already removed.
                        Debug.e("Denon.DiscoverAction", e.getMessage());
                    } catch (ParserException e) {
                        Debug.e("Denon.DiscoverAction", e.getMessage());
                    }
                }
                break;
        }
    }

    @Override
    public void onUnreachable(String route, IOException exc) {
        Debug.e("DiscoverAction", hostScanner.getNet().ip + " unreachable host:"+foundHosts.get(route)+" | "+exc.getMessage());
    }

    @Override
    public void onHostFound(HostBean host) {
        foundHosts.put(host.ipAddress, host);
        // Pings port 8080 at path / with this object as the request callback, so the reply lands
        // in onReachable or onUnreachable.
        hostScanner.pingTargetHost(host.ipAddress, 8080, DENON_SVC_CHECK_PATH, this, null);
    }
}
