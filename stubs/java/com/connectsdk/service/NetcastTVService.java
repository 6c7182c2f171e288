// Stand-in for the LG Connect SDK: older LG TVs (Netcast). Found like the others; it offers none of
// the capabilities the remote asks for, so the remote passes such a TV by.
package com.connectsdk.service;

public class NetcastTVService extends DeviceService {
    public static final String SERVICE_FILTER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public NetcastTVService(String host) {
        super(host);
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }

    @Override
    public void connect() {
        if (device != null) {
            device.onConnectionFailed(this, new com.connectsdk.service.command.NotSupportedServiceCommandError());
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void sendPairingKey(String pairingKey) {
    }
}
