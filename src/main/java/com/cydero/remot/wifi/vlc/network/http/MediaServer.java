/*
 * Entry point for one server: it holds the authority and hands out a new request object on every
 * call, for status, playlist search, directory browsing and artwork. Because nothing is cached,
 * state that a command sets on a status request, such as the playlist flag or added delay, stays
 * with that one request.
 */
package com.cydero.remot.wifi.vlc.network.http;

import android.net.Uri;

public final class MediaServer
{
    private final VlcAuthority mAuthority;

    public MediaServer(VlcAuthority authority)
    {
        this.mAuthority = authority;
    }

    public String getAuthority()
    {
        return this.mAuthority.authority;
    }

    public StatusVlcRequest status() {
        return new StatusVlcRequest(this.mAuthority);
    }

    /**
     * Ignores the stored authority and targets the given URI directly.
     */
    public StatusVlcRequest status(Uri uri) {
        return new StatusVlcRequest(uri);
    }

    public PlaylistVlcRequest playlist(String query) {
        return new PlaylistVlcRequest(this.mAuthority, query);
    }

    public BrowseVlcRequest browse(String query) {
        return new BrowseVlcRequest(this.mAuthority, query);
    }

    public ImageVlcRequest image(Uri artworkURL) {
        return new ImageVlcRequest(artworkURL);
    }

    public ImageVlcRequest art() {
        return new ImageVlcRequest(this.mAuthority);
    }
}
