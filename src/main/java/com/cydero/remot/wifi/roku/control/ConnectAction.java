/*
 * Connects the remote to a chosen Roku device by fetching its UPnP description over HTTP from the
 * remote's stored IP and port. It then checks that the device's UDN matches the remote's stored
 * MAC address. On a match, the parsed device becomes the remote's controlled device and success is
 * published; otherwise a failure is published. onFail maps the type of the published exception to
 * an error code for the connect callback, so execute picks exception types to steer which code the
 * caller sees.
 */
package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.roku.RokuDevice;
import com.cydero.remot.wifi.roku.RokuWifiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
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

    @Override
    public void onFail(OnWifiConnectCallback callback, Throwable reason) {

        // Checks run from most to least specific. NoRouteToHostException and UnknownHostException
        // are both IOExceptions, so they must come before the IOException branch or they would be
        // reported as ERR_WIFI_NOT_CONNECTED.
        if(reason instanceof NoRouteToHostException) {

            callback.onConnectFailed(OnWifiConnectCallback.ERR_UNREACHABLE);
        } else if(reason instanceof UnknownHostException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        } else if(reason instanceof IOException) {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
         } else  {
            callback.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
    }

    @Override
    public void execute(Void... params) throws InterruptedException {

        String loc = "http://" + this.wifiRemote.getIpAddress() + ":" + this.wifiRemote.getPort() + "/";
        Debug.d("Roku.ConnectAction", "trying to connect to: " + loc);
        try {

            URL locUrl = new URL(loc);
            URLConnection con = locUrl.openConnection();
            // Three-second connect and read limits stop an unreachable address from blocking the
            // action for long. A timeout falls into the generic catch below.
            con.setConnectTimeout(3000);
            con.setReadTimeout(3000);
            Parser parser = UPnP.getXMLParser();
            Node devNode;

            devNode = parser.parse(con.getInputStream());
            Node dev = devNode.getNode("device");
            RokuDevice dv = new RokuDevice(new Device(devNode, dev));

            // the device answering must be the one that was selected
            if (this.wifiRemote.getMacAddress().equals(dv.getDevice().getUDN())) {
                dv.getDevice().setLocation(loc);
                ((RokuWifiRemote)this.wifiRemote).setCurrentControlledDevice(dv);
                this.publishSuccess();
            } else {
                this.publishFailure(new UnknownHostException());
            }

        } catch (MalformedURLException e) {
            // Whatever the cause, each catch publishes NoRouteToHostException, so onFail reports
            // ERR_UNREACHABLE.
            Debug.e("Roku.ConnectAction", e.getMessage());
            this.publishFailure(new NoRouteToHostException());
        } catch (ParserException e) {
            Debug.e("Roku.ConnectAction", e.getMessage());
            this.publishFailure(new NoRouteToHostException());
        } catch (Exception e) {
            Debug.e("Roku.ConnectAction", e.getMessage());
            this.publishFailure(new NoRouteToHostException());
        }

        // This check runs after both the success path and the failure path. A remote that still
        // reports not connected publishes another NoRouteToHostException.
        if(!this.wifiRemote.isConnected()) this.publishFailure(new NoRouteToHostException());
    }

    @Override
    public void onSuccess(OnWifiConnectCallback callback, Void result) {
        callback.onDeviceConnected();
    }
}
