/*
 * Stand-in for a LimitlessLED / MiLight Wi-Fi bridge (the bridge is not here): takes the
 * three-byte UDP commands on a loopback port and keeps them, and when asked also answers the
 * "Link_Wi-Fi" discovery broadcast on its own port (48899 on a real bridge) with "ip,mac,".
 */
package devices.limitlessled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LimitlessLedStandIn implements AutoCloseable {
    public static final String MAC = "ACCF23000001";

    private final DatagramSocket commands;
    private DatagramSocket discovery;
    private final List<byte[]> received = new ArrayList<>();

    public LimitlessLedStandIn() throws IOException {
        commands = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        serve(commands, false);
    }

    /** Also answers discovery on this port. */
    public LimitlessLedStandIn answerDiscoveryOn(int port) throws IOException {
        discovery = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        serve(discovery, true);
        return this;
    }

    public int getPort() {
        return commands.getLocalPort();
    }

    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    private void serve(final DatagramSocket socket, final boolean isDiscovery) {
        Thread t = new Thread("LimitlessLED stand-in") {
            @Override
            public void run() {
                byte[] buf = new byte[256];
                while (!socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                        byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                        if (isDiscovery) {
                            if ("Link_Wi-Fi".equals(new String(data, StandardCharsets.US_ASCII))) {
                                byte[] reply = ("127.0.0.1," + MAC + ",").getBytes(StandardCharsets.US_ASCII);
                                socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                            }
                        } else {
                            synchronized (LimitlessLedStandIn.this) {
                                received.add(data);
                            }
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        commands.close();
        if (discovery != null) {
            discovery.close();
        }
    }
}
