// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: finds bridges with an SSDP search (M-SEARCH to searchAddress:searchPort, the multicast
// group unless a setting points it elsewhere); an answer names the bridge by its hue-bridgeid header.
package com.philips.lighting.hue.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PHBridgeSearchManager {
    public static String searchAddress = "239.255.255.250";
    public static int searchPort = 1900;
    public static int searchTimeMs = 2000;

    private final PHHueSDK sdk;

    PHBridgeSearchManager(PHHueSDK sdk) {
        this.sdk = sdk;
    }

    public void search(boolean upnp, boolean portal) {
        search(upnp, portal, false);
    }

    /** Only the UPnP search is done (portal and IP scan reach beyond this network). */
    public void search(final boolean upnp, boolean portal, final boolean ipScan) {
        new Thread("hue search") {
            @Override
            public void run() {
                List<PHAccessPoint> found = new ArrayList<>();
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(250);
                    byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + searchAddress + ":" + searchPort
                            + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(searchAddress), searchPort));
                    long end = System.currentTimeMillis() + searchTimeMs;
                    byte[] buf = new byte[2048];
                    while (System.currentTimeMillis() < end) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(p);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        String id = null;
                        for (String line : text.split("\r\n")) {
                            if (line.toLowerCase().startsWith("hue-bridgeid:")) {
                                id = line.substring(line.indexOf(':') + 1).trim();
                            }
                        }
                        String ip = p.getAddress().getHostAddress();
                        boolean known = false;
                        for (PHAccessPoint ap : found) {
                            known |= ap.getIpAddress().equals(ip);
                        }
                        if (id != null && !known) {
                            found.add(new PHAccessPoint(ip, null, id.length() >= 12 ? macOf(id) : null));
                        }
                    }
                } catch (IOException e) {
                    sdk.notifyError(PHMessageType.BRIDGE_NOT_FOUND, String.valueOf(e.getMessage()));
                    return;
                }
                sdk.notifyAccessPointsFound(found);
            }
        }.start();
    }

    /** A bridge id is its MAC address with FFFE in the middle. */
    private static String macOf(String bridgeId) {
        String hex = bridgeId.substring(0, 6) + bridgeId.substring(bridgeId.length() - 6);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            sb.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        }
        return sb.toString().toLowerCase();
    }
}
