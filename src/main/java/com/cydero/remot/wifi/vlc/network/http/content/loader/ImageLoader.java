/*
 * Loads a remote image through an ImageVlcRequest for ModelLoader, with the same body as
 * ArtLoader: a caught IOException is printed and null is returned.
 */
package com.cydero.remot.wifi.vlc.network.http.content.loader;

import android.graphics.Bitmap;

import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.ImageVlcRequest;

import java.io.IOException;

public class ImageLoader extends ModelLoader<RemoteObject<Bitmap>, OnWifiImageLoadListener>{

	private ImageVlcRequest mRequest;

	public ImageLoader(
			ImageVlcRequest request,
			OnWifiImageLoadListener onComplete) {
		super(onComplete);
		mRequest = request;
	}

	@Override
	public RemoteObject<Bitmap> loadInBackground() {
		// Null is not cached, so a failed load is retried on each startLoading call until the
		// request yields an image.
		RemoteObject<Bitmap> img = null;
        try {
			img = mRequest.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return img;
	}

	@Override
	public void deliverResult(RemoteObject<Bitmap> bitmapRemoteObject, OnWifiImageLoadListener onWifiImageLoadListener) {
	}
}
