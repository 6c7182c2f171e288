// Stand-in for the LG Connect SDK: power.
package com.pelririo.service.capability;

import com.pelririo.service.capability.listeners.ResponseListener;

public interface PowerControl extends CapabilityMethods {
    void powerOff(ResponseListener<Object> listener);
}
