/*
 * Event value reporting whether the connection is now up or down.
 */
package com.cydero.remot.wifi.ottoevents;

public class AnyMoteConnectionEvent {

    public boolean connected = false;

    public AnyMoteConnectionEvent(boolean connected) {
        this.connected = connected;
    }

}
