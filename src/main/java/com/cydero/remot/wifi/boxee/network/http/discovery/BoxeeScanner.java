/*
 * scan sends one discover datagram carrying a random hex challenge, then reads answers until a
 * receive waits 2000 ms or 2000 ms have passed since sending. parse turns each answer into a
 * BoxeeServer. Each server goes to Receiver.foundServer as soon as it is parsed, and the whole
 * list goes to addAnnouncedServers at the end. addAnnouncedServers is still called, possibly with
 * an empty list, when sending or receiving throws an IOException. The calling thread is blocked
 * for the whole scan.
 */
package com.cydero.remot.wifi.boxee.network.http.discovery;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cydero.remot.wifi.boxee.Remote;
import com.cydero.remot.wifi.network.NetInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds Boxee boxes: broadcasts a BDP1 "discover" datagram to port 2562 of the Wi-Fi network and
 * collects the "found" answers for a few seconds. Off Wi-Fi it asks this machine only.
 */
public class BoxeeScanner {

    public interface Receiver {
        /** Every server that answered, once the scan ends. */
        void addAnnouncedServers(ArrayList<BoxeeServer> servers);

        /** One server, as soon as it answers. */
        void foundServer(BoxeeServer server);
    }

    public static final int DISCOVERY_PORT = 2562;
    private static final int TIMEOUT_MILLIS = 2000;
    /**
     * Matches key="value" pairs anywhere in the answer, so a value cannot hold a double quote, and
     * XML entities are left as written.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final WifiManager mWifi;
    private final Receiver mReceiver;

    public BoxeeScanner(WifiManager wifi, Receiver receiver) {
        mWifi = wifi;
        mReceiver = receiver;
    }

    /** Blocks for the length of the scan. */
    public void scan() {
        ArrayList<BoxeeServer> servers = new ArrayList<BoxeeServer>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            String challenge = Integer.toHexString(new Random().nextInt());
            byte[] query = ("<?xml version=\"1.0\"?><BDP1 cmd=\"discover\" application=\"iphone_remote\" challenge=\""
                    + challenge + "\" />").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(query, query.length, getBroadcastAddress(), DISCOVERY_PORT));
            // The deadline is checked only between receives; a receive begun just before it can
            // still wait its full 2000 ms, so a scan can last up to about twice the timeout.
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            // One buffer serves every packet: each answer becomes a String before the next receive
            // overwrites it, and a datagram longer than 2048 bytes is cut short.
            byte[] buf = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                BoxeeServer server = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                        packet.getAddress());
                if (server != null) {
                    servers.add(server);
                    mReceiver.foundServer(server);
                }
            }
        } catch (IOException e) {
            Log.e("BoxeeScanner", "scan failed", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        mReceiver.addAnnouncedServers(servers);
    }

    /** A "found" answer from a boxee application, else null. */
    static BoxeeServer parse(String answer, InetAddress from) {
        if (!answer.contains("BDP1")) {
            return null;
        }
        String cmd = null, application = null, name = null;
        int port = Remote.BAD_PORT;
        boolean auth = false;
        Matcher m = ATTR.matcher(answer);
        // A key seen twice keeps its last value; unknown keys are skipped.
        while (m.find()) {
            String key = m.group(1), value = m.group(2);
            if ("cmd".equals(key)) cmd = value;
            else if ("application".equals(key)) application = value;
            else if ("name".equals(key)) name = value;
            else if ("httpPort".equals(key)) {
                try {
                    // A non-numeric port leaves BAD_PORT, and the BoxeeServer built from it then
                    // reports itself as not valid.
                    port = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
            } else if ("httpAuthRequired".equals(key)) auth = "true".equals(value);
        }
        // Example: cmd="found" application="boxee" name="Den" httpPort="8800"
        // httpAuthRequired="true" gives a server at the sender's address, port 8800, named Den,
        // with auth required. A "discover" echo, or any other application, gives null.
        if (!"found".equals(cmd) || !"boxee".equals(application)) {
            return null;
        }
        return new BoxeeServer(from, port, name, auth);
    }

    /** The Wi-Fi network's broadcast address; this machine when there is no Wi-Fi address. */
    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = mWifi == null ? null : mWifi.getDhcpInfo();
        // A zero ipAddress means Wi-Fi has no address; the query then goes to loopback, so only a
        // box on this machine can answer.
        if (dhcp == null || dhcp.ipAddress == 0) {
            return InetAddress.getLoopbackAddress();
        }
        return NetInfo.intToInetAddress(NetInfo.calculateBroadcastAddress(dhcp.netmask, dhcp.ipAddress));
    }
}
