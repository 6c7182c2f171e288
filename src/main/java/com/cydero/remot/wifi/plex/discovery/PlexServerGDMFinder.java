package com.cydero.remot.wifi.plex.discovery;

import android.content.Context;

import com.cydero.remot.wifi.plex.discovery.gdm.GDMFinder;
import com.cydero.remot.wifi.plex.discovery.gdm.GDMResponseListener;
import com.cydero.remot.wifi.plex.discovery.gdm.GDMResponseMessage;
import com.cydero.remot.wifi.plex.model.PlexServer;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Finds Plex Media Servers over GDM (port 32414) and hands each one that answers "200 OK" with a
 * media-server content type to the listener.
 */
public class PlexServerGDMFinder implements PlexFinder, GDMResponseListener {

    public static final int GDM_SERVER_PORT = 32414;

    private final GDMFinder mGdmFinder;
    private volatile PlexServerListener mListener;

    private PlexServerGDMFinder(GDMFinder gdmFinder) {
        mGdmFinder = gdmFinder;
        mGdmFinder.setGdmResponseListener(this);
    }

    /** The context is not used; it may be null. */
    public static PlexServerGDMFinder newInstance(Context context, InetAddress broadcastAddress) throws SocketException {
        return new PlexServerGDMFinder(new GDMFinder(broadcastAddress, GDM_SERVER_PORT));
    }

    @Override
    public void find() {
        mGdmFinder.find();
    }

    @Override
    public void setListener(PlexServerListener listener) {
        mListener = listener;
    }

    @Override
    public void onGDMResponse(GDMResponseMessage message) {
        String type = message.getHeader("Content-Type");
        String port = message.getHeader("Port");
        if (!message.isOk() || type == null || !type.contains("media-server") || port == null) {
            return;
        }
        PlexServerListener listener = mListener;
        if (listener != null) {
            try {
                listener.onServerFound(new PlexServer(message.getHeader("Name"), message.getHeader("Resource-Identifier"),
                        message.getAddress().getHostAddress(), Integer.parseInt(port.trim())));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    @Override
    public void shutdown() {
        mGdmFinder.shutdown();
    }

    @Override
    public boolean isShutdown() {
        return mGdmFinder.isShutdown();
    }
}
