/*
 * Request for the directory listing of a path, parsed into a Directory by a
 * DirectoryContentHandler when load runs.
 */
package com.cydero.remot.wifi.vlc.network.http;

import android.net.Uri;

import com.cydero.remot.wifi.vlc.model.Directory;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.content.DirectoryContentHandler;

public final class BrowseVlcRequest
        extends VlcRequest<Directory>
{
    BrowseVlcRequest(VlcAuthority authority, String dir)
    {
        // The path is percent-encoded whole, slashes included, so "/a b" becomes %2Fa%20b.
        super(authority, "/requests/browse.json?dir=" + Uri.encode(dir));
    }

    @Override
    public RemoteObject<Directory> load() {
        return load(new DirectoryContentHandler());
    }
}
