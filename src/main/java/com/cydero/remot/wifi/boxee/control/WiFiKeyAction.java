/*
 * Translates one WifiFeature into a single command on the remote's control point. Navigation,
 * select and back keys become sendKeyPress calls with fixed numeric codes. Playback, volume and
 * mute keys call dedicated control-point methods instead. Any feature not listed in the switch is
 * rejected through publishFailure.
 */
package com.cydero.remot.wifi.boxee.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.boxee.BoxeeWiFiRemote;
import com.cydero.remot.wifi.boxee.Remote;
import com.cydero.remot.wifi.control.RemoteAction;

/**
 * {@link RemoteAction} for sending non-typed boxee keypresses.
 * 
 * @invisible
 */
public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> {

        public WiFiKeyAction(WifiFeature... params) {
                super(null, null, params);
        }

        @Override
        public void execute(WifiFeature... params) throws Exception {
                // Only the first parameter is handled; with none, the method returns without
                // sending anything.
                if (params != null && params.length > 0) {
                        WifiFeature key = params[0];
                        Remote ctrlPt = ((BoxeeWiFiRemote) wifiRemote).getRemoteControlPoint();
                        // The hexadecimal codes below are passed straight to sendKeyPress, and
                        // this class does no further translation of them.
                        switch (key) {
                        case KEY_ARROW_UP:
                                ctrlPt.sendKeyPress(0x010E);
                                break;
                        case KEY_ARROW_DOWN:
                                ctrlPt.sendKeyPress(0x010F);
                                break;
                        case KEY_ARROW_LEFT:
                                ctrlPt.sendKeyPress(0x0110);
                                break;
                        case KEY_ARROW_RIGHT:
                                ctrlPt.sendKeyPress(0x0111);
                                break;
                        case KEY_SELECT:
                                ctrlPt.sendKeyPress(0x0100);
                                break;
                        case KEY_BACK:
                                ctrlPt.sendKeyPress(0x0113);
                                break;
                        case KEY_PLAY:
                        // Play and pause share one case and both call pause(), so either key sends
                        // the same command.
                        case KEY_PAUSE:
                                ctrlPt.pause();
                                break;
                        case KEY_STOP:
                                ctrlPt.stop();
                                break;
                        case KEY_NEXT_TRACK:
                                ctrlPt.next();
                                break;
                        case KEY_PREV_TRACK:
                                ctrlPt.prev();
                                break;
                        case KEY_VOLUME_DOWN:
                                // Volume moves in steps of 5 in either direction; changing the
                                // step size means changing both values.
                                ctrlPt.changeVolume(-5);
                                break;
                        case KEY_VOLUME_UP:
                                ctrlPt.changeVolume(5);
                                break;
                        case KEY_MUTE:
                                ctrlPt.mute();
                                break;
                        default:
                                // Unmapped features do not throw here; they are reported as an
                                // UnsupportedOperationException whose message is the constant's
                                // name.
                                publishFailure(new UnsupportedOperationException(key.name()));
                        }
                }
        }
}
