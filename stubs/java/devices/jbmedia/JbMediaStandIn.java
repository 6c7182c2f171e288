/*
 * Stand-in for a JbMedia Wi-Fi IR bridge (the device is not here). It answers HTTP on 127.0.0.1 at
 * the given port: /control?cmd=irtrans&repeat=<n>&db=<code> keeps the code and answers "ok".
 */
package devices.jbmedia;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JbMediaStandIn extends NanoHTTPD {

    private final List<String> received = new ArrayList<>();

    public JbMediaStandIn(int port) {
        super("127.0.0.1", port);
    }

    public JbMediaStandIn begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        return this;
    }

    /** The codes received (the db parameter), as sent. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        if (session.getUri().equals("/control") && "irtrans".equals(parms.get("cmd")) && parms.get("db") != null) {
            synchronized (this) {
                received.add(parms.get("db"));
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "ok");
        }
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "error");
    }
}
