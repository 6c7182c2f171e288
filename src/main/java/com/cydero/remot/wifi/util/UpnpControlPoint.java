package com.cydero.remot.wifi.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.upnp.ssdp.SSDPSearchRequest;

public class UpnpControlPoint {

    /**
     * Where SSDP searches go: the multicast group, unless a setting (made before the control point
     * is) points them at one host; its answers then reach the control point as search responses,
     * and the control point's own sockets bind that address alone.
     */
    public static String searchAddress = SSDP.ADDRESS;
    public static int searchPort = SSDP.PORT;

    private static ControlPoint cp = null;

    /**
     * Lazily creates the shared ControlPoint on first call; the null check is unsynchronized.
     */
    public static ControlPoint getControlPoint() {
        if (cp == null) {
            cp = newControlPoint();

        }
        return cp;
    }

    /** A control point whose searches go where searchAddress says. */
    public static ControlPoint newControlPoint() {
        if (SSDP.ADDRESS.equals(searchAddress)) {
            return new ControlPoint();
        }
        HostInterface.setInterface(searchAddress);
        return new ControlPoint() {
            @Override
            public void search(final String target, final int mx) {
                new Thread("SSDP search") {
                    @Override
                    public void run() {
                        DatagramSocket socket = null;
                        try {
                            socket = new DatagramSocket();
                            socket.setSoTimeout(mx * 1000);
                            byte[] msg = new SSDPSearchRequest(target, mx).toString().getBytes("UTF-8");
                            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(searchAddress), searchPort));
                            while (true) {
                                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                                socket.receive(answer);
                                SSDPPacket packet = new SSDPPacket(answer.getData(), answer.getLength());
                                packet.setLocalAddress(searchAddress);
                                searchResponseReceived(packet);
                            }
                        } catch (IOException e) {
                            // the answers end when the search time has passed
                        } finally {
                            if (socket != null) {
                                socket.close();
                            }
                        }
                    }
                }.start();
            }
        };
    }

}
