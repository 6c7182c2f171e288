// Stand-in for the LG Connect SDK (com.connectsdk, served by no registry): the device services it
// registers by default, service class name -> discovery provider class name.
package com.connectsdk;

import java.util.HashMap;

public class DefaultPlatform {
    public static HashMap<String, String> getDeviceServiceMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("com.connectsdk.service.WebOSTVService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        map.put("com.connectsdk.service.NetcastTVService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        return map;
    }
}
