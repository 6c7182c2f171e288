/*
 * Collects the UPnP device and service type URNs as string constants shared through this
 * interface. MEDIA_RENDERER and RENDERER hold the same MediaRenderer URN, so a type check against
 * either constant matches the same devices.
 */
package com.cydero.remot.wifi.denon.upnp;

public interface Constants {

    String SERVER = "urn:schemas-upnp-org:device:MediaServer:1";

    String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    String CONTENT_SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    String RENDER_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";


    String DEVICE_PROPERTIES = "urn:schemas-upnp-org:service:DeviceProperties:1";
    String ZONE_TOPOLOGY = "urn:schemas-upnp-org:service:ZoneGroupTopology:1";
    String GROUP_MANAGEMENT = "urn:schemas-upnp-org:service:GroupManagement:1";
    String ZP_TYPE = "urn:schemas-upnp-org:device:ZonePlayer:1";
    String SYSTEM_PROPERTIES = "urn:schemas-upnp-org:service:SystemProperties:1";
    String MUSIC_SERVICES = "urn:schemas-upnp-org:service:MusicServices:1";
}
