package com.cydero.remot.wifi.callbacks;

import com.cydero.remot.wifi.ImageHoldingObject;

/**
 * Both outcomes hand back the ImageHoldingObject the load was for, so one listener can tell
 * several loads apart.
 */
public interface OnWifiImageLoadListener {

	/**
	 * Called when the image is loaded.
	 * 
	 * @param result
	 *            The ImageHoldingObject that the image was loaded for.
	 * @see ImageHoldingObject
	 */
	public void onImageLoaded(ImageHoldingObject result);

	/**
	 * Called when the image loading failed.
	 * 
	 * @param result
	 *            The ImageHoldingObject that the image was loaded for.
	 */
	public void onImageLoadFailed(ImageHoldingObject result);

}
