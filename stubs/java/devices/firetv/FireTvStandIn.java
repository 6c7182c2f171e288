/*
 * Stand-in for a Fire TV's ADB daemon over the network (the box is not here): listens on a loopback
 * port, asks each host to sign a token, takes the public key of a host it does not know when its
 * user allows that (a setting), checks signatures of known keys, and runs no shell: it keeps each
 * line written to a "shell:" stream and echoes nothing.
 */
package devices.firetv;

import devices.common.Accept;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

public class FireTvStandIn implements AutoCloseable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;

    private final ServerSocket server;
    private final List<PublicKey> knownKeys = new ArrayList<>();
    private final List<String> shellLines = new ArrayList<>();
    private volatile boolean allowNewKeys = true;

    public FireTvStandIn() throws IOException {
        this(0);
    }

    /** On the given port (ADB over the network listens on 5555). */
    public FireTvStandIn(int port) throws IOException {
        server = Accept.listen(port, "Fire TV adbd stand-in", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setAllowNewKeys(boolean allow) {
        allowNewKeys = allow;
    }

    public synchronized int knownKeyCount() {
        return knownKeys.size();
    }

    /** Lines written to shell streams, e.g. "input keyevent 3". */
    public synchronized List<String> shellLines() {
        return new ArrayList<>(shellLines);
    }

    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte x : data) {
            sum += x & 0xFF;
        }
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        out.write(b.array());
        out.flush();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            boolean online = false;
            int nextId = 100;
            StringBuilder pending = new StringBuilder();
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
                byte[] data = new byte[len];
                in.readFully(data);
                if (cmd == CNXN) {
                    send(out, AUTH, 1, 0, token);
                } else if (cmd == AUTH && a0 == 2) {
                    if (verifies(data, token)) {
                        online = true;
                        // The banner is fixed and names only the product, where a real adbd also
                        // lists the model, device and features.
                        send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=firetv;\0".getBytes(StandardCharsets.UTF_8));
                    } else {
                        new SecureRandom().nextBytes(token);
                        send(out, AUTH, 1, 0, token);
                    }
                } else if (cmd == AUTH && a0 == 3) {
                    if (!allowNewKeys) {
                        return;
                    }
                    synchronized (this) {
                        knownKeys.add(parseKey(data));
                    }
                    online = true;
                    send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=firetv;\0".getBytes(StandardCharsets.UTF_8));
                } else if (online && cmd == OPEN) {
                    send(out, OKAY, nextId++, a0, new byte[0]);
                } else if (online && cmd == WRTE) {
                    pending.append(new String(data, StandardCharsets.UTF_8));
                    int nl;
                    while ((nl = pending.indexOf("\n")) >= 0) {
                        synchronized (this) {
                            shellLines.add(pending.substring(0, nl));
                        }
                        pending.delete(0, nl + 1);
                    }
                    send(out, OKAY, a1, a0, new byte[0]);
                } else if (cmd == CLSE) {
                    send(out, CLSE, a1, a0, new byte[0]);
                }
            }
        } catch (Exception e) {
            // host gone
        }
    }

    /**
     * A key passes here when its RSA decryption of the signature merely ends in the token, where
     * adbd checks a PKCS#1 SHA-1 signature of the token.
     */
    private synchronized boolean verifies(byte[] signature, byte[] token) {
        for (PublicKey key : knownKeys) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, key);
                byte[] plain = c.doFinal(signature);
                if (plain.length >= token.length
                        && Arrays.equals(Arrays.copyOfRange(plain, plain.length - token.length, plain.length), token)) {
                    return true;
                }
            } catch (Exception e) {
                // another key
            }
        }
        return false;
    }

    /** The ADB key form: base64 of word count, n0inv, modulus words, R^2 words, exponent. */
    private static PublicKey parseKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.UTF_8).trim();
        byte[] raw = Base64.getMimeDecoder().decode(text.split(" ")[0].replace("\0", ""));
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] modulus = new byte[words * 4];
        for (int i = 0; i < words; i++) {
            int w = b.getInt();
            int at = modulus.length - 4 * (i + 1);
            modulus[at] = (byte) (w >>> 24);
            modulus[at + 1] = (byte) (w >>> 16);
            modulus[at + 2] = (byte) (w >>> 8);
            modulus[at + 3] = (byte) w;
        }
        b.position(b.position() + words * 4);
        int exponent = b.getInt();
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
