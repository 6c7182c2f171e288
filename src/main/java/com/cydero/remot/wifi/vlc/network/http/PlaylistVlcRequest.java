/*
 * Request for the server playlist filtered by a search string, parsed into a Playlist by a
 * PlaylistContentHandler when load runs.
 */
package com.cydero.remot.wifi.vlc.network.http;

import android.net.Uri;

import com.cydero.remot.wifi.vlc.model.Playlist;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.content.PlaylistContentHandler;
import com.cydero.remot.wifi.vlc.network.http.content.loader.PlaylistLoader;

public final class PlaylistVlcRequest
        extends VlcRequest<Playlist>
{
    PlaylistVlcRequest(VlcAuthority authority, String search)
    {
        // The search text is percent-encoded, so "a&b" arrives as a%26b rather than starting a new
        // query parameter.
        super(authority, "/requests/playlist.json?search=" + Uri.encode(search));
    }

    @Override
    public RemoteObject<Playlist> load() {
        return load(new PlaylistContentHandler());
    }

    @Override
    protected PlaylistLoader getLoader(Uri uri) {
        return null;
    }
}
