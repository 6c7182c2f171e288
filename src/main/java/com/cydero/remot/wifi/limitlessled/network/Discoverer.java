/*
 * Finds devices on the local Wi-Fi by UDP broadcast. startDiscovery opens a broadcast socket,
 * sends the challenge text in a burst to the subnet broadcast address derived from DHCP data, then
 * listens until no reply arrives within the timeout. Each new reply that parses as an IPv4 address
 * followed by a 12-character second field is passed to the DiscoveryReceiver with the fixed
 * command port and answered with a confirm burst. foundIps lives as long as the instance, so a
 * reply already seen in an earlier run is skipped in later ones.
 */
package com.cydero.remot.wifi.limitlessled.network;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cydero.remot.wifi.util.Debug;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class Discoverer {

    /**
     * Requests go to this port; COMM_PORT is only reported to the receiver as the device's port.
     */
    private static final int DISCOVERY_PORT = 48899;
    private static final int  COMM_PORT = 8899;
    /**
     * A receive that waits this long with no data ends the listen loop.
     */
    private static final int TIMEOUT_MS = 2000;
    private static final String TAG = "Limitless Discovery";

    private static final String CHALLENGE = "Link_Wi-Fi";
    private static final String CONFIRM_LINK = "+ok";
    private WifiManager mWifi;

    /**
     * Holds whole reply strings, not just IPs, and is never cleared.
     */
    private List<String> foundIps = new ArrayList<>();

    private DiscoveryReceiver mReceiver;

    public Discoverer(WifiManager wifi, DiscoveryReceiver receiver){
        mWifi = wifi;
        this.mReceiver = receiver;
    }

    public void startDiscovery() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT_MS);
            sendRequest(socket, CHALLENGE);
            listenForResponses(socket);
        } catch (IOException e) {
            Log.e(TAG, "Could not send discovery request", e);
        } finally {
            // listenForResponses also closes the socket; closing an already closed socket has no
            // effect.
            if (socket != null) socket.close();
        }
    }

    /**
     * Sends a confirm burst without listening for any reply.
     */
    public void confirmLink() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT_MS);
            sendRequest(socket, CONFIRM_LINK);
        } catch (IOException e) {
            Log.e(TAG, "Could not send discovery request", e);
        } finally {
            if (socket != null) socket.close();
        }
    }

    private void sendRequest(DatagramSocket socket, String data) throws IOException {
        InetAddress broadcast = getBroadcastAddress();
        Debug.d(TAG, "Sending data " + data+" at "+broadcast.getHostAddress()+":"+DISCOVERY_PORT);

        // Twenty copies 50 ms apart, so each call blocks for about one second.
        for (int i = 1; i <= 20; i++) {
            // Using the char count as the byte length holds for the ASCII strings sent here.
            DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), broadcast, DISCOVERY_PORT);
            socket.send(packet);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and turns it into an IOException, which
                // startDiscovery catches and logs.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while sending");
            }
        }
    }

    private InetAddress getBroadcastAddress() throws IOException {

        DhcpInfo dhcp = mWifi.getDhcpInfo();
        if (dhcp == null) {
            Log.d(TAG, "Could not get dhcp info");
            throw new IOException("Could not get dhcp info");
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask)
                | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // Android's DhcpInfo stores the first octet in the lowest byte, so shifting from k=0
        // upward yields the octets in address order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

        return InetAddress.getByAddress(quads);
    }

    private void listenForResponses(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[1024];

        try {
            while (true) {
                // A fresh packet on each pass, since receive shrinks a packet's length to the
                // datagram it got.
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String s = new String(packet.getData(), 0, packet.getLength());
                // Duplicates are dropped before validation, so invalid replies are remembered too.
                if (!foundIps.contains(s)){
                    foundIps.add(s);
                } else {
                    continue;
                }
                Log.d(TAG, "Received response " + s);
                if (isValidLimitlessResponse(s)){
                    // Parse servers
                    if (mReceiver != null){
                        String ip = s.split(",")[0].trim();
                        mReceiver.addAnnouncedServer(ip, COMM_PORT, s.split(",")[1].trim());
                    }
                    // The confirm is broadcast rather than sent to the replier; replies arriving
                    // during its one-second burst wait in the socket buffer.
                    sendRequest(socket, CONFIRM_LINK);
                }
            }
        } catch  (SocketTimeoutException e) {
            Log.e(TAG, "Receive timed out");
        } finally {
            socket.close();
        }
    }

    private static boolean isValidLimitlessResponse(String response){
        try {
            String[] tokens = response.split(",");
            // The first field is not trimmed, so a leading space makes parseInt fail and the reply
            // count as invalid.
            return tokens.length >= 2 && validIP(tokens[0]) && tokens[1].trim().length() == 12;
        }
        catch(Exception ex){
            // don't break discovery if validation goes wrong!
            if (Debug.isOn())
            ex.printStackTrace();
            return false;
        }
    }

    private static boolean validIP (String ip) {
        try {
            if ( ip == null || ip.isEmpty() ) return false;

            // split drops trailing empty strings, so "1.2.3.4." still gives four parts; the
            // endsWith check below rejects it.
            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) return false;

            for ( String s : parts ) {
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) return false;
            }
            if ( ip.endsWith(".") ) return false;

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Called on the thread running startDiscovery, once per new valid reply.
     */
    public interface DiscoveryReceiver{
        public void addAnnouncedServer(String ip, int port, String mac);
    }

}
