// Stand-in for the LG Connect SDK: the TV's pointer.
package com.connectsdk.service.capability;

public interface MouseControl extends CapabilityMethods {
    void connectMouse();

    void disconnectMouse();

    void click();

    void move(double dx, double dy);
}
