/*
 * Sends one string to the connected Plex client through the remote's CommandSenderImpl,
 * registering itself so asynchronous send failures are published as this action's failure.
 */
package com.cydero.remot.wifi.plex.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.plex.PlexWiFiRemote;
import com.cydero.remot.wifi.plex.control.commandsender.CommandSenderImpl;
import com.cydero.remot.wifi.plex.control.commandsender.httpclient.AsyncFailureCallback;

public class SendTextAction extends RemoteAction<String, Void, Void, Void> implements AsyncFailureCallback {
    public SendTextAction(String... text) {
        super(null, null, text);
    }

    @Override
    public void execute(String... params) throws Exception {
        // Null or empty parameters send nothing.
        if (params != null) {
            if (params.length > 0) {
                String text = params[0];
                // Null until a connect has succeeded, so this action needs one first.
                CommandSenderImpl cmd = ((PlexWiFiRemote) wifiRemote).getRemoteControlPoint();
                // Set before sending so an early failure reaches this action; it replaces any
                // earlier callback on the shared sender.
                cmd.setAsyncFailureCallback(this);
                cmd.sendText(text);
            }
        }
    }

    @Override
    public void onFailure(Throwable error) {
        publishFailure(error);
    }
}
