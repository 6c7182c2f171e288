/*
 * Connects to a VNC server using the address, port and password held by the owning remote. The
 * blocking work in execute builds a ConnectionBean, opens a VNCConnection, stores it on the remote
 * and names the remote after the server's desktop. onFail maps the exception type to an error code
 * for the listener. onSuccess registers the remote on the Otto bus and then tells the listener the
 * device is connected.
 */
package com.cydero.remot.wifi.vnc.control;

import com.cydero.remot.wifi.OttoBus;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.vnc.connection.ConnectionBean;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.drawing.color.COLORMODEL;
import com.cydero.remot.wifi.vnc.exception.VncAuthenticationException;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import org.apache.http.HttpException;

public class ConnectAction extends RemoteAction<Void, OnWifiConnectCallback, Void, Void> {

    public ConnectAction(OnWifiConnectCallback listener) {
        super(listener, null, new Void[0]);
    }

    @Override
    public void onFail(OnWifiConnectCallback listener, Throwable throwable) {
        if (throwable instanceof VncAuthenticationException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
        } else if (throwable instanceof NoRouteToHostException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_WIFI_NOT_CONNECTED);
        } else if (throwable instanceof UnknownHostException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_TARGET);
        } else if (throwable instanceof HttpException) {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        } else {
            listener.onConnectFailed(OnWifiConnectCallback.ERR_EXCEPTION);
        }
    }

    @Override
    public void onSuccess(OnWifiConnectCallback listener, Void result) {
        // The remote is registered on the bus only after a successful connect, before the listener
        // hears of it.
        OttoBus.register(wifiRemote);
        listener.onDeviceConnected();
    }

    @Override
    public void execute(Void... args) throws Exception {
        // Password is kept and local cursor is used; color is fixed at 24-bit.
        ConnectionBean conn = new ConnectionBean();
        conn.setAddress(wifiRemote.getIpAddress());
        conn.setPort(wifiRemote.getPort());
        conn.setPassword(wifiRemote.getPassword());
        conn.setKeepPassword(true);
        conn.setUseLocalCursor(true);
        conn.setColorModel(COLORMODEL.C24bit.nameString());

        VNCConnection connection = new VNCConnection(wifiRemote.getCtx());

        // The connection is initialised first, then stored on the remote (which must be a
        // VncClientWifiRemote for the cast), and only then is the desktop name read for the
        // display name.
        connection.initConnection(conn);
        ((VncClientWifiRemote) wifiRemote).setConnection(connection);
        wifiRemote.setName("VNC at " + connection.getDesktopName());
    }

}
