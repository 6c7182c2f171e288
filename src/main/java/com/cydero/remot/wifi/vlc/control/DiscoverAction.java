/*
 * Scans the local network for VLC HTTP interfaces and reports each confirmed one to the discovery
 * listener. The host scanner calls onHostFound for each live host, which records it in foundHosts
 * by IP and sends a status request. After scan returns, execute checks port 8080 on hosts still in
 * the map and requests again. onReachable removes the responding host from the map and confirms it
 * as VLC by a 200 with a successful status load, or by a 401 body mentioning VLC. It then calls
 * publishProgress, which hands it to onProgress for the listener. Cancellation and interruption
 * stop both scanners.
 */
package com.cydero.remot.wifi.vlc.control;

import android.net.Uri;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.model.Status;
import com.cydero.remot.wifi.vlc.network.http.StatusVlcRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;

public class DiscoverAction extends RemoteAction<Void,OnWifiDiscoveryListener,HostBean, Void>
        implements HostScanner.HostScannerCallback , HostScanner.HostRequestCallback {

    public static final int VLC_SCAN_PORT_START = 8080;
    public static final int DEFAULT_VLC_PORT = 8080;
    public static final int VLC_SCAN_PORT_END = 8080;
    public static final String VLC_SVC_CHECK_PATH = "/requests/status.json";

    private final HostScanner hostScanner;

    private PortScanner portScanner;

    /**
     * Keyed by IP address. A host leaves the map once it answers, so after the scan execute only
     * re-probes hosts that have not answered yet.
     */
    private Map<String, HostBean> foundHosts = new ConcurrentHashMap<>();

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo netInfo) {
        // Defaults to automatic rate control and a /24 network prefix.
        this(callback, netInfo, true, 24);
    }

    public DiscoverAction(OnWifiDiscoveryListener callback, NetInfo netInfo,
                          boolean autoRateControl, int cidr) {
        super(callback, null, (Void)null);
        this.hostScanner = new HostScanner(netInfo, autoRateControl, cidr);
        this.hostScanner.setCallback(this);
    }


    @Override
    public void onPreExecute(OnWifiDiscoveryListener clients) {
        clients.onWifiScanStarted();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener clients, Throwable error) {
        // An InterruptedException is treated as a user stop: both scanners are halted and the
        // listener gets ERR_USER_INTERRUPT. Any other error only reports ERR_EXCEPTION and leaves
        // the scanners alone.
        if (error instanceof InterruptedException) {
            if (this.hostScanner != null) {
                this.hostScanner.stop();
            }
            if (this.portScanner != null) {
                this.portScanner.stopScan();
            }
            clients.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
        } else {
            clients.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
        }
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener clients, Void aVoid) {
        clients.onWifiScanStopped();
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener clients, Void r) {
        if (this.hostScanner != null) {
            this.hostScanner.stop();
        }
        if (this.portScanner != null) {
            this.portScanner.stopScan();
        }
        clients.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_USER_INTERRUPT);
    }

    @Override
    public void execute(Void... params) throws Exception {
        hostScanner.setPrefferedPort(VLC_SCAN_PORT_START);
        hostScanner.scan();
        Debug.d("VLC DiscoverAction", hostScanner.getNet().ip + " found hosts:" + this.foundHosts);
        // Second pass over hosts that gave no answer during the scan; each is requested again,
        // without credentials, only if port 8080 is open.
        if (foundHosts.size() > 0) {
            for (HostBean hostFound : this.foundHosts.values()) {
                // Checked before each host, so cancellation ends the second pass between hosts.
                if (cancelled.get()) {
                    break;
                }
                // Kept in the field so onFail and onCancelled can stop it.
                portScanner = new PortScanner();
                Debug.d("VLC", "checking port: " + hostFound.ipAddress);
                if (PortScanner.portIsOpen(hostFound.ipAddress, DEFAULT_VLC_PORT)) {
                    Debug.d("VLC", "pingTargetHost: " + hostFound.ipAddress);

                    hostScanner.pingTargetHost(hostFound.ipAddress,
                            DEFAULT_VLC_PORT, VLC_SVC_CHECK_PATH,  this, null);
                }
            }
        }

    }

    @Override
    public void onProgress(OnWifiDiscoveryListener clients, HostBean... hosts) {
        for(HostBean host : hosts) {
            Debug.d("DiscoverAction on MainThread",  hostScanner.getNet().ip + " found host:" + host.ipAddress + " ports: " + host.portsOpen);
            // Hostnames containing a dot get a "VLC at " prefix for display; others pass through
            // unchanged. The port reported is the single entry onReachable put in portsOpen.
            if (host.hostname != null && host.hostname.contains(".")) {
                host.hostname = "VLC at " + host.hostname;
            }
            clients.onWifiRemoteDiscovered(host.ipAddress,
                    "" + String.valueOf(host.portsOpen.get(0)),
                    host.hardwareAddress, host.hostname,
                    RemoteType.VLC, null);
        }
    }

    @Override
    public void onHostFound(HostBean host) {
        // Stored before the request so onReachable can find the host by address; finding the same
        // address again replaces the earlier entry.
        foundHosts.put(host.ipAddress, host);
        String devIpadress=host.ipAddress;
        Debug.d("VLC", "pinging: " + devIpadress);
        hostScanner.pingTargetHost(devIpadress,
                DEFAULT_VLC_PORT, VLC_SVC_CHECK_PATH,  this,
                new UsernamePasswordCredentials("",wifiRemote.getPassword()));
    }

    @Override
    public void onReachable(HttpResponse response) {
        // The responder is identified from its Host header as "host:port": for "box:8080" the key
        // "box" is removed from the map and 8080 becomes the host's only open port.
        String server = response.getFirstHeader("Host").getValue();
        Debug.d("VLC", "reachable: " +server +" HTTP " +response.getStatusLine().getStatusCode());
        // Because the entry is removed, a second response for the same address finds null and
        // publishes nothing, unless onHostFound has added the host again.
        HostBean vlc = foundHosts.remove(server.split(":")[0]);

        // Codes other than 200 and 401 publish nothing, and the host is already out of the map, so
        // execute will not probe it again.
        switch (response.getStatusLine().getStatusCode()) {
            case 200: {
                if (vlc != null) {
                    vlc.portsOpen = new ArrayList<Integer>();
                    vlc.portsOpen.add(Integer.parseInt(server.split(":")[1]));
                    // A 200 alone is not enough: a second status request without credentials must
                    // load without error before the host is published.
                    StatusVlcRequest statusReq = new StatusVlcRequest(Uri.parse("http://" + vlc.ipAddress + ":"+vlc.portsOpen.get(0)+VLC_SVC_CHECK_PATH));
                    RemoteObject<Status> status = statusReq.load();
                    if (status.error == null) {
                        publishProgress(vlc);
                    }
                }
                break;
            }
            case 401: {
                //Unauthorised, but possible a VLC host
                if (response.getEntity().getContentLength() > 0) {
                    StringBuilder responseStr = new StringBuilder();
                    BufferedReader br = null;
                    try {
                        // If reading fails, the text read so far is still checked; the reader is
                        // closed in finally either way.
                        br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())),65728);
                        String line;
                        while ((line = br.readLine()) != null) {
                            responseStr.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Lowercased so the match ignores case.
                    String respStr = responseStr.toString().toLowerCase();
                    if (!respStr.contains("videolan") && !respStr.contains("vlc")) {
                        Debug.d("VLC", "not a VLC endpoint: " +server);
                        break;
                    }
                    if (vlc != null) {
                        vlc.portsOpen = new ArrayList<>();
                        vlc.portsOpen.add(Integer.parseInt(server.split(":")[1]));
                        publishProgress(vlc);
                    }
                } else {
                    Debug.d("VLC", "not a VLC endpoint: " + server);
                }
                break;
            }
        }
    }

    @Override
    public void onUnreachable(String errorMessage, IOException e) {
        // Unreachable hosts are only logged; the scan goes on.
        Debug.e("DiscoverAction", hostScanner.getNet().ip + " unreachable host:" + this.foundHosts.get(errorMessage) + " | " + e.getMessage());
    }
}
