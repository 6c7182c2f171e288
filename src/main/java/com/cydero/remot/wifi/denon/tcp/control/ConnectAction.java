/*
 * Opens a TCP session to the Denon receiver described by the inherited wifiRemote and reports the
 * outcome through OnWifiConnectCallback. execute builds and connects a DenonDevice, stores it on
 * the DenonWifiRemote when connected, and publishes success or failure. onSuccess and onFail turn
 * those results into callback calls, with onFail mapping exception types to integer codes.
 */
package com.cydero.remot.wifi.denon.tcp.control;

import android.util.Log;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.tcp.DenonDevice;
import com.cydero.remot.wifi.denon.tcp.DenonWifiRemote;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

/**
 * @description: Connect action for WIFI remotes.
 */
public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> {

    public ConnectAction(OnWifiConnectCallback callback, Void... params) {
        super(callback, null, params);
    }

    @Override
    public void onFail(OnWifiConnectCallback callback, Throwable error) {
        // NoRouteToHostException and UnknownHostException both extend IOException, so they must be
        // tested before the IOException branch or they would report 2 instead of 1 or 3.
        if (error instanceof NoRouteToHostException) {
            callback.onConnectFailed(1);
        } else if (error instanceof UnknownHostException) {
            callback.onConnectFailed(3);
        } else if (error instanceof IOException) {
            callback.onConnectFailed(2);
        } else {
            callback.onConnectFailed(0);
        }
    }

    @Override
    public void execute(Void... params) throws InterruptedException, IOException {

        Log.d("Denon.ConnectAction", "trying to connect to: " + wifiRemote.getIpAddress() + ":" + wifiRemote.getPort());

        DenonDevice currentControlledDevice = new DenonDevice(wifiRemote.getIpAddress(), wifiRemote.getPort());
        currentControlledDevice.setMacAddress(wifiRemote.getMacAddress());
        currentControlledDevice.setModel(wifiRemote.getName());

        currentControlledDevice.connect();

        // Only a connected device is stored on the remote, where later actions read it through
        // getCurrentControlledDevice; the cast requires wifiRemote to be a DenonWifiRemote.
        if (currentControlledDevice.isConnected()) {
            ((DenonWifiRemote) wifiRemote).setCurrentControlledDevice(currentControlledDevice);
            publishSuccess();
        } else {
            publishFailure(new UnknownHostException());
        }

        // Checks the remote itself, independently of the device result above.
        if (!wifiRemote.isConnected()) {
            publishFailure(new NoRouteToHostException());
        }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback callback, Void aVoid) {
        callback.onDeviceConnected();
    }
}
