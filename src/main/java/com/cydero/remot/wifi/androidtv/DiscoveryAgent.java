package com.cydero.remot.wifi.androidtv;

import android.os.Handler;

/**
 * Base class used to discover devices.
 */
abstract class DiscoveryAgent {

    /**
     * Listener used to be notified when a device is found.
     */
    public static abstract class Listener {
        /**
         * Notifies the listener that a device was found.
         */
        public abstract void onDeviceFound(WifiDeviceInfo device);
    }


    /**
     * Notifies the listener if any devices are found.
     */
    abstract public void startDiscovery(Listener listener,Handler listenerHandler);

    abstract public void stopDiscovery();

    /**
     * Free up any resources
     */
    public void destroy(){
    }
}
