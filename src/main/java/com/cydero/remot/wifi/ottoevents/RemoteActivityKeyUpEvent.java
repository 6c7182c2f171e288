/*
 * Immutable event carrying a key-up code together with an Android KeyEvent instance.
 */
package com.cydero.remot.wifi.ottoevents;

import android.view.KeyEvent;

public class RemoteActivityKeyUpEvent {

    public final int keyCode;
    public final KeyEvent event;

    public RemoteActivityKeyUpEvent(int keyCode, KeyEvent event) {
        super();
        this.event = event;
        this.keyCode = keyCode;
    }

}
