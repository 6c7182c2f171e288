/*
 * Two constructors fill the same final fields in different ways. A discovery answer is valid when
 * it carried a usable port. A stored remote is valid only if a TCP connection to its port succeeds
 * within 2000 ms, so that constructor can block for that long. Null names and MACs become empty
 * strings.
 */
package com.cydero.remot.wifi.boxee.network.http.discovery;

import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.boxee.Remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A Boxee box: its address, HTTP control port, name and MAC, whether it asks for credentials, and
 * whether its port answered.
 */
public class BoxeeServer {

    private static final int CONNECT_TIMEOUT = 2000;

    private final InetAddress mAddress;
    private final int mPort;
    private final String mName;
    private final String mMac;
    private final boolean mAuthRequired;
    private final boolean mValid;

    /** A server announced in answer to a discovery broadcast. */
    public BoxeeServer(InetAddress address, int port, String name, boolean authRequired) {
        mAddress = address;
        mPort = port;
        mName = name == null ? "" : name;
        // Discovery answers carry no MAC, so it is left empty.
        mMac = "";
        mAuthRequired = authRequired;
        mValid = port != Remote.BAD_PORT;
    }

    /** The remote's stored server, valid when its control port accepts a connection. */
    public BoxeeServer(WifiRemote remote, InetAddress address) {
        mAddress = address;
        mPort = remote.getPort();
        mName = remote.getName() == null ? "" : remote.getName();
        mMac = remote.getMacAddress() == null ? "" : remote.getMacAddress();
        mAuthRequired = false;
        // A port of 0 or below skips the probe and counts as not valid.
        mValid = mPort > 0 && reachable(address, mPort);
    }

    private static boolean reachable(InetAddress address, int port) {
        Socket socket = new Socket();
        // The socket only probes the port: it is closed in every case, and any connect failure,
        // timeout included, counts as unreachable.
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public String getHost() {
        return mAddress.getHostAddress();
    }

    public int getPort() {
        return mPort;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mMac;
    }

    public boolean authRequired() {
        return mAuthRequired;
    }

    public boolean isValid() {
        return mValid;
    }

    @Override
    public String toString() {
        // Gives the name, a space, then host:port; an empty name leaves a leading space.
        return mName + " " + getHost() + ":" + mPort;
    }
}
