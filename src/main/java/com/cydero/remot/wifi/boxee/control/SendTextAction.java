/*
 * Types a whole string on the remote side by sending one key press per character, in order,
 * through the control point. Nothing is sent when no string is given.
 */
package com.cydero.remot.wifi.boxee.control;

import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.boxee.Remote;
import com.cydero.remot.wifi.control.RemoteAction;

/**
 * {@link RemoteAction} for sending typed text to boxee.
 * 
 * @invisible
 */
public class SendTextAction extends RemoteAction<String, Void, Void, Void> {

        public SendTextAction(String... params) {
                super(null, null, params);
        }

        @Override
        public void execute(String... params) throws Exception {
                if (params != null && params.length > 0) {
                        String text = params[0];
                        char[] kevs = text.toCharArray();

                        Remote ctrlPt = ((BoxeeWiFiRemote) wifiRemote).getRemoteControlPoint();
                        for (char c : kevs) {
                                // Each char is offset from 0xF100, so 'A' (0x41) is sent as
                                // 0xF141.
                                ctrlPt.sendKeyPress(0xF100 + c);
                        }
                }
        }

}
