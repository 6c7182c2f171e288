/*
 * Turns one remote key press into a call on the Plex command sender held by the remote, and
 * registers itself as that sender's failure callback so that errors from asynchronous sends come
 * back through publishFailure. Only the first parameter is read. The volume and mute keys also
 * update the volume and mute state stored on the remote before sending the resulting level. Keys
 * with no mapping are reported through publishFailure instead of being thrown.
 */
package com.cydero.remot.wifi.plex.control;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.plex.control.commandsender.CommandSenderImpl;
import com.cydero.remot.wifi.plex.control.commandsender.httpclient.AsyncFailureCallback;

public class WiFiKeyAction extends RemoteAction<WifiFeature, Void, Void, Void> implements AsyncFailureCallback {

    public WiFiKeyAction(WifiFeature... params) {
        super(null, null, params);
    }

    @Override
    public void execute(WifiFeature... params) throws Exception {
        // A null or empty parameter array does nothing at all: no command is sent and no failure
        // is published.
        if (params != null && params.length > 0) {
            WifiFeature key = params[0];
            CommandSenderImpl cmd = ((PlexWiFiRemote) wifiRemote).getRemoteControlPoint();
            // The callback must be set before the command is sent so that failures of this request
            // reach onFailure. It replaces any callback set earlier on the shared sender, so later
            // failures go to the most recent action.
            cmd.setAsyncFailureCallback(this);
            switch (key) {
                case KEY_PLAY:
                    cmd.play();
                    break;
                case KEY_PAUSE:
                    cmd.pause();
                    break;
                case KEY_FAST_BACKWARD:
                    cmd.rewind();
                    break;
                case KEY_FAST_FORWARD:
                    cmd.fastForward();
                    break;
                case KEY_ARROW_DOWN:
                    cmd.down();
                    break;
                case KEY_ARROW_UP:
                    cmd.up();
                    break;
                case KEY_ARROW_LEFT:
                    cmd.left();
                    break;
                case KEY_ARROW_RIGHT:
                    cmd.right();
                    break;
                case KEY_INSTANT_REPLAY:
                    cmd.stepBack();
                    break;
                case KEY_SELECT:
                    cmd.select();
                    break;
                case KEY_BACK:
                    cmd.back();
                    break;
                case KEY_INFO:
                    cmd.showCodecInfo();
                    break;
                case KEY_MENU:
                    cmd.showMenu();
                    break;
                case KEY_STOP:
                    cmd.stop();
                    break;
                case KEY_NEXT_TRACK:
                    cmd.skipNext();
                    break;
                case KEY_PREV_TRACK:
                    cmd.skipPrevious();
                    break;
                case KEY_VOLUME_UP:
                    // Volume rises in steps of 4 while the stored level is at most 96, then in
                    // steps of 1 up to 100. For example, 95 becomes 99, then 100, and at 100
                    // nothing is sent. The stored value is written first and then read back, so
                    // the sender gets the new level.
                    if(((PlexWiFiRemote)wifiRemote).getVolume() <= 96) {
                        ((PlexWiFiRemote)wifiRemote).setStoredVolume(((PlexWiFiRemote)wifiRemote).getVolume() + 4);
                        cmd.setVolume(((PlexWiFiRemote)wifiRemote).getVolume());
                    } else if(((PlexWiFiRemote)wifiRemote).getVolume() <= 99){
                        ((PlexWiFiRemote)wifiRemote).setStoredVolume(((PlexWiFiRemote)wifiRemote).getVolume() + 1);
                        cmd.setVolume(((PlexWiFiRemote)wifiRemote).getVolume());
                    }
                    break;
                case KEY_VOLUME_DOWN:
                    // This mirrors volume up: steps of 4 down to 4 or above, then steps of 1. For
                    // example, 5 becomes 1, then 0, and at 0 nothing is sent.
                    if(((PlexWiFiRemote)wifiRemote).getVolume() >= 4) {
                        ((PlexWiFiRemote)wifiRemote).setStoredVolume(((PlexWiFiRemote)wifiRemote).getVolume() - 4);
                        cmd.setVolume(((PlexWiFiRemote) wifiRemote).getVolume());
                    } else if(((PlexWiFiRemote)wifiRemote).getVolume() >= 1) {
                        ((PlexWiFiRemote)wifiRemote).setStoredVolume(((PlexWiFiRemote)wifiRemote).getVolume() - 1);
                        cmd.setVolume(((PlexWiFiRemote) wifiRemote).getVolume());
                    }
                    break;
                case KEY_MUTE:
                    // Muting sends level 0 but leaves the stored volume as it is, so unmuting
                    // sends the earlier level again.
                    if (!((PlexWiFiRemote)wifiRemote).isMuted()) {
                        ((PlexWiFiRemote)wifiRemote).setMuted(true);
                        cmd.setVolume(0);
                    } else {
                        ((PlexWiFiRemote)wifiRemote).setMuted(false);
                        cmd.setVolume(((PlexWiFiRemote)wifiRemote).getVolume());
                    }
                    break;
                default:
                    // The key's name becomes the exception message, and the failure is published
                    // instead of being thrown to the caller of execute.
                    publishFailure(new UnsupportedOperationException(key.name()));
                    break;
            }
        }
    }

    /**
     * Receives failures that the command sender reports asynchronously once execute has registered
     * this action, and publishes them the same way as unmapped keys.
     */
    @Override
    public void onFailure(Throwable exception) {
        publishFailure(exception);
    }
}
