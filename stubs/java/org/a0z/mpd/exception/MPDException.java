/*
 * Stand-in for the MPD client library: an error from the server ("ACK [code@line] {cmd} message")
 * or from the connection. mErrorCode and mErrorMessage are read by callers. An ACK error is the
 * server refusing the command itself; a refused password (code 3) or permission (code 4) is an
 * access error instead.
 */
package org.a0z.mpd.exception;

public class MPDException extends Exception {

    public int mErrorCode;
    public String mErrorMessage;
    public static final int ERROR_PASSWORD = 3;
    public static final int ERROR_PERMISSION = 4;

    private boolean ackError;

    /** A connection-level error (not an ACK). */
    public MPDException(String message) {
        super(message);
        mErrorMessage = message;
        ackError = false;
    }

    /** Parses an "ACK [code@index] {command} message" line. */
    public static MPDException fromAck(String line) {
        MPDException e = new MPDException(line, false);
        int open = line.indexOf('['), at = line.indexOf('@');
        if (open >= 0 && at > open) {
            try {
                e.mErrorCode = Integer.parseInt(line.substring(open + 1, at));
            } catch (NumberFormatException ignored) {
            }
        }
        int brace = line.indexOf('}');
        e.mErrorMessage = brace >= 0 ? line.substring(brace + 1).trim() : line;
        e.ackError = e.mErrorCode != ERROR_PASSWORD && e.mErrorCode != ERROR_PERMISSION;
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
