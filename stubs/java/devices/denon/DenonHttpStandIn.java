/*
 * Stand-in network Denon / Marantz receiver of 2014 on (the receiver is not here): its HTTP
 * control pages on 127.0.0.1 (/goform/formiPhoneAppDirect.xml?MVUP, /goform/AppCommand.xml and
 * the like), each request recorded and answered with an empty XML item.
 */
package devices.denon;

import devices.common.HttpStandIn;

import java.io.IOException;

public class DenonHttpStandIn extends HttpStandIn {

    public DenonHttpStandIn() {
        super(0);
    }

    public static DenonHttpStandIn launch() throws IOException {
        DenonHttpStandIn s = new DenonHttpStandIn();
        s.startServer();
        return s;
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        if (session.getUri().startsWith("/goform/")) {
            return ok("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><item></item>");
        }
        return notFound();
    }
}
