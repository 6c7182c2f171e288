package com.cydero.remot.wifi.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The phone's address on Wi-Fi, its prefix length and gateway, read from the Wi-Fi manager.
 * Android hands addresses over as ints with the first byte lowest.
 */
public class NetInfo {

    public static final String NOIP = "0.0.0.0";

    public String ip = NOIP;
    public int cidr = 24;
    public String gatewayIp = NOIP;

    public NetInfo(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            ip = getIpFromIntSigned(info.getIpAddress());
        }
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp != null) {
            gatewayIp = getIpFromIntSigned(dhcp.gateway);
            if (dhcp.netmask != 0) {
                cidr = Integer.bitCount(dhcp.netmask);
            }
        }
    }

    private static String getIpFromIntSigned(int ipInt) {
        return (ipInt & 0xff) + "." + ((ipInt >> 8) & 0xff) + "." + ((ipInt >> 16) & 0xff) + "." + ((ipInt >> 24) & 0xff);
    }

    public static String getIpFromLongUnsigned(long ipLong) {
        return ((ipLong >> 24) & 0xff) + "." + ((ipLong >> 16) & 0xff) + "." + ((ipLong >> 8) & 0xff) + "." + (ipLong & 0xff);
    }

    public static long getUnsignedLongFromIp(String ipAddr) {
        String[] parts = ipAddr.split("\\.");
        long result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (Integer.parseInt(parts[i]) & 0xff);
        }
        return result;
    }

    /**
     * Both arguments and the result in the Wi-Fi manager's int form.
     */
    public static int calculateBroadcastAddress(int netmask, int ipAddress) {
        return (ipAddress & netmask) | ~netmask;
    }

    public static InetAddress intToInetAddress(int address) throws UnknownHostException {
        byte[] bytes = {
                (byte) (address & 0xff),
                (byte) ((address >> 8) & 0xff),
                (byte) ((address >> 16) & 0xff),
                (byte) ((address >> 24) & 0xff)};
        return InetAddress.getByAddress(bytes);
    }
}
