/*
 * Connects to a Denon device that is described by the remote's stored extra data. onPreExecute
 * registers the action as the remote's discovery listener. execute then rebuilds the device from
 * that data string, makes it the controlled device, stores it by UDN and publishes success, which
 * onSuccess reports to the callback.
 */
package com.cydero.remot.wifi.denon.upnp.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.denon.upnp.DenonDevice;
import com.cydero.remot.wifi.denon.upnp.DenonUpnpWifiRemote;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> implements DenonUpnpWifiRemote.DenonDiscoveryListener {

    private AtomicBoolean isConnecting = new AtomicBoolean(false);
    public ConnectAction(OnWifiConnectCallback callback, Void...params){
        super(callback, null, params);
    }

    @Override
    public void onPreExecute(OnWifiConnectCallback callback) {
        ((DenonUpnpWifiRemote)wifiRemote).registerDiscoveryListener(this);
        isConnecting.set(true);
    }

    @Override
    public void onFail(OnWifiConnectCallback onWifiConnectCallback, Throwable reason) {
        // NoRouteToHostException and UnknownHostException are both IOException subclasses, so they
        // are tested first. This order gives codes 1 and 3, then 2 for other I/O errors and 0 for
        // anything else.
        if(reason instanceof NoRouteToHostException){
            onWifiConnectCallback.onConnectFailed(1);
        } else if(reason instanceof UnknownHostException){
            onWifiConnectCallback.onConnectFailed(3);
        } else if(reason instanceof IOException){
            onWifiConnectCallback.onConnectFailed(2);
        } else {
            onWifiConnectCallback.onConnectFailed(0);
        }
    }

    @Override
    public void onDeviceDiscovered(final DenonDevice device) {
    }

    @Override
    public void execute(Void... connectPacket) throws InterruptedException {
        DenonDevice dev = DenonDevice.fromString(wifiRemote.getExtraData());
        ((DenonUpnpWifiRemote)wifiRemote).setCurrentControlledDevice(dev);
        ((DenonUpnpWifiRemote)wifiRemote).devices.put(dev.getUDN(), dev);
        isConnecting.set(false);
        publishSuccess();
    }

    @Override
    public void onSuccess(OnWifiConnectCallback callback, Void aVoid) {
        callback.onDeviceConnected();
    }


}
