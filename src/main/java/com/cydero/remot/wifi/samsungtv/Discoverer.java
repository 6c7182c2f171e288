/*
 * Looks for Samsung TVs on the local network by SSDP and reports each one to an
 * OnWifiDiscoveryListener. startDiscovery runs search on its own thread. search sends one
 * M-SEARCH, collects answers until the deadline and hands each new answering address to an Answer.
 * The Answer used here reads the LOCATION header with header, fetches that description for its
 * friendlyName and looks up the MAC before posting the find to the main thread. search and header
 * are public and static, so other remotes can run the same scan with their own search target and
 * Answer.
 */
package com.cydero.remot.wifi.samsungtv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Samsung TVs that take remote commands: an SSDP search for their remote-control receiver,
 * then each answer's description for the TV's name. The search goes where UPnP searches go
 * (UpnpControlPoint.searchAddress and searchPort).
 */
public class Discoverer {
    static final String SEARCH_TARGET = "urn:samsung.com:device:RemoteControlReceiver:1";
    /**
     * Public and mutable, so other callers of search read it too; it bounds the whole receive
     * loop, not each single wait.
     */
    public static int searchTimeMs = 3000;

    private final Context context;
    private final OnWifiDiscoveryListener listener;

    public Discoverer(Context context, OnWifiDiscoveryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startDiscovery() {
        // search blocks for up to searchTimeMs and friendlyName makes a network fetch, so neither
        // can run on the main thread.
        new Thread("Samsung discovery") {
            @Override
            public void run() {
                search(UpnpControlPoint.searchAddress, UpnpControlPoint.searchPort, SEARCH_TARGET, searchTimeMs, listener, new Answer() {
                    @Override
                    public void found(final String ip, String response) {
                        // Runs on the search thread, so the fetch (up to 2 s to connect plus 2 s
                        // to read) delays reading later answers; a missing LOCATION or a failed
                        // fetch gives null, which becomes the fallback name below.
                        final String name = friendlyName(header(response, "LOCATION"));
                        final String mac = MacAddress.getHardwareAddress(ip);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The port is fixed at 55000, the remote-control port that
                                // RemoteSession talks to.
                                listener.onWifiRemoteDiscovered(ip, "55000", mac,
                                        name == null ? "Samsung TV" : name, RemoteType.SAMSUNG_TV, null);
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /** One answer to an SSDP search: the answering address and the answer's text. */
    public interface Answer {
        void found(String ip, String response) throws IOException;
    }

    /**
     * Sends one SSDP search for searchTarget to address:port and hands each answering address that
     * names it to answer, once, until timeMs have passed; listener hears the scan start and end.
     */
    public static void search(String address, int port, String searchTarget, int timeMs,
                              OnWifiDiscoveryListener listener, Answer answer) {
        // Posts from this handler and from the one in startDiscovery share the main looper's
        // queue, and finds are posted before the loop moves on, so the listener hears started,
        // then each find, then stopped or interrupted, in that order.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiScanStarted();
            }
        });
        Set<String> found = new HashSet<>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // The short receive timeout lets the loop re-check the deadline every 250 ms; with
            // timeMs 3000 the loop ends within about 3.25 s even when nothing answers.
            socket.setSoTimeout(250);
            // MX: 2 lets devices delay their answer by up to 2 seconds, which fits inside the
            // default 3000 ms wait.
            byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + ":" + port
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + searchTarget + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(address), port));
            long end = System.currentTimeMillis() + timeMs;
            // One buffer is reused: each answer is turned into a String before the next receive
            // overwrites it, and datagrams longer than 2048 bytes are cut off.
            byte[] buf = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String ip = packet.getAddress().getHostAddress();
                // An answer counts only if its text holds the search target anywhere. found.add is
                // false for an address already seen, so each address reaches answer once even when
                // it answers several times.
                if (text.contains(searchTarget) && found.add(ip)) {
                    answer.found(ip, text);
                }
            }
        } catch (IOException e) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWifiScanInterrupted(OnWifiDiscoveryListener.ERR_EXCEPTION);
                }
            });
            return;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onWifiScanStopped();
            }
        });
    }

    /**
     * Returns the trimmed value of the first line whose name matches without regard to case, or
     * null. Only the first colon splits the line, so "LOCATION: a:b" gives "a:b". A status line
     * with no colon is skipped.
     */
    public static String header(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String friendlyName(String location) {
        if (location == null) {
            return null;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            InputStream in = c.getInputStream();
            try {
                // The \A delimiter makes the whole body one token. An empty body gives no token
                // and so null, as does a description without friendlyName; a matched name is
                // returned as it stands, with XML entities not decoded.
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                Matcher m = Pattern.compile("<friendlyName>([^<]*)</friendlyName>").matcher(s.hasNext() ? s.next() : "");
                return m.find() ? m.group(1) : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
