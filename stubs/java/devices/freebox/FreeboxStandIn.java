/*
 * Stand-in for a Freebox player's remote-control web page (the box is not here): on a loopback
 * HTTP port it takes key presses on /pub/remote_control?code=..&key=.., keeps each in received
 * and answers with an empty page; any other path is not found.
 */
package devices.freebox;

import devices.common.HttpStandIn;

public class FreeboxStandIn extends HttpStandIn {

    public FreeboxStandIn() {
        super(0);
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        if (!"/pub/remote_control".equals(session.getUri()) || session.getParms().get("key") == null) {
            return notFound();
        }
        return ok("text/html", "");
    }
}
