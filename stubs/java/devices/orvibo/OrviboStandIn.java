/*
 * Stand-in for an Orvibo power socket (the socket is not here): on a loopback UDP port it takes
 * the remote's packets ("hd", a two-byte length, a two-letter command, the socket's MAC): a
 * subscription "cl" (MAC then the MAC reversed) and a power command "dc" (its last byte the
 * state). Packets for another MAC are ignored. It answers each, as a socket does, to the
 * sender's address at the socket's port (byte 12 nonzero, the state in the byte before the
 * length), keeps the power state and each command it received.
 */
package devices.orvibo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrviboStandIn {

    private final DatagramSocket socket;
    private final byte[] mac;
    private final List<String> received = new ArrayList<>();
    private boolean on;

    /** mac as "ac:cf:23:00:00:01"; port 0 takes any free port. */
    public OrviboStandIn(String mac, int port) throws IOException {
        this.mac = new byte[6];
        String[] pairs = mac.split(":");
        for (int i = 0; i < 6; i++) {
            this.mac[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::serve, "OrviboStandIn");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized boolean isOn() {
        return on;
    }

    /** Commands received, e.g. "subscribe" or "power 1". */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                byte[] b = new byte[1024];
                DatagramPacket p = new DatagramPacket(b, b.length);
                socket.receive(p);
                // Its own answers come back here when the sender shares this address.
                if (p.getPort() == getPort() || p.getLength() < 12 || b[0] != 'h' || b[1] != 'd'
                        || !Arrays.equals(mac, Arrays.copyOfRange(b, 6, 12))) {
                    continue;
                }
                String command = new String(b, 4, 2, "US-ASCII");
                byte state;
                synchronized (this) {
                    if ("cl".equals(command) && p.getLength() == 30 && reversed(b, 18)) {
                        received.add("subscribe");
                    } else if ("dc".equals(command) && p.getLength() == 23) {
                        on = b[22] != 0;
                        received.add("power " + b[22]);
                    } else {
                        continue;
                    }
                    state = (byte) (on ? 1 : 0);
                }
                byte[] answer = new byte[24];
                answer[0] = 'h';
                answer[1] = 'd';
                answer[3] = (byte) answer.length;
                answer[4] = (byte) command.charAt(0);
                answer[5] = (byte) command.charAt(1);
                System.arraycopy(mac, 0, answer, 6, 6);
                Arrays.fill(answer, 12, 18, (byte) 0x20);
                answer[answer.length - 1] = state;
                socket.send(new DatagramPacket(answer, answer.length, p.getAddress(), getPort()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** True when the six bytes from start are the MAC reversed. */
    private boolean reversed(byte[] b, int start) {
        for (int i = 0; i < 6; i++) {
            if (b[start + i] != mac[5 - i]) {
                return false;
            }
        }
        return true;
    }

    public void stop() {
        socket.close();
    }
}
