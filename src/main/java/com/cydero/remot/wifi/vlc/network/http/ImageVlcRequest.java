/*
 * Fetches artwork as a Bitmap either from an explicit URI or from the /art path on the server
 * authority; read and load both decode through a new BitmapContentHandler.
 */
package com.cydero.remot.wifi.vlc.network.http;

import android.graphics.Bitmap;
import android.net.Uri;

import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.content.BitmapContentHandler;

import java.io.IOException;

public final class ImageVlcRequest
        extends VlcRequest<Bitmap>
{
    ImageVlcRequest(Uri uri)
    {
        super(uri);
    }

    ImageVlcRequest(VlcAuthority authority) {
        super(authority, "/art");
    }

    @Override
    public Bitmap read()
            throws IOException
    {
        return super.read(new BitmapContentHandler());
    }

    @Override
    public RemoteObject<Bitmap> load() throws IOException {
        return load(new BitmapContentHandler());
    }
}
