/*
 * Forwards one prepared key event to the VNC connection: the key code and event stored at
 * construction are sent when execute runs, and execute ignores its arguments.
 */
package com.cydero.remot.wifi.vnc.control;

import android.view.KeyEvent;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;

public class KeyAction extends RemoteAction<Void, Void, Void, Void> {

    private int keyCode;
    private KeyEvent evt;

    public KeyAction (int keyCode, KeyEvent evt) {
        super(null, null, new Void[]{(Void) null});
        this.keyCode = keyCode;
        this.evt = evt;
    }


    @Override
    public void execute(Void... unused) throws Exception {

        VNCConnection rfbconn = ((VncClientWifiRemote)wifiRemote).getConnection();
        rfbconn.sendKeyEvent(keyCode, evt, false);

    }
}
