package com.cydero.remot.wifi.plex.discovery;

import com.cydero.remot.wifi.plex.model.PlexServer;

public interface PlexServerListener {
    /** Called with each server that answers discovery. */
    void onServerFound(PlexServer server);
}
