/*
 * Connects the remote to the Fire TV at its configured IP and port: a quick socket probe comes
 * first, then a FireTvDevice is built and connected, and on success it becomes the remote's
 * current device.
 */
package com.cydero.remot.wifi.firetv.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.firetv.FireTvDevice;
import com.cydero.remot.wifi.firetv.FireTvWifiRemote;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.xbmc.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> {
    public ConnectAction(OnWifiConnectCallback callback, Void... param) {
        super(callback, null, param);
    }

    /**
     * Maps failures to code 1 for no route, 3 for unknown host, 2 for other I/O errors and 0
     * otherwise; the two specific types are IOException subclasses, so they must be tested before
     * IOException.
     */
    @Override
    public void onFail(OnWifiConnectCallback listener, Throwable reason) {
        if (reason instanceof NoRouteToHostException) {
            listener.onConnectFailed(1);
        } else if (reason instanceof UnknownHostException) {
            listener.onConnectFailed(3);
        } else if (reason instanceof IOException) {
            listener.onConnectFailed(2);
        } else {
            listener.onConnectFailed(0);
        }
    }

    @Override
    public void execute(Void... params) throws InterruptedException {
        Debug.d("FireTV.ConnectAction", "trying to connect to: " + wifiRemote.getIpAddress() + ":" + wifiRemote.getPort());

        try {
            Socket s = new Socket();
            // The probe always targets port 5555 with a 3000 ms timeout, whatever port the remote
            // holds; any probe error is reported as UnknownHostException, code 3.
            s.connect(new InetSocketAddress(wifiRemote.getIpAddress(), DiscoverAction.FIRE_TV_SCAN_PORT_START), 3000);
            s.close();
        } catch (Exception ex) {
            publishFailure(new UnknownHostException());
            return;
        }
        FireTvDevice dev = FireTvDevice.forAddress(wifiRemote.getIpAddress(), wifiRemote.getPort(), wifiRemote.getCtx());
        boolean res = dev.connect();
        Logger.e("#FireTV", res + " / " + wifiRemote.getMacAddress() + " / " + dev.getMac());
        // only accept the device if it answered on the configured IP address
        if (res && wifiRemote.getIpAddress().equals(dev.getAddress())) {
            ((FireTvWifiRemote) wifiRemote).setCurrentControlledDevice(dev);
            publishSuccess();
        }

        // Checked after the success path, so a refused connection, an address mismatch or a
        // stopped controller all end as NoRouteToHostException, code 1.
        if (!wifiRemote.isConnected()) {
            publishFailure(new NoRouteToHostException());
        }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback callback, Void result) {
        callback.onDeviceConnected();
    }
}
