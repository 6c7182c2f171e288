/*
 * A Disposer tied to the given ControlPoint whose run method returns at once.
 */
package com.cydero.remot.wifi.util;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.device.Disposer;

public class UpnpDummyDisposer extends Disposer {
    public UpnpDummyDisposer(ControlPoint cp) {
        super(cp);
    }

    @Override
    public void run() {
    }
}
