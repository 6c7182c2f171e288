package org.a0z.mpd.exception;

/**
 * Stand-in for the MPD client library: an error from the server ("ACK [code@line] {cmd} message")
 * or from the connection. mErrorCode and mErrorMessage are read by callers.
 */
public class MPDException extends Exception {

    public int mErrorCode;
    public String mErrorMessage;
    private final boolean ackError;

    /** A connection-level error (not an ACK). */
    public MPDException(String message) {
        super(message);
        mErrorMessage = message;
        ackError = false;
    }

    /** Parses an "ACK [code@index] {command} message" line. */
    public static MPDException fromAck(String line) {
        MPDException e = new MPDException(line, true);
        int open = line.indexOf('['), at = line.indexOf('@');
        if (open >= 0 && at > open) {
            try {
                e.mErrorCode = Integer.parseInt(line.substring(open + 1, at));
            } catch (NumberFormatException ignored) {
            }
        }
        int brace = line.indexOf('}');
        e.mErrorMessage = brace >= 0 ? line.substring(brace + 1).trim() : line;
        return e;
    }

    private MPDException(String message, boolean ack) {
        super(message);
        mErrorMessage = message;
        ackError = ack;
    }

    public boolean isACKError() {
        return ackError;
    }
}
