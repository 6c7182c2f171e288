// Stand-in for the LG Connect SDK (com.pelririo, served by no registry): the device services it
// registers by default, service class name -> discovery provider class name.
package com.pelririo;

import java.util.HashMap;

public class DefaultPlatform {
    public static HashMap<String, String> getDeviceServiceMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("com.pelririo.service.WebOSTVService", "com.pelririo.discovery.provider.SSDPDiscoveryProvider");
        map.put("com.pelririo.service.NetcastTVService", "com.pelririo.discovery.provider.SSDPDiscoveryProvider");
        return map;
    }
}
