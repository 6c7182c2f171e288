/*
 * Checks each incoming packet's header, reads its body fields by packet type and calls the
 * matching command listener method. The return value lets the caller tell a handled packet, which
 * returns its type byte, from a rejected one, which returns a negative code.
 */
package com.cydero.remot.wifi.androidtv;

import android.view.inputmethod.EditorInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** Parses the packets a TV sends (see {@link StreamPacker}) and hands each to the command listener. */
class AndroidTvStreamManager {
    static final int RC_BAD_VERSION = -3;
    static final int RC_BAD_PACKET = -4;

    private final OnClientCommandListener mListener;

    AndroidTvStreamManager(OnClientCommandListener listener) {
        mListener = listener;
    }

    /** Returns the packet type, or a negative code for a packet that could not be read. */
    int parse(byte[] packet) {
        // The header alone is four bytes (version, type and two length bytes), so a shorter packet
        // cannot be read at all.
        if (packet.length < 4) {
            mListener.badPacket("short packet");
            return RC_BAD_PACKET;
        }
        byte version = packet[0];
        if (version != StreamPacker.PROTOCOL_VERSION) {
            mListener.badPacketVersion(version);
            return RC_BAD_VERSION;
        }
        // The body is every byte after the header; the length bytes are not checked, and ints are
        // read big-endian.
        ByteBuffer body = ByteBuffer.wrap(packet, 4, packet.length - 4);
        try {
            switch (packet[1]) {
                case StreamPacker.TYPE_PING:
                    mListener.onPing();
                    break;
                case StreamPacker.TYPE_CONFIGURE_SUCCESS:
                    mListener.configureSuccess(body.getInt(), StreamPackager.getString(body));
                    break;
                case StreamPacker.TYPE_CONFIGURE_FAILURE:
                    mListener.configureFailure(body.getInt());
                    break;
                case StreamPacker.TYPE_SHOW_IME:
                    EditorInfo info = new EditorInfo();
                    info.inputType = body.getInt();
                    // The restarting flag is optional: a body of 00 00 00 01 gives inputType 1 and
                    // restarting false, while a trailing 01 would make it true.
                    mListener.showIme(info, body.hasRemaining() && body.get() != 0);
                    break;
                case StreamPacker.TYPE_HIDE_IME:
                    mListener.hideIme();
                    break;
                case StreamPacker.TYPE_START_VOICE:
                    mListener.startVoice();
                    break;
                case StreamPacker.TYPE_STOP_VOICE:
                    mListener.stopVoice();
                    break;
                default:
                    mListener.badPacket("unknown type " + packet[1]);
                    return RC_BAD_PACKET;
            }
        } catch (BufferUnderflowException e) {
            mListener.badPacket("truncated packet");
            return RC_BAD_PACKET;
        }
        // Only known, non-negative type values reach this line, so a result here never matches
        // either negative code.
        return packet[1];
    }
}
