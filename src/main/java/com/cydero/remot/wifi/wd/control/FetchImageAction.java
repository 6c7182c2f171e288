/*
 * Reports an ImageHoldingObject to an OnWifiImageLoadListener: the first parameter goes to the
 * base constructor with the listener, and onSuccess passes the result to onImageLoaded.
 */
package com.cydero.remot.wifi.wd.control;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.control.RemoteAction;

public class FetchImageAction extends RemoteAction<ImageHoldingObject, OnWifiImageLoadListener, Void, ImageHoldingObject> {
    public FetchImageAction(OnWifiImageLoadListener listener, ImageHoldingObject... params) {
        // params[0] is read as a constructor argument, so at least one parameter is required or an
        // ArrayIndexOutOfBoundsException is thrown.
        super(listener, params[0], params);
    }

    @Override
    public void execute(ImageHoldingObject... params) throws InterruptedException {

    }

    @Override
    public void onSuccess(OnWifiImageLoadListener listener, ImageHoldingObject result) {
        listener.onImageLoaded(result);
    }
}
