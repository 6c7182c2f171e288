/*
 * Stand-in for a LimitlessLED / MiLight Wi-Fi bridge (the bridge is not here): takes the
 * three-byte UDP commands on a loopback port and keeps them.
 */
package devices.limitlessled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LimitlessLedStandIn implements AutoCloseable {
    private final DatagramSocket commands;
    private final List<byte[]> received = new ArrayList<>();

    public LimitlessLedStandIn() throws IOException {
        commands = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        serve(commands);
    }

    public int getPort() {
        return commands.getLocalPort();
    }

    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    private void serve(final DatagramSocket socket) {
        Thread t = new Thread("LimitlessLED stand-in") {
            @Override
            public void run() {
                byte[] buf = new byte[256];
                while (!socket.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(p);
                        byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                        synchronized (LimitlessLedStandIn.this) {
                            received.add(data);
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
    }
}
