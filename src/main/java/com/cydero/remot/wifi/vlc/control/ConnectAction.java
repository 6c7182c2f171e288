/*
 * Connects the remote to a VLC HTTP interface at its stored address and port. execute sends a
 * request to the status path with the stored password, and the scanner answers through onReachable
 * or onUnreachable. onReachable maps the HTTP status to success, which installs a MediaServer and
 * starts the status updater, or to a failure exception. On an unknown host, onUnreachable runs a
 * network scan whose onHostFound callback records the device whose hardware address matches the
 * remote's, then retries at that host's address. onFail turns each failure exception type into a
 * connect error code for the callback.
 */
package com.cydero.remot.wifi.vlc.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.network.NetInfo;
import com.cydero.remot.wifi.network.discovery.HostScanner;
import com.cydero.remot.wifi.network.discovery.PortScanner;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.vlc.VlcWiFiRemote;
import com.cydero.remot.wifi.vlc.network.http.MediaServer;
import com.cydero.remot.wifi.vlc.network.http.VlcAuthority;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.UsernamePasswordCredentials;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> implements HostScanner.HostScannerCallback, HostScanner.HostRequestCallback {
    /**
     * Path requested to check whether the host answers as a VLC HTTP interface.
     */
    public static final String VLC_SVC_CHECK_PATH = "/requests/status.json";
    public static final int VLC_SCAN_PORT_START = 8080;
    public static final int VLC_SCAN_PORT_END = 8080;

    private final HostScanner hostScanner;
    /**
     * Set by onHostFound during the rescan in onUnreachable and read after scan returns; it stays
     * null if no host with a matching hardware address turns up.
     */
    private HostBean target;

    public ConnectAction(OnWifiConnectCallback callback, NetInfo netInfo) {
        super(callback, null);
        this.hostScanner = new HostScanner(netInfo);
        this.hostScanner.setCallback(this);
    }


    @Override
    public void onFail(OnWifiConnectCallback callback, Throwable error) {
        // InvalidCredentialsException comes from a 401, NoRouteToHostException from unreachable
        // codes or a scan without a match, and UnknownHostException from other I/O errors or a
        // closed port; HttpException and anything else share the generic code.
        if (error instanceof InvalidCredentialsException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
        } else if (error instanceof NoRouteToHostException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
        } else if (error instanceof UnknownHostException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        } else if (error instanceof HttpException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        } else {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback callback, Void aVoid) {
        callback.onDeviceConnected();
    }

    @Override
    public void execute(Void... params) throws Exception {
        HostBean target = new HostBean();
        target.ipAddress = wifiRemote.getIpAddress();
        Debug.e("########### CONNECT: ",wifiRemote.getIpAddress() +":"+wifiRemote.getPort());
        // An empty username with the stored password is sent as credentials; the outcome arrives
        // later through onReachable or onUnreachable.
        hostScanner.pingTargetHost(wifiRemote.getIpAddress(),
                wifiRemote.getPort(), VLC_SVC_CHECK_PATH,  this,
                new UsernamePasswordCredentials("",wifiRemote.getPassword()));
    }

    @Override
    public void onReachable(HttpResponse response) {
        // Only 200 counts as success. The MediaServer is built from "ip:port" and the password
        // before success is published, so later actions that call getMediaServer find it set.
        switch (response.getStatusLine().getStatusCode()) {
            case 200: {
                ((VlcWiFiRemote) wifiRemote).setMediaServer(new MediaServer(
                        new VlcAuthority(wifiRemote.getIpAddress() +":"+wifiRemote.getPort(),
                        wifiRemote.getPassword())));
                ((VlcWiFiRemote) wifiRemote).startStatusUpdater();
                publishSuccess();
                break;
            }
            case 401: {
                //Unauthorised, bad/no credentials
                publishFailure(new InvalidCredentialsException("Invalid VLC credentials!"));
                break;
            }
            // These codes are treated as the host being unreachable, which onFail reports as not
            // connected.
            case 403:
            case 408:
            case 410:
            case 503: {
                publishFailure(new NoRouteToHostException("Host unreachable "+wifiRemote.getIpAddress() +":"+wifiRemote.getPort()));
                break;
            }
            // 500 and every unlisted code end as HttpException, reported by onFail as the generic
            // error.
            case 500: {
                publishFailure(new HttpException("Internal server error"));
                break;
            }
            default:
                publishFailure(new HttpException("Other server error"));
        }
    }

    @Override
    public void onUnreachable(String errorMessage, IOException error) {
        // Only an unknown host triggers the rescan; any other I/O error fails at once as an
        // unknown host, with the original error attached as the cause.
        if (error instanceof UnknownHostException) {
            try {
                // The scan runs inline, and target is read only after it returns; onHostFound
                // stops it early once the matching device appears.
                hostScanner.scan();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag after catching, so code further up still sees the
                // interruption.
                Thread.currentThread().interrupt();
                publishFailure(e);
                return;
            }

            if (target != null) {
                // The found host is retried only if port 8080 is open on it; the retry port is the
                // first entry of its portsOpen list. If the retry again reports an unknown host,
                // this method runs another scan.
                if (PortScanner.portIsOpen(target.ipAddress, VLC_SCAN_PORT_START)) {
                    //Retry with the address and port of the host found by its hardware address
                    wifiRemote.setIpAddress(target.ipAddress);
                    wifiRemote.setPort(target.portsOpen.get(0));
                    hostScanner.pingTargetHost(wifiRemote.getIpAddress(),
                            wifiRemote.getPort(), VLC_SVC_CHECK_PATH,  this,
                            new UsernamePasswordCredentials("",wifiRemote.getPassword()));
                } else {
                    publishFailure(new UnknownHostException("Host unknown "+wifiRemote.getIpAddress() +":"+wifiRemote.getPort()));
                }
            } else {
                publishFailure(new NoRouteToHostException("No route to host "+wifiRemote.getIpAddress() +":"+wifiRemote.getPort()));
            }
        } else {
            publishFailure(new UnknownHostException("Host unknown "+wifiRemote.getIpAddress() +":"+wifiRemote.getPort()).initCause(error));
            error.printStackTrace();
        }
    }


    @Override
    public void onHostFound(HostBean target) {
        // Matching is by hardware address against the remote's stored one, so the device is found
        // even if its IP address changed; stopping the scanner ends the scan early.
        if (target.hardwareAddress.equals(wifiRemote.getMacAddress())) {
            // We found the target device and can start trying to query it
            this.target = target;
            hostScanner.stop();
        }
    }
}
