/*
 * Immutable apart from the package-visible service type; the address and port are combined into a
 * tcp URI, and callers read the port back from that URI.
 */
package com.cydero.remot.wifi.androidtv;

import android.net.Uri;

import java.net.InetAddress;

/** An Android TV found on the network or stored: its address, remote port and name. */
public class WifiDeviceInfo {
    private final InetAddress mAddress;
    private final int mPort;
    private final String mName;
    String mServiceType;

    public WifiDeviceInfo(InetAddress address, int port, String name, String serviceType) {
        mAddress = address;
        mPort = port;
        mName = name;
        mServiceType = serviceType;
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public Uri getUri() {
        return Uri.parse("tcp://" + mAddress.getHostAddress() + ":" + mPort);
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName + " " + getUri();
    }
}
