/*
 * Sends one typed character to the control point held by the remote. The character arrives as the
 * first action parameter and is passed unchanged to sendCharPress.
 */
package com.cydero.remot.wifi.boxee.control;

import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.boxee.Remote;
import com.cydero.remot.wifi.control.RemoteAction;

/**
 * {@link RemoteAction} for sending a typed letter or digit.
 * 
 * @invisible
 */
public class CharKeyAction extends RemoteAction<Character, Void, Void, Void> {

        public CharKeyAction(Character... params) {
                super(null, null, params);
        }

        @Override
        public void execute(Character... params) throws Exception {
                // With no parameters nothing is sent, and any parameters after the first are
                // ignored.
                if (params != null && params.length > 0) {
                        Character charKey = params[0];

                        Remote ctrlPt = ((BoxeeWiFiRemote) wifiRemote).getRemoteControlPoint();
                        ctrlPt.sendCharPress(charKey.charValue());
                }
        }

}
