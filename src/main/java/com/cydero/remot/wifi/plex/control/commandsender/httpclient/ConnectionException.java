/*
 * Checked IOException subtype for HTTP command failures that carries only a message, with no
 * underlying cause attached.
 */
package com.cydero.remot.wifi.plex.control.commandsender.httpclient;

import java.io.IOException;

public class ConnectionException extends IOException {

    private static final long serialVersionUID = 1L;

    public ConnectionException() {
        super();
    }

    public ConnectionException(String detailMessage) {
        super(detailMessage);
    }

}
