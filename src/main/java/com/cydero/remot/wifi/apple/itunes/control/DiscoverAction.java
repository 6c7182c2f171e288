/*
 * Finds Apple TV and iTunes hosts in two ways. execute starts Android NSD discovery of
 * "_raop._tcp" services and then runs a pairing scan through a new ITunesService. Each NSD service
 * is reported straight to the listener once it resolves and accepts a TCP connection on port 3689.
 * Devices from the pairing scan are reported in onSuccess, both to the listener and as
 * AppleTvPairedEvent on the bus. onSuccess, onFail and onCancelled all stop NSD, and foundHosts is
 * the shared record of service names already handled.
 */
package com.cydero.remot.wifi.apple.itunes.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.apple.itunes.service.ITunesService;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.ottoevents.AppleTvPairedEvent;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.NsdSerialResolver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpResponse;

public class DiscoverAction extends RemoteAction<Void, OnWifiDiscoveryListener, HostBean, ITunesService> implements HostScanner.HostScannerCallback, HostScanner.HostRequestCallback {

    /**
     * Assigned only by the two-argument constructor; the NSD resolve callback reports to it.
     */
    private OnWifiDiscoveryListener discoveryListener;

    final String TAG = "#NSD";
    final String SERVICE_TYPE = "_raop._tcp";
    NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager mNsdManager;

    /**
     * Names of NSD services already seen, used to skip repeats; onProgress publishes success only
     * while it is empty.
     */
    public ArrayList<String> foundHosts = new ArrayList<String>();

    public static final int DEFAULT_ITUNES_PORT = 3689;
    public static final String ITUNES_DAAP_SERVER_HEADER_KEY = "DAAP-Server";
    public static final String ITUNES_DAAP_SERVER_CONTENT_TYPE = "application/x-dmap-tagged";
    public static final String ITUNES_SVC_CHECK_PATH = "/";

