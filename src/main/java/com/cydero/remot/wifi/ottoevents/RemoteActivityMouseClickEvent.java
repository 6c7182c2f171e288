/*
 * Immutable event that names the clicked mouse button, left or right, through the nested enum.
 */
package com.cydero.remot.wifi.ottoevents;

public class RemoteActivityMouseClickEvent {

    public final ClickType type;

    public static enum ClickType {
        LEFT,
        RIGHT;
    }

    public RemoteActivityMouseClickEvent(ClickType type) {
        super();
        this.type = type;
    }

}
