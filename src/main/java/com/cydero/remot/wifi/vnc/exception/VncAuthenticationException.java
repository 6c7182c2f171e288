package com.cydero.remot.wifi.vnc.exception;

import java.io.IOException;

/** The VNC server refused the password, or asked for a security type this client lacks. */
public class VncAuthenticationException extends IOException {

    public VncAuthenticationException(String message) {
        super(message);
    }
}
