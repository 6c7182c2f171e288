package com.cydero.remot.wifi.androidtv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class StreamPackager {
    static final int MAX_PACKET_SIZE = 65536;

    static final int RC_CONNECTION_CLOSED = -5;
    
    public static int readPacket(InputStream inStream, byte[] recBuf)
            throws IOException {
        int totalLength = -2;

        // The packet is always big-endian. The length is given in the final
        // two
        // bytes of the header. There may be more bytes than that in recBuf,
        // and we only want to read one packet, so don't read more than is
        // indicated in the packet header.
        if (recBuf.length >= 4) {
            int recLength = readExactly(inStream, recBuf, 0, 4);
            
            if (RC_CONNECTION_CLOSED == recLength) {
            	totalLength = RC_CONNECTION_CLOSED;
            } else {
	            int bodyLength = ((recBuf[2] & 0xFF) << 8)
	                    | (recBuf[3] & 0xFF);
	
	            boolean tooBig = false;
	            if (recBuf.length < bodyLength + 4) {
	                // Buffer isn't big enough. Allocate one that is.
	                recBuf = new byte[bodyLength + 4];
	                tooBig = true;
	            }
	
	            recLength = readExactly(inStream, recBuf, 4, bodyLength);
	
	            // An oversized packet is consumed but still reported as -2
	            if (RC_CONNECTION_CLOSED == recLength) {
	            	totalLength = RC_CONNECTION_CLOSED;
	            } else if (!tooBig) {
	            	totalLength = bodyLength + 4;
	            }
            }
        }
        return totalLength;
    }

    private static int readExactly(InputStream inStream, byte[] recBuf,
            int recBufOffset, int bodyLength) throws IOException {
        // Keep reading until the requested number of bytes has arrived
        int bytesRead;
        int totalRead = 0;
        int remainingBytes = bodyLength;
        while (totalRead < bodyLength) {
            bytesRead = inStream.read(recBuf, recBufOffset
                    + totalRead, remainingBytes);
            if (bytesRead < 0) {
            	totalRead = RC_CONNECTION_CLOSED;
                break;
            }
            totalRead += bytesRead;
            remainingBytes -= bytesRead;
        }

        return totalRead;
    }
    
    static String getString(ByteBuffer body) {
        CharSequence cs = getCharSequence(body);
        return cs == null ? null : cs.toString();
    }

    static CharSequence getCharSequence(ByteBuffer body) {
        if (!body.hasRemaining()) {
            return null;
        }
        final int length = body.getInt();
        if (length > body.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        body.get(bytes, 0, length);
        return new String(bytes);
    }
}
