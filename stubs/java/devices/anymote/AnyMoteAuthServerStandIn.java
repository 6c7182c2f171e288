/*
 * Stand-in for the AnyMote maker's auth server (an outside host, not here), which keeps which phone
 * each auth id belongs to. It answers on 127.0.0.1:8767, where the SDK's setting
 * "anymote.auth.server" points in runs (pom.xml): /staging/ircodes/anymote_auth_set.php (POST auth_id,
 * name, mac) records the phone's name for the id on that AnyMote, and anymote_auth_get.php (auth_id,
 * mac) answers {"name", "seconds_ago"} for a recorded id, or an error for one it doesn't know.
 */
package devices.anymote;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnyMoteAuthServerStandIn extends NanoHTTPD {

    public static final int PORT = 8767;

    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();

    public AnyMoteAuthServerStandIn() {
        super("127.0.0.1", PORT);
    }

    public AnyMoteAuthServerStandIn begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    /** Whether a name is recorded for the id (hex) on the AnyMote (its MAC). */
    public synchronized boolean knows(String authIdHex, String mac) {
        return names.containsKey(key(authIdHex, mac));
    }

    private static String key(String authIdHex, String mac) {
        return String.valueOf(authIdHex).toUpperCase() + "@" + String.valueOf(mac).toUpperCase();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (Method.POST.equals(session.getMethod())) {
                session.parseBody(new HashMap<String, String>());
            }
            Map<String, String> parms = session.getParms();
            String key = key(parms.get("auth_id"), parms.get("mac"));
            JSONObject resp = new JSONObject();
            synchronized (this) {
                if (session.getUri().endsWith("/anymote_auth_set.php") && parms.get("name") != null) {
                    names.put(key, parms.get("name"));
                    times.put(key, System.currentTimeMillis());
                    resp.put("status", "success");
                } else if (session.getUri().endsWith("/anymote_auth_get.php") && names.containsKey(key)) {
                    resp.put("name", names.get(key));
                    resp.put("seconds_ago", (System.currentTimeMillis() - times.get(key)) / 1000);
                } else {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json",
                            new JSONObject().put("status", "error").put("message", "unknown auth id").toString());
                }
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", resp.toString());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
