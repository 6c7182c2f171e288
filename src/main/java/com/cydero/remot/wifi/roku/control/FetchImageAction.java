package com.cydero.remot.wifi.roku.control;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;

/**
 * An action that passes the given image holder back to the image load listener
 * 
 */
public class FetchImageAction extends RemoteAction<ImageHoldingObject, OnWifiImageLoadListener, Void, ImageHoldingObject> {

	/**
	 * The first holder is the initial result, and execute leaves it unchanged, so onSuccess gets
	 * the same holder. At least one holder must be passed or params[0] throws.
	 */
	public FetchImageAction(OnWifiImageLoadListener callback, ImageHoldingObject... params) {
		super(callback, params[0], params);
	}

	@Override
	public void execute(ImageHoldingObject... params) throws InterruptedException {
	}

	@Override
	public void onSuccess(OnWifiImageLoadListener imageLoadListener, ImageHoldingObject holder) {
		imageLoadListener.onImageLoaded(holder);
	}

}
