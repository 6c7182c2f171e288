/*
 * Stand-in for an AnyMote IR blaster reached over Wi-Fi (the device is not here). It answers on
 * 127.0.0.1:9009 the way a phone sharing its AnyMote does (the SDK's proxy HTTP API: /api/status,
 * /api/isconnected, /api/send, /api/record), keeps each IR code sent to it, and hands back as a
 * learnt code the last IR signal pointed at it (pointRemoteAt).
 */
package devices.anymote;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnyMoteStandIn extends NanoHTTPD {

    public static final int PORT = 9009;

    private final String address;
    private final String name;
    private final List<String> received = new ArrayList<>();
    private String pointed;

    public AnyMoteStandIn(String address, String name) {
        super("127.0.0.1", PORT);
        this.address = address;
        this.name = name;
    }

    public AnyMoteStandIn begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        return this;
    }

    /** Codes received, each as sent: "frequency,duration,...,". */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** A remote control's signal reaching the blaster's receiver, as "frequency,duration,...". */
    public synchronized void pointRemoteAt(String signal) {
        pointed = signal;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> parms = session.getParms();
        String uri = session.getUri();
        JSONObject resp = new JSONObject();
        try {
            if (uri.equals("/api/status")) {
                resp.put("response", "success");
                resp.put("anymotes", new JSONArray().put(new JSONObject().put("name", name).put("address", address)));
                resp.put("name", "AnyMote stand-in");
            } else if (!address.equalsIgnoreCase(parms.get("address"))) {
                resp.put("status", "error").put("message", "there is no connected AnyMote with that address");
            } else if (uri.equals("/api/isconnected")) {
                resp.put("status", "success").put("message", "anymote is connected");
            } else if (uri.equals("/api/send") && parms.get("code") != null) {
                synchronized (this) {
                    received.add(parms.get("code"));
                }
                resp.put("status", "success").put("message", "command sent");
            } else if (uri.equals("/api/record")) {
                synchronized (this) {
                    if (pointed == null) {
                        resp.put("status", "error").put("message", "recording timed out");
                    } else {
                        resp.put("status", "success").put("code", pointed);
                        pointed = null;
                    }
                }
            } else {
                resp.put("status", "error").put("message", "what do I do with all this?");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
        return newFixedLengthResponse(resp.toString());
    }
}
