/*
 * Opens and drives a TCP session with a TV's remote-control receiver. create connects, sends the
 * registration packet and reads replies until one settles the outcome; the returned session then
 * sends keys and text over the same socket. send assembles each outgoing packet in memory and
 * writes it whole, and readPacket returns only the payload of an incoming packet, which create
 * inspects. After create succeeds the caller owns the socket and ends it with destroy.
 */
package com.cydero.remot.wifi.samsungtv.rmt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

/**
 * A session with a Samsung TV's remote-control port (55000). Each packet is a type byte, the
 * application name and a payload, both length-prefixed (16-bit little-endian); strings in a
 * payload are base64 text, likewise prefixed. The TV asks its user to allow a new remote and
 * answers with allowed, denied or a timeout.
 */
public class RemoteSession {
    private static final String APP_STRING = "iphone.iapp.samsung";
    private static final int ALLOWED = 1;
    private static final int DENIED = 0;
    /**
     * Applies to every read on this socket, including the wait while the TV asks its user, and
     * stays set after create returns.
     */
    private static final int TIMEOUT_MS = 30000;

    public final Socket socket;
    private final OutputStream out;

    private RemoteSession(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /**
     * On any failure the socket is closed before the exception leaves, so only a returned session
     * holds an open socket.
     */
    public static RemoteSession create(String applicationName, String uniqueId, String host, int port)
            throws IOException, ConnectionDeniedException, TimeoutException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(TIMEOUT_MS);
            RemoteSession session = new RemoteSession(socket);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(0x64);
            payload.write(0x00);
            // Each string is base64 text in UTF-8 behind a 16-bit length. The local address sent
            // is the one this socket is bound to on the TV's network.
            writeString(payload, base64(socket.getLocalAddress().getHostAddress()));
            writeString(payload, base64(uniqueId));
            writeString(payload, base64(applicationName));
            session.send(0x00, payload.toByteArray());

            InputStream in = socket.getInputStream();
            while (true) {
                byte[] reply = readPacket(in);
                // These checks read the payload's bytes, not the packet's type byte, which
                // readPacket drops. A payload starting with 0x64 whose third byte is neither
                // ALLOWED nor DENIED, or any other payload, keeps the loop reading.
                if (reply.length >= 4 && (reply[0] & 0xFF) == 0x64) {
                    if (reply[2] == ALLOWED) {
                        return session;
                    }
                    if (reply[2] == DENIED) {
                        throw new ConnectionDeniedException();
                    }
                } else if (reply.length >= 1 && (reply[0] & 0xFF) == 0x65) {
                    throw new TimeoutException("The TV did not answer in time");
                }
                // 0x0A: the TV is still asking its user
            }
        } catch (SocketTimeoutException e) {
            socket.close();
            throw new TimeoutException("The TV did not answer in time");
        } catch (IOException | ConnectionDeniedException | TimeoutException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void writeString(ByteArrayOutputStream out, String s) {
        writeBytes(out, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lengths go low byte first and must fit in 16 bits; a 300-byte string is preceded by 0x2C
     * 0x01.
     */
    private static void writeBytes(ByteArrayOutputStream out, byte[] b) {
        out.write(b.length & 0xFF);
        out.write((b.length >> 8) & 0xFF);
        out.write(b, 0, b.length);
    }

    private static byte[] readPacket(InputStream in) throws IOException {
        // The wrapper does no buffering, so it takes no bytes past this packet and the next call
        // starts where this one stopped.
        DataInputStream data = new DataInputStream(in);
        // The type byte and the application name are read only to get past them to the payload.
        data.readUnsignedByte();
        byte[] app = new byte[readLength(data)];
        data.readFully(app);
        byte[] payload = new byte[readLength(data)];
        data.readFully(payload);
        return payload;
    }

    private static int readLength(DataInputStream in) throws IOException {
        int lo = in.readUnsignedByte();
        int hi = in.readUnsignedByte();
        return lo | (hi << 8);
    }

    /**
     * Synchronized so that packets from concurrent sendKey and sendText calls are written one
     * after another and never interleave.
     */
    private synchronized void send(int type, byte[] payload) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(type);
        writeString(packet, APP_STRING);
        writeBytes(packet, payload);
        out.write(packet.toByteArray());
        out.flush();
    }

    /** Sends one key; false when the connection is gone. */
    public boolean sendKey(Key key) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0x00);
        payload.write(0x00);
        payload.write(0x00);
        writeString(payload, base64(key.name()));
        try {
            send(0x00, payload.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Types text into the TV's current text field. */
    public boolean sendText(String text) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0x01);
        payload.write(0x00);
        writeString(payload, base64(text));
        try {
            send(0x01, payload.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after the peer drops the link, so only a close on this
        // side makes this false.
        return socket.isConnected() && !socket.isClosed();
    }

    public void destroy() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
