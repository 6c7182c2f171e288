/*
 * Shuts down the Plex finder passed to it when run; only the first finder given is used.
 */
package com.cydero.remot.wifi.plex.control;

import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.plex.discovery.PlexFinder;

public class StopDiscoveryAction extends RemoteAction<PlexFinder, Void, Void, Void> {
    public StopDiscoveryAction(PlexFinder... finders) {
        super(null, null, finders);
    }

    @Override
    public void execute(PlexFinder... params) throws Exception {
        params[0].shutdown();
    }
}
