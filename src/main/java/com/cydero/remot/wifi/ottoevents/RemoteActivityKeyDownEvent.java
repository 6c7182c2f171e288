/*
 * Immutable event carrying a key-down code together with an Android KeyEvent instance.
 */
package com.cydero.remot.wifi.ottoevents;

import android.view.KeyEvent;

public class RemoteActivityKeyDownEvent {


    public final int keyCode;
    public final KeyEvent event;

    public RemoteActivityKeyDownEvent(int keyCode, KeyEvent event) {
        super();
        this.event = event;
        this.keyCode = keyCode;
    }

}
