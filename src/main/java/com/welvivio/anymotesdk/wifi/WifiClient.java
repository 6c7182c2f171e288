/*
 * Keeps a per-address map of the AnyMoteWifiConnection objects the Wi-Fi path treats as connected,
 * and passes listener registration and IR sends on to them. An entry enters the map from a
 * successful isAnyMoteAtIp probe or from a connection's onConnected callback, and leaves it on
 * onDisconnected. So sendIrPattern does nothing for a device that is not in the map at that
 * moment. One instance is created on the first getInstance call and keeps that call's service.
 */
package com.welvivio.anymotesdk.wifi;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.OnConnectionEventListener;

import java.util.HashMap;

public class WifiClient {
    private static WifiClient instance;

    private HashMap<String, AnyMoteWifiConnection> connectedDevices = new HashMap<String, AnyMoteWifiConnection>();
    private AnyMoteService mContext;

    private WifiClient(AnyMoteService context) {
        this.mContext = context;
    }

    public static WifiClient getInstance(AnyMoteService context) {
        if (instance == null) {
            instance = new WifiClient(context);
        }
        return instance;
    }

    /**
     * After a successful probe, builds a device object with the given address, the fixed name
     * "AnyMote Device" and the IP, then maps the shared connection for that address without
     * starting its polling thread. If a connection for the address already existed, getConnection
     * returns it and the new device object is not used.
     */
    public boolean isAnyMoteAtIp(String ipAddress, String anymoteAddress) {
        boolean isIt = WifiScanner.isAnyMoteAtIp(ipAddress, anymoteAddress);
        if (isIt) {
            AnyMoteDevice dev = new AnyMoteDevice(anymoteAddress, "AnyMote Device", 0);
            dev.setIpAddress(ipAddress);
            AnyMoteWifiConnection con = AnyMoteWifiConnection.getConnection(dev);
            connectedDevices.put(anymoteAddress, con);
        }
        return isIt;
    }

    /**
     * For a device already in the map, only the stored device's IP and name are updated, so the
     * next poll uses the new IP. Otherwise it attaches a listener that keeps the map in step with
     * the connection state and starts polling. The device then enters the map only after a
     * successful poll.
     */
    public void connectAnyMote(AnyMoteDevice dev) {
        AnyMoteWifiConnection cc = connectedDevices.get(dev.getAddress());
        if (cc != null) {
            cc.getAnyMoteDevice().setIpAddress(dev.getIpAddress());
            cc.getAnyMoteDevice().setName(dev.getName());
        } else {
            final AnyMoteWifiConnection con = AnyMoteWifiConnection.getConnection(dev);
            con.addConnectionChangeListener(new OnConnectionEventListener() {
                @Override
                public void onDisconnected() {
                    try {
                        connectedDevices.remove(con.getAnyMoteDevice().getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnected() {
                    connectedDevices.put(con.getAnyMoteDevice().getAddress(), con);
                }

                @Override
                public void onConnectionFailed(Reason reason) {

                }
            });
            con.connect();
        }
    }

    public boolean isAnyMoteConnected(AnyMoteDevice dev) {
        return connectedDevices.get(dev.getAddress()) != null;
    }

    /**
     * For a device in the map, only oce is added. Otherwise this does what connectAnyMote does for
     * an unmapped device and also registers oce, so each such call starts another polling thread
     * through connect.
     */
    public void addConnectionChangeListener(AnyMoteDevice dev, OnConnectionEventListener oce) {
        AnyMoteWifiConnection cc = connectedDevices.get(dev.getAddress());
        if (cc != null) {
            cc.addConnectionChangeListener(oce);
        } else {
            final AnyMoteWifiConnection con = AnyMoteWifiConnection.getConnection(dev);
            con.addConnectionChangeListener(new OnConnectionEventListener() {
                @Override
                public void onDisconnected() {
                    try {
                        connectedDevices.remove(con.getAnyMoteDevice().getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnected() {
                    connectedDevices.put(con.getAnyMoteDevice().getAddress(), con);
                }

                @Override
                public void onConnectionFailed(Reason reason) {

                }
            });
            con.addConnectionChangeListener(oce);
            con.connect();
        }
    }

    /**
     * Removes only through a device in the map. A listener added while the device was unmapped
     * stays registered if the device is not in the map when this is called.
     */
    public void removeConnectionChangeListener(AnyMoteDevice dev, OnConnectionEventListener oce) {
        AnyMoteWifiConnection cc = connectedDevices.get(dev.getAddress());
        if (cc != null) {
            cc.removeConnectionChangeListener(oce);
        }
    }

    public void sendIrPattern(AnyMoteDevice dev, int frequency, int[] pattern, int repeatTimes) {
        AnyMoteWifiConnection cc = connectedDevices.get(dev.getAddress());
        if (cc != null) {
            cc.sendIrPattern(frequency, pattern, repeatTimes);
        }
    }
}
