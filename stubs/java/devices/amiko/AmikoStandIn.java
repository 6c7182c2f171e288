/*
 * Stand-in for an Amiko A3 receiver's web control (the receiver is not here): on a loopback HTTP
 * port it takes the box's commands, each the whole path of a GET (such as "GET GROUP LIST 1" or
 * "POST KEY 19"), keeps each in received and answers "200 OK".
 */
package devices.amiko;

import devices.common.HttpStandIn;

public class AmikoStandIn extends HttpStandIn {

    public AmikoStandIn() {
        super(0);
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        return ok("text/plain", "200 OK\n");
    }
}
