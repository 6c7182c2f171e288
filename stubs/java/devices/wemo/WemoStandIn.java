/*
 * Stand-in for a Belkin WeMo switch / Insight / Link bridge (the device is not here): on a loopback
 * port it serves its UPnP description (/setup.xml, a Belkin device) and takes SOAP control
 * requests (basicevent SetBinaryState/GetBinaryState, bridge GetEndDevices/SetDeviceStatus),
 * keeping the switch state, the Link bulb's state and each action it received.
 */
package devices.wemo;

import static devices.common.HttpStandIn.body;
import static devices.common.HttpStandIn.tag;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one device that is both an Insight switch and a Link bridge with one bulb, on one loopback
 * server; setup.xml gives no service list, so clients must already know the control paths.
 */
public class WemoStandIn extends NanoHTTPD {
    private final List<String> actions = new ArrayList<>();
    private boolean on;
    /** The Link bridge's one paired bulb: its id and CurrentState ("on,level:0,,,"). */
    public static final String BULB_ID = "94103EA2B27803ED";
    private String bulbState = "0,255:0,,,";

    public WemoStandIn() throws IOException {
        super("127.0.0.1", 0);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    public synchronized boolean isOn() {
        return on;
    }

    /** The bulb's CurrentState, e.g. "1,140:0,,," (on, level 140). */
    public synchronized String bulbState() {
        return bulbState;
    }

    /** SOAP actions received, e.g. "SetBinaryState 1" or "SetDeviceStatus 94103EA2B27803ED 10006=0". */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    private static Response soap(String action, String inner) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                + action + "Response xmlns:u=\"urn:Belkin:service:basicevent:1\">" + inner + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if ("/setup.xml".equals(uri)) {
                return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?><root><device>"
                        + "<deviceType>urn:Belkin:device:insight:1</deviceType><friendlyName>WeMo Insight</friendlyName>"
                        + "<manufacturer>Belkin International Inc.</manufacturer><macAddress>94103E000001</macAddress>"
                        + "<serialNumber>221517K0101</serialNumber><UDN>uuid:Insight-1_0-221517K0101</UDN></device></root>");
            }
            String soapAction = session.getHeaders().get("soapaction");
            String action = soapAction == null ? "" : soapAction.replaceAll("\"", "").replaceAll(".*#", "");
            String body = body(session);
            if ("/upnp/control/basicevent1".equals(uri)) {
                if ("SetBinaryState".equals(action)) {
                    String state = tag(body, "BinaryState");
                    on = !"0".equals(state);
                    actions.add(action + " " + state);
                    return soap(action, "<BinaryState>" + (on ? 1 : 0) + "</BinaryState>");
                }
                // Any basicevent action other than SetBinaryState, unknown ones included, gets the
                // current BinaryState, where a UPnP device answers an unknown action with a fault.
                actions.add(action);
                return soap(action, "<BinaryState>" + (on ? 1 : 0) + "</BinaryState>");
            }
            if ("/upnp/control/bridge1".equals(uri)) {
                if ("GetEndDevices".equals(action)) {
                    String udn = tag(body, "DevUDN");
                    actions.add(action + " " + udn);
                    // Only this bridge's own UDN (built from the serial number in setup.xml) lists the bulb.
                    String info = !udn.endsWith("221517K0101") ? "" : "&lt;DeviceInfo&gt;&lt;DeviceIndex&gt;0&lt;/DeviceIndex&gt;"
                            + "&lt;DeviceID&gt;" + BULB_ID + "&lt;/DeviceID&gt;&lt;FriendlyName&gt;Lamp&lt;/FriendlyName&gt;"
                            + "&lt;CurrentState&gt;" + bulbState + "&lt;/CurrentState&gt;&lt;/DeviceInfo&gt;";
                    String list = "&lt;DeviceLists&gt;&lt;DeviceList&gt;&lt;DeviceInfos&gt;" + info + "&lt;/DeviceInfos&gt;&lt;/DeviceList&gt;&lt;/DeviceLists&gt;";
                    return soap(action, "<DeviceLists>" + list + "</DeviceLists>");
                }
                // The status list comes entity-escaped: capability 10006 is on/off ("1,140:0" or "0"),
                // 10008 the level ("100:0").
                String status = tag(body, "DeviceStatusList").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
                String id = tag(status.replaceAll("<DeviceID[^>]*>", "<DeviceID>"), "DeviceID");
                String capability = tag(status, "CapabilityID");
                String value = tag(status, "CapabilityValue");
                actions.add(action + " " + id + " " + capability + "=" + value);
                String[] parts = bulbState.split(",", -1);
                if (BULB_ID.equals(id) && "10006".equals(capability)) {
                    parts[0] = value.startsWith("0") ? "0" : "1";
                } else if (BULB_ID.equals(id) && "10008".equals(capability)) {
                    parts[1] = value;
                }
                bulbState = String.join(",", parts);
                return soap(action, "<ErrorDeviceIDs>" + (BULB_ID.equals(id) ? "" : id) + "</ErrorDeviceIDs>");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        } catch (Exception e) {
            // A failing request gets 400 with the exception text, not the HTTP 500 SOAP fault UPnP
            // uses for errors.
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
    }
}
