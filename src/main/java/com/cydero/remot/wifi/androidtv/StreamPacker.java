package com.cydero.remot.wifi.androidtv;

import java.nio.ByteBuffer;

/**
 * Encodes the packets a remote sends: a 4-byte header (protocol version, packet type, body length
 * as two big-endian bytes) and the body.
 */
public class StreamPacker extends StreamPackager {
    static final byte PROTOCOL_VERSION = 1;

    static final byte TYPE_CONFIGURE = 0;
    static final byte TYPE_KEY_EVENT = 2;
    static final byte TYPE_PING = 4;
    static final byte TYPE_PONG = 5;
    static final byte TYPE_CONFIGURE_SUCCESS = 7;
    static final byte TYPE_CONFIGURE_FAILURE = 8;
    static final byte TYPE_SHOW_IME = 9;
    static final byte TYPE_HIDE_IME = 10;
    static final byte TYPE_START_VOICE = 11;
    static final byte TYPE_STOP_VOICE = 12;

    public static final byte[] ENCODED_PACKET_PONG = packet(TYPE_PONG, new byte[0]);

    static byte[] packet(byte type, byte[] body) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + body.length);
        buffer.put(PROTOCOL_VERSION).put(type).putShort((short) body.length).put(body);
        return buffer.array();
    }

    /** action 0 is key down, 1 key up (Android's KeyEvent actions). */
    public byte[] encodeKeyEvent(int action, int keyCode) {
        return packet(TYPE_KEY_EVENT, ByteBuffer.allocate(8).putInt(action).putInt(keyCode).array());
    }

    public byte[] encodeConfigure(int width, int height, String deviceName) {
        byte[] name = deviceName.getBytes();
        return packet(TYPE_CONFIGURE, ByteBuffer.allocate(12 + name.length).putInt(width).putInt(height)
                .putInt(name.length).put(name).array());
    }
}
