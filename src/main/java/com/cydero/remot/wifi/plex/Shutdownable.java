/*
 * Contract for a component that can be stopped and asked whether it has been.
 */
package com.cydero.remot.wifi.plex;

public interface Shutdownable {
    void shutdown();
    boolean isShutdown();
}
