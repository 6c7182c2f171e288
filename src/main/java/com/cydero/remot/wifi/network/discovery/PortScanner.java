package com.cydero.remot.wifi.network.discovery;

import com.cydero.remot.wifi.network.HostBean;
import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * TCP connect scan of a port range on one host. Open ports go into the host's portsOpen, and with
 * banners on, the first line each port sends goes into its banners.
 */
public class PortScanner {
    private static final String TAG = "PortScanner";
    private static final int PORT_CHECK_TIMEOUT = 1000; // ms

    private volatile boolean stopped = false;
    private volatile Socket current;

    /**
     * Blocks until every port from portStart to portEnd was tried or stopScan was called.
     * timeout is the connect timeout in ms; reading a banner waits up to twice that.
     */
    public void scan(HostBean host, int timeout, boolean getBanners, int portStart, int portEnd) {
        if (host.portsOpen == null) {
            host.portsOpen = new ArrayList<Integer>();
        }
        if (getBanners && host.banners == null) {
            host.banners = new HashMap<Integer, String>();
        }
        for (int port = portStart; port <= portEnd && !stopped; port++) {
            Socket s = new Socket();
            current = s;
            try {
                s.connect(new InetSocketAddress(host.ipAddress, port), timeout);
                if (!host.portsOpen.contains(port)) {
                    host.portsOpen.add(port);
                }
                if (getBanners) {
                    s.setSoTimeout(timeout * 2);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String banner = in.readLine();
                    if (banner != null) {
                        host.banners.put(port, banner.trim());
                    }
                }
            } catch (IOException e) {
                Debug.d(TAG, host.ipAddress + ":" + port + " " + e.getMessage());
            } finally {
                current = null;
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Ends a running scan after the port in progress.
     */
    public void stopScan() {
        stopped = true;
        Socket s = current;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean portIsOpen(String ip, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), PORT_CHECK_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }
}
