/*
 * Contract for sending command URLs over HTTP, either returning the response body or discarding
 * it, plus shutdown.
 */
package com.cydero.remot.wifi.plex.control.commandsender.httpclient;

import com.cydero.remot.wifi.plex.Shutdownable;

public interface CommandHttpClient extends Shutdownable {

    public String execute(String url) throws ConnectionException,
            IllegalArgumentException;
    
    public void executeAndConsume(String uri) throws ConnectionException,
            IllegalArgumentException;

    public void shutdown();

}
