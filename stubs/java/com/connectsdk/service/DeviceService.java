// Stand-in for the LG Connect SDK: one way of talking to a TV (a protocol), made by the discovery
// manager with the TV's address once a provider has found it.
package com.connectsdk.service;

import com.connectsdk.device.ConnectableDevice;

public abstract class DeviceService {
    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE
    }

    protected final String host;
    protected ConnectableDevice device;
    protected PairingType pairingType = PairingType.FIRST_SCREEN;

    protected DeviceService(String host) {
        this.host = host;
    }

    public void setDevice(ConnectableDevice device) {
        this.device = device;
    }

    public void setPairingType(PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public abstract String getServiceName();

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract void sendPairingKey(String pairingKey);
}
