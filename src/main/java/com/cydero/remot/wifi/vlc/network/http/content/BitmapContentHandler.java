/*
 * Decodes an HTTP response body into a Bitmap with two-second timeouts, reading through a
 * BlockingFilterInputStream. A body that BitmapFactory cannot decode is reported as an IOException
 * instead of being returned as null.
 */
package com.cydero.remot.wifi.vlc.network.http.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

public class BitmapContentHandler extends ContentHandler {

	private static final int TIMEOUT = 2000;

	@Override
	public Bitmap getContent(URLConnection connection) throws IOException {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		InputStream inputStream = connection.getInputStream();
		Bitmap bitmap;
		try {
			inputStream = new BlockingFilterInputStream(inputStream);
			bitmap = BitmapFactory.decodeStream(inputStream);
			// BitmapFactory returns null for data it cannot decode.
			if (bitmap == null) {
				throw new IOException("Decoding failed");
			}
		} finally {
			inputStream.close();
		}
		return bitmap;
	}
}
