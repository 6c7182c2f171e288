/*
 * Callback that receives the Throwable that made an asynchronous operation fail.
 */
package com.cydero.remot.wifi.plex.control.commandsender.httpclient;

public interface AsyncFailureCallback {
    public void onFailure(Throwable throwable);
}
