/*
 * Stand-in Boxee box (the host is not here): its XBMC-style HTTP command interface on 127.0.0.1
 * (/xbmcCmds/xbmcHttp?command=..., each command recorded and answered "OK").
 */
package devices.boxee;

import devices.common.HttpStandIn;

import java.io.IOException;

public class BoxeeStandIn extends HttpStandIn {

    public BoxeeStandIn() {
        super(0);
    }

    /** name is the box's name, which its HTTP interface does not tell. */
    public static BoxeeStandIn launch(String name) throws IOException {
        BoxeeStandIn s = new BoxeeStandIn();
        s.startServer();
        return s;
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        if (session.getUri().equals("/xbmcCmds/xbmcHttp")) {
            return ok("text/html", "<html><li>OK</html>");
        }
        return notFound();
    }
}
