/*
 * Maps a WifiFeature to a key press on the VNC connection. Only KEY_ARROW_UP is handled, and every
 * other feature is reported through publishFailure with its enum name.
 */
package com.cydero.remot.wifi.vnc.control;

import android.view.KeyEvent;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.vnc.VncClientWifiRemote;
import com.cydero.remot.wifi.vnc.connection.VNCConnection;
import com.cydero.remot.wifi.vnc.input.MetaKeyBean;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {

    public WiFiKeyAction(WifiFeature... args) {
        super(null, null, args);
    }

    @Override
    public void execute(WifiFeature... args) throws Exception {
        if (args == null || args.length <= 0) {
            return;
        }


        WifiFeature wiFiKeyCommand = args[0];

        VNCConnection rfbconn = ((VncClientWifiRemote)wifiRemote).getConnection();
        KeyEvent downEv;
        // A null first argument throws NullPointerException here, because switching on a null enum
        // does.
        switch (wiFiKeyCommand) {
             case KEY_ARROW_UP:

                // Meta state comes from the arrow key's own meta flags, not from the remote's
                // current key flags as in ExtraKeyAction.
                downEv = new KeyEvent(System.currentTimeMillis(),System.currentTimeMillis(),KeyEvent.ACTION_DOWN,
                        MetaKeyBean.keyArrowUp.getKeySym(),0,MetaKeyBean.keyArrowUp.getMetaFlags());
                 rfbconn.sendKeyEvent(downEv.getKeyCode(),downEv,true);
                break;
            default:
                publishFailure(new UnsupportedOperationException(wiFiKeyCommand.name()));
                break;

        }

    }
}
