/*
 * Fetches a remote image for ModelLoader by running the ImageVlcRequest given at construction, and
 * turns an IOException into a null result.
 */
package com.cydero.remot.wifi.vlc.network.http.content.loader;

import android.graphics.Bitmap;

import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.network.http.ImageVlcRequest;

import java.io.IOException;

public class ArtLoader extends ModelLoader<RemoteObject<Bitmap>, OnWifiImageLoadListener>{

	private ImageVlcRequest mRequest;

	public ArtLoader(
			ImageVlcRequest request,
			OnWifiImageLoadListener onWifiImageLoadListener) {
		super(onWifiImageLoadListener);
		mRequest = request;
	}

	@Override
	public RemoteObject<Bitmap> loadInBackground() {
		// A failed request returns null, and ModelLoader does not cache null, so the next
		// startLoading call runs the request again.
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
