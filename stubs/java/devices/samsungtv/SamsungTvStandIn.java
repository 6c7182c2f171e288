/*
 * Stand-in for a Samsung Smart TV (2007-2014; the TV is not here): listens on a loopback port for
 * the remote-control protocol of port 55000 (type byte, length-prefixed app name and payload,
 * base64 strings), asks no one but allows or denies new remotes as set, and keeps each key and
 * each text it receives. Its SSDP answer for the remote-control receiver comes from an SsdpResponder.
 */
package devices.samsungtv;

import devices.common.Accept;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SamsungTvStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final List<String> keys = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private volatile boolean allow = true;

    public SamsungTvStandIn() throws IOException {
        server = Accept.listen(0, "Samsung TV stand-in", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Whether the TV's user allows new remotes. */
    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public synchronized List<String> keys() {
        return new ArrayList<>(keys);
    }

    public synchronized List<String> texts() {
        return new ArrayList<>(texts);
    }

    private static int len(DataInputStream in) throws IOException {
        int lo = in.readUnsignedByte();
        return lo | (in.readUnsignedByte() << 8);
    }

    private static String b64(DataInputStream in) throws IOException {
        byte[] b = new byte[len(in)];
        in.readFully(b);
        return new String(Base64.getDecoder().decode(b), StandardCharsets.UTF_8);
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            boolean authorised = false;
            while (true) {
                int type = in.readUnsignedByte();
                in.readFully(new byte[len(in)]);
                byte[] payload = new byte[len(in)];
                in.readFully(payload);
                DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                if (!authorised && type == 0 && payload.length > 2 && (payload[0] & 0xFF) == 0x64) {
                    p.readUnsignedByte();
                    p.readUnsignedByte();
                    // the remote's address, id and name: read (a bad one ends the connection), not kept
                    b64(p);
                    b64(p);
                    b64(p);
                    authorised = allow;
                    reply(out, new byte[]{0x64, 0x00, (byte) (allow ? 1 : 0), 0x00});
                    if (!allow) {
                        return;
                    }
                } else if (authorised && type == 0 && payload.length > 3 && payload[0] == 0) {
                    p.readFully(new byte[3]);
                    String key = b64(p);
                    synchronized (this) {
                        keys.add(key);
                    }
                } else if (authorised && type == 1) {
                    p.readFully(new byte[2]);
                    String text = b64(p);
                    synchronized (this) {
                        texts.add(text);
                    }
                }
            }
        } catch (IOException e) {
            // remote gone
        }
    }

    private static void reply(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] app = "iapp.samsung".getBytes(StandardCharsets.UTF_8);
        b.write(2);
        b.write(app.length);
        b.write(0);
        b.write(app);
        b.write(payload.length);
        b.write(0);
        b.write(payload);
        out.write(b.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
