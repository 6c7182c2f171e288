/*
 * Stand-in Roku player: its External Control Protocol on 127.0.0.1: "/" is the UPnP device
 * description (with the given UDN), POST /keypress/KEY and /launch/APP are taken, GET
 * /query/apps lists two channels.
 */
package devices.roku;

import devices.common.HttpStandIn;
import java.io.IOException;

public class RokuStandIn extends HttpStandIn {

    private final String udn;

    public RokuStandIn(int port, String udn) {
        super(port);
        this.udn = udn;
    }

    public static RokuStandIn launch(int port, String udn) throws IOException {
        RokuStandIn s = new RokuStandIn(port, udn);
        s.startServer();
        return s;
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (uri.equals("/")) {
            return ok("text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>urn:roku-com:device:player:1-0</deviceType><friendlyName>Roku stand-in</friendlyName>"
                    + "<manufacturer>Roku</manufacturer><modelName>stand-in</modelName><UDN>" + udn + "</UDN>"
                    + "</device></root>");
        }
        // Any method gets an empty 200 here, while a real Roku acts on keypress and launch only
        // when they are POSTed.
        if (uri.startsWith("/keypress/") || uri.startsWith("/launch/")) {
            return ok("text/plain", "");
        }
        if (uri.equals("/query/apps")) {
            return ok("text/xml", "<apps><app id=\"11\" type=\"appl\" version=\"1.0\">Channel One</app>"
                    + "<app id=\"12\" type=\"appl\" version=\"2.1\">Channel Two</app></apps>");
        }
        return notFound();
    }
}
