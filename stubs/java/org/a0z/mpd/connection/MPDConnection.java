/*
 * Stand-in for the MPD client library: a connection speaking MPD's line protocol (greeting
 * "OK MPD x.y.z", command lines answered by "key: value" lines ending in "OK" or "ACK ...").
 */
package org.a0z.mpd.connection;

import org.a0z.mpd.MPDCommand;
import org.a0z.mpd.exception.MPDException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class MPDConnection {

    private final int readTimeout;
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    protected MPDConnection(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** Opens the socket, reads the greeting and, when a password is given, sends it. */
    public synchronized void connect(InetAddress address, int port, String password) throws IOException, MPDException {
        disconnect();
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address, port), Math.max(readTimeout, 1000));
        s.setSoTimeout(readTimeout > 0 ? Math.max(readTimeout, 1000) : 0);
        socket = s;
        in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        out = s.getOutputStream();
        String greeting = in.readLine();
        if (greeting == null || !greeting.startsWith("OK MPD")) {
            disconnect();
            throw new IOException("Not an MPD server: " + greeting);
        }
        if (password != null) {
            sendCommand(new MPDCommand("password", password));
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
    }

    /** Sends one command and returns the answer lines before "OK"; an ACK throws MPDException. */
    public synchronized List<String> sendCommand(MPDCommand command) throws IOException, MPDException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        out.write((command.toLine() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.equals("OK")) {
                return lines;
            }
            if (line.startsWith("ACK")) {
                throw MPDException.fromAck(line);
            }
            lines.add(line);
        }
        disconnect();
        throw new IOException("Connection closed");
    }
}
