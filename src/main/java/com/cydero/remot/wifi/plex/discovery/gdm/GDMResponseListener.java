package com.cydero.remot.wifi.plex.discovery.gdm;

public interface GDMResponseListener {
    void onGDMResponse(GDMResponseMessage message);
}