    public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo netInfo) {
        // Delegates with ping true and timeout 24, then keeps the listener for the NSD callbacks.
        this(listener,netInfo,true,24);
        this.discoveryListener = listener;
    }

    public DiscoverAction(OnWifiDiscoveryListener listener, NetInfo netInfo, boolean ping, int timeout) {
        // The params array holds a single null element instead of being empty.
        super(listener,null, new Void[]{(Void)null});
    }

    @Override
    public void onPreExecute(OnWifiDiscoveryListener callback) {
        callback.onWifiScanStarted();
    }

    @Override
    public void onSuccess(OnWifiDiscoveryListener connectCallback, ITunesService itunesService) {
        // Only the devices held by the service are reported; NSD hosts have already been reported
        // as they resolved.
        Collection<ITunesService.ITunesDevice> devicesFound = itunesService.getDevices().values();
        for (ITunesService.ITunesDevice device : devicesFound){
            connectCallback.onWifiRemoteDiscovered(
                    device.address,
                    device.port,
                    device.macAddress,
                    device.name,
                    RemoteType.APPLE_TV,
                    wifiRemote.getUsername()
            );
            OttoBus.post(new AppleTvPairedEvent(
                    device.address,
                    device.port,
                    device.macAddress,
                    device.name,
                    RemoteType.APPLE_TV,
                    wifiRemote.getUsername()
            ));
        }
        // NSD is stopped before the listener hears that scanning stopped.
        stopNsd();
        connectCallback.onWifiScanStopped();
    }

    @Override
    public void onFail(OnWifiDiscoveryListener connectCallback, Throwable logout) {
        stopNsd();
        // An interruption stops the service and reports code 3; any other failure reports code 2.
        if(logout instanceof InterruptedException) {
            // result is null if the failure came before execute created the service.
            if(result != null) result.stop();
            connectCallback.onWifiScanInterrupted(3);
        } else {
            connectCallback.onWifiScanInterrupted(2);
        }
    }

    @Override
    public void onCancelled(OnWifiDiscoveryListener callback, ITunesService itunesService) {
        if(itunesService != null) itunesService.stop();
        stopNsd();
        callback.onWifiScanInterrupted(3);
    }

    @Override
    public void execute(Void... unused) throws Exception {
        // A new service is created on every run, so devices from earlier runs are not carried
        // over.
        result = new ITunesService();
        // NSD is started before the pairing scan, and its callbacks report hosts whatever the
        // scan's outcome.
        startNsd();
        result.scanAndPair(wifiRemote.getCtx(), "8888");
        // If the scan finds no devices, nothing is published here, and NSD keeps running until
        // onSuccess, onFail or onCancelled calls stopNsd.
        if(((ITunesService) result).getDevices().size() > 0) {
            Debug.d("iTunes discover","wifiRemote.setUsername for: "+result.getPairingSessId());
            wifiRemote.setUsername(result.getPairingSessId());
            publishSuccess();
        }
    }

    @Override
    public void onProgress(OnWifiDiscoveryListener callback, HostBean... hostBeans) {
        // The port is taken from the first entry of portsOpen, so each bean needs at least one
        // open port.
        for(HostBean bean : hostBeans) {
            callback.onWifiRemoteDiscovered(
                    bean.ipAddress,
                    ""+bean.portsOpen.get(0),
                    bean.hardwareAddress,
                    bean.hostname,
                    RemoteType.APPLE_TV,
                    null
            );
        }
        // Success is published here only if NSD has not found any service yet.
        if(foundHosts.size()==0)
            publishSuccess();
    }

    @Override
    public void onHostFound(HostBean host) {

    }

    @Override
    public void onUnreachable(String url, IOException e) {

    }

    @Override
    public void onReachable(HttpResponse response) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startNsd() {
        // The NSD manager comes from the remote's Android context.
        mNsdManager = (NsdManager) wifiRemote.getCtx().getSystemService(Context.NSD_SERVICE);
        initializeDiscoveryListener();
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void stopNsd() {
        // The guard and the reset below make repeated calls harmless: the second call finds no
        // listener and does nothing.
        if (mNsdManager != null && mDiscoveryListener != null) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                // The listener is no longer registered.
            }
            mDiscoveryListener = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            // One resolver per discovery listener, built on the same NSD manager.
            private final NsdSerialResolver mResolver = new NsdSerialResolver(mNsdManager);

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {

                String host=service.getServiceName();
                // Services are deduplicated by name only, so a second service with the same name
                // is ignored even if it is on another host.
                if (!foundHosts.contains(host)){
                    foundHosts.add(host);

                    mResolver.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo service) {
                            try {
                                // Only report hosts that accept connections on the DAAP port
                                Socket socket = new Socket();
                                // The probe waits at most 5000 ms; a failed connect throws into
                                // the catch below, and the host is dropped without any report.
                                socket.connect(new InetSocketAddress(service.getHost().getHostAddress(), DEFAULT_ITUNES_PORT), 5000);
                                socket.close();
                                String name = service.getServiceName();
                                // Keeps the part after the first "@" when it is not empty:
                                // "ABC@Living Room" becomes "Living Room". For "ABC@", split drops
                                // the trailing empty string, so d has length 1 and the full name
                                // is kept.
                                if (name.contains("@")) {
                                    String[] d = name.split("@");
                                    if (d.length > 1 && d[1].length() > 0)
                                        name = d[1];
                                }
                                // The service name fills both the hardware-address and the name
                                // arguments.
                                discoveryListener.onWifiRemoteDiscovered(
                                        service.getHost().getHostAddress(),
                                        "" + service.getPort(),
                                        name,
                                        name,
                                        RemoteType.APPLE_TV,
                                        wifiRemote.getUsername()
                                );

                            } catch (Exception ex) {

                            }
                        }
                    });
                }

            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // If discovery fails to start or stop, the listener is unregistered from the
                // manager.
                mNsdManager.stopServiceDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                mNsdManager.stopServiceDiscovery(this);
            }
        };

    }


}
