/*
 * Stand-in device base for line-based TCP protocols: listens on 127.0.0.1, greets each client,
 * answers each line through answer(), and records it in received once answered.
 */
package devices.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class LineStandIn {

    private final ServerSocket server;
    private final Received received = new Received(this);
    private final String separator;

    /** Port 0 takes any free port. Lines end with separator ("\n" or "\r"). */
    protected LineStandIn(int port, String separator) throws IOException {
        this.separator = separator;
        server = Accept.serve(new ServerSocket(port, 10, InetAddress.getLoopbackAddress()), getClass().getSimpleName(), this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            String greeting = greeting();
            if (greeting != null) {
                out.write(greeting.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (separator.indexOf(c) >= 0) {
                    if (line.length() == 0) continue;
                    String l = line.toString();
                    line.setLength(0);
                    String reply = answer(l);
                    received.add(l);
                    if (reply != null) {
                        out.write(reply.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sent to each client on connect; null sends nothing. */
    protected String greeting() {
        return null;
    }

    /** The answer to one line; null sends nothing. */
    protected abstract String answer(String line);

    public List<String> getReceived() {
        return received.list();
    }

    /** Waits up to timeoutMillis for a received line containing text. */
    public boolean awaitReceived(String text, long timeoutMillis) throws InterruptedException {
        return received.awaitContaining(text, timeoutMillis);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
