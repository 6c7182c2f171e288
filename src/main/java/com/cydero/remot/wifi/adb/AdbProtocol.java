/*
 * Frames and parses single ADB messages. message() builds the bytes to write, and read() blocks on
 * a stream until one whole message has arrived.
 */
package com.cydero.remot.wifi.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ADB messages: a 24-byte little-endian header (command, two arguments, payload length, payload
 * byte sum, command ^ 0xFFFFFFFF) and the payload.
 */
public final class AdbProtocol {
    public static final int CMD_CNXN = 0x4e584e43;
    public static final int CMD_AUTH = 0x48545541;
    public static final int CMD_OPEN = 0x4e45504f;
    public static final int CMD_OKAY = 0x59414b4f;
    public static final int CMD_CLSE = 0x45534c43;
    public static final int CMD_WRTE = 0x45545257;

    public static final int AUTH_TYPE_TOKEN = 1;
    public static final int AUTH_TYPE_SIGNATURE = 2;
    public static final int AUTH_TYPE_RSA_PUBLIC = 3;

    public static final int CONNECT_VERSION = 0x01000000;
    public static final int CONNECT_MAXDATA = 4096;

    private AdbProtocol() {
    }

    public static byte[] message(int command, int arg0, int arg1, byte[] payload) {
        // A null payload is sent as length 0 with a zero sum.
        int length = payload == null ? 0 : payload.length;
        ByteBuffer b = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // Bytes count as unsigned. A payload of 0xFF, 0x01 sums to 256, not 0.
            sum += payload[i] & 0xFF;
        }
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (payload != null) {
            b.put(payload);
        }
        return b.array();
    }

    public static final class Message {
        public final int command;
        public final int arg0;
        public final int arg1;
        public final byte[] payload;

        Message(int command, int arg0, int arg1, byte[] payload) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.payload = payload;
        }
    }

    public static Message read(InputStream in) throws IOException {
        // readFully blocks until the buffer is full and throws EOFException when the stream ends
        // first.
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[24];
        data.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt();
        int arg0 = b.getInt();
        int arg1 = b.getInt();
        int length = b.getInt();
        // The payload sum is read past and not checked.
        b.getInt();
        int magic = b.getInt();
        // The 1 MiB cap keeps a corrupt length from forcing a huge allocation.
        if (magic != ~command || length < 0 || length > 1024 * 1024) {
            throw new IOException("Bad ADB message");
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return new Message(command, arg0, arg1, payload);
    }
}
