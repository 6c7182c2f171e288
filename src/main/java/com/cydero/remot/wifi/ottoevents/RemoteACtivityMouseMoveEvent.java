/*
 * Immutable event carrying a cursor position as two integer coordinates.
 */
package com.cydero.remot.wifi.ottoevents;

public class RemoteACtivityMouseMoveEvent {

    public final int cursorX, cursorY;

    public RemoteACtivityMouseMoveEvent(int cursorX, int cursorY) {
        super();
        this.cursorX = cursorX;
        this.cursorY = cursorY;
    }

}
