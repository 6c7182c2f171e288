/*
 * Connects the remote to one Yamaha receiver by fetching and parsing its UPnP device description,
 * then reports the outcome through an OnWifiConnectCallback. execute reads the target from the
 * remote's extra data or builds it from IP and port. It wraps the parsed description in a
 * YamahaDevice and, if that device validates, makes it the remote's current controlled device
 * before publishing success. Each failure is published as a specific exception type, which onFail
 * turns back into one of the callback's error codes.
 */
package com.cydero.remot.wifi.yamaha.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.yamaha.YamahaDevice;
import com.cydero.remot.wifi.yamaha.YamahaWifiRemote;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> {

    public ConnectAction(OnWifiConnectCallback callback, Void... params) {
        super(callback, null, params);
    }

    /**
     * NoRouteToHostException and UnknownHostException both extend IOException, so they must be
     * tested before the IOException branch or every one would report ERR_WIFI_NOT_CONNECTED.
     * execute publishes NoRouteToHostException for bad URLs or unparsable descriptions, and
     * UnknownHostException for a device that fails validation.
     */
    @Override
    public void onFail(OnWifiConnectCallback callback, Throwable tr) {
        if (tr instanceof NoRouteToHostException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
        } else if (tr instanceof UnknownHostException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        } else if (tr instanceof IOException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
        } else {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
    }

    @Override
    public void execute(Void... route) throws InterruptedException {
        String location = wifiRemote.getExtraData();
        if (location == null || location.trim().length() == 0) {
            location = "http://" + wifiRemote.getIpAddress() + ":" + wifiRemote.getPort() + "/";
        }

        Debug.d("YamahaWifiRemote.ConnectAction", "trying to connect to: " + location);
        try {
            URL eventurl = new URL(location);
            Parser parser = UPnP.getXMLParser();
            Node rootNode = parser.parse(eventurl);
            Node devNode = rootNode.getNode("device");
            YamahaDevice yamahaDevice = new YamahaDevice(new Device(rootNode, devNode));
            // The device built from the parsed nodes is given the URL it was read from, since
            // later code reads host and port back out of the location.
            yamahaDevice.getDevice().setLocation(location);
            yamahaDevice.validateDevice();
            if (yamahaDevice.isValid()) {
                ((YamahaWifiRemote) wifiRemote).setCurrentControlledDevice(yamahaDevice);
                publishSuccess();
            } else {
                publishFailure(new UnknownHostException());
            }
        } catch (MalformedURLException e) {
            Debug.e("YamahaWifiRemote.ConnectAction", e.getMessage());
            publishFailure(new NoRouteToHostException());
        } catch (ParserException e) {
            Debug.e("YamahaWifiRemote.ConnectAction", e.getMessage());
            publishFailure(new NoRouteToHostException());
        }
    	
      // This check runs after the try block whatever its outcome, so a run that left the remote
      // unconnected still ends in a failure report.
      if (!wifiRemote.isConnected()){
      	//herhangi bir eksiklikten dolayı bağlanamadı.
      	publishFailure(new NoRouteToHostException());
      }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback callback, Void aVoid) {
        callback.onDeviceConnected();
    }
}
