/*
 * Stand-in Yamaha network receiver (the receiver is not here): on 127.0.0.1, "/" is its UPnP
 * description with the Yamaha X_URLBase and X_controlURL, and /YamahaRemoteControl/ctrl takes the
 * YAMAHA_AV PUT commands, recording each body and answering "OK".
 */
package devices.yamaha;

import devices.common.HttpStandIn;

import java.io.IOException;

public class YamahaStandIn extends HttpStandIn {

    private final String udn;

    public YamahaStandIn(String udn) {
        super(0);
        this.udn = udn;
    }

    public static YamahaStandIn launch(String udn) throws IOException {
        YamahaStandIn s = new YamahaStandIn(udn);
        s.startServer();
        return s;
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (uri.equals("/")) {
            return ok("text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" "
                    + "xmlns:yamaha=\"urn:schemas-yamaha-com:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>Yamaha stand-in</friendlyName><manufacturer>Yamaha Corporation</manufacturer>"
                    + "<modelName>stand-in</modelName><UDN>" + udn + "</UDN>"
                    + "<yamaha:X_device><yamaha:X_URLBase>http://127.0.0.1:" + getListeningPort() + "/</yamaha:X_URLBase>"
                    + "<yamaha:X_serviceList><yamaha:X_service><yamaha:X_controlURL>/YamahaRemoteControl/ctrl</yamaha:X_controlURL>"
                    + "</yamaha:X_service></yamaha:X_serviceList></yamaha:X_device></device></root>");
        }
        if (uri.equals("/YamahaRemoteControl/ctrl")) {
            return ok("text/xml", "<YAMAHA_AV rsp=\"PUT\" RC=\"0\"></YAMAHA_AV>");
        }
        return notFound();
    }
}
