/*
 * Returns an image holder to an image-load listener without loading anything: execute is empty,
 * and onSuccess hands the received object to onImageLoaded.
 */
package com.cydero.remot.wifi.lgtv.control;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;

public class FetchImageAction extends RemoteAction<ImageHoldingObject, OnWifiImageLoadListener, Void, ImageHoldingObject> {

    public FetchImageAction(OnWifiImageLoadListener onWifiImageLoadListener, ImageHoldingObject... other) {
        // The first argument doubles as the target object, so at least one must be passed.
        super(onWifiImageLoadListener, other[0], other);
    }

    @Override
    public void execute(ImageHoldingObject... params) throws InterruptedException {
    }

    @Override
    public void onSuccess(OnWifiImageLoadListener onWifiImageLoadListener, ImageHoldingObject imageHoldingObject) {
        onWifiImageLoadListener.onImageLoaded(imageHoldingObject);
    }
}
