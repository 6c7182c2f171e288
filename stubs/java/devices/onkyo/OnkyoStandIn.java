/*
 * Stand-in Onkyo / Integra receiver (the receiver is not here): takes eISCP frames ("ISCP",
 * header size, data size, version, then "!1" + command + end mark) over TCP on 127.0.0.1 and
 * records each command, such as "!1AMT00", in received. A frame ends at its end mark.
 */
package devices.onkyo;

import devices.common.Accept;
import devices.common.Received;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OnkyoStandIn {

    private final ServerSocket server;
    private final Received received = new Received(this);

    public OnkyoStandIn(int port) throws IOException {
        server = Accept.serve(new ServerSocket(port, 5, InetAddress.getLoopbackAddress()), "Onkyo stand-in", this::read);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (!"ISCP".equals(new String(magic, StandardCharsets.US_ASCII))) return;
                int headerSize = in.readInt();
                int dataSize = in.readInt();
                in.readFully(new byte[headerSize - 12]);
                // The message ends at its end mark (CR, LF or EOF), which may come before the
                // declared data size.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < dataSize; i++) {
                    int c = in.read();
                    if (c < 0 || c == '\r' || c == '\n' || c == 0x1a) break;
                    sb.append((char) c);
                }
                received.add(sb.toString());
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean awaitReceived(String message, long timeoutMillis) throws InterruptedException {
        return received.awaitEqual(message, timeoutMillis);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
