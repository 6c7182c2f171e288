// Stand-in for the LG Connect SDK's SSDP discovery: sends M-SEARCH for each search target and
// reads the answers (ST, and the TV's name from the DLNADeviceName.lge.com header). The search goes
// to searchAddress:searchPort, the SSDP multicast group unless a setting points it elsewhere.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SSDPDiscoveryProvider implements DiscoveryProvider {
    public static String searchAddress = "239.255.255.250";
    public static int searchPort = 1900;

    private volatile DatagramSocket socket;

    @Override
    public void start(final Collection<String> searchTargets, final Callback callback) {
        stop();
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
        } catch (SocketException e) {
            callback.onDiscoveryFailed(e);
            return;
        }
        final DatagramSocket s = socket;
        final List<String> targets = new ArrayList<>(searchTargets);
        new Thread("SSDP search") {
            @Override
            public void run() {
                try {
                    InetAddress group = InetAddress.getByName(searchAddress);
                    for (String st : targets) {
                        byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + searchAddress + ":" + searchPort
                                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(msg, msg.length, group, searchPort));
                    }
                    byte[] buf = new byte[2048];
                    while (!s.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(packet);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                        String st = header(text, "ST");
                        // The M-SEARCH for each target goes out once, when the provider starts,
                        // and is never repeated; the SDK's SSDP provider searches again on a
                        // timer.
                        if (st != null && targets.contains(st)) {
                            // The name comes straight from a reply header, where the SDK fetches
                            // the device description named in the LOCATION header.
                            String name = header(text, "DLNADeviceName.lge.com");
                            callback.onServiceFound(packet.getAddress().getHostAddress(), st, name == null ? "LG TV" : name);
                        }
                    }
                } catch (IOException e) {
                    if (!s.isClosed()) {
                        callback.onDiscoveryFailed(e);
                    }
                }
            }
        }.start();
    }

    static String header(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    @Override
    public void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
