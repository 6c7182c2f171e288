/*
 * Stand-in for a Sony Smart TV (2009-2014; the TV is not here): its HTTP API on a loopback port
 * (/sony/accessControl registers a remote with the PIN the TV shows, /sony/system lists the
 * remote-control commands, /sony/IRCC takes IR codes) and keeps the names of the commands it
 * received. Its SSDP answer for the IRCC service comes from an SsdpResponder.
 */
package devices.sonytv;

import static devices.common.HttpStandIn.body;
import static devices.common.HttpStandIn.tag;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SonyTvStandIn extends NanoHTTPD {
    public static final String SERVICE_TYPE = "urn:schemas-sony-com:service:IRCC:1";
    private static final String COOKIE = "standin-cookie";

    private final String pin;
    private final Map<String, String> commands = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();

    public SonyTvStandIn(String pin) throws IOException {
        super("127.0.0.1", 0);
        this.pin = pin;
        String[] names = {"PowerOff", "VolumeUp", "VolumeDown", "Mute", "ChannelUp", "ChannelDown", "Up", "Down",
                "Left", "Right", "Confirm", "Return", "Home", "Num1", "Netflix"};
        for (int i = 0; i < names.length; i++) {
            commands.put(Base64.getEncoder().encodeToString(new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, (byte) (i + 16), 3}), names[i]);
        }
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    /** Names of the commands received. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String cookie = session.getHeaders().get("cookie");
            boolean authorised = cookie != null && cookie.contains("auth=" + COOKIE);
            // The request body is read and discarded, so only the Authorization header decides the
            // answer: the PIN is the password and the user name is empty. The reply id is always
            // 38, whereas a TV returns the id given in the request.
            if ("/sony/accessControl".equals(uri)) {
                body(session);
                String expected = "Basic " + Base64.getEncoder().encodeToString((":" + pin).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(session.getHeaders().get("authorization"))) {
                    return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                            "{\"error\":[401,\"Unauthorized\"],\"id\":38}");
                }
                Response r = newFixedLengthResponse(Response.Status.OK, "application/json", "{\"result\":[],\"id\":38}");
                r.addHeader("Set-Cookie", "auth=" + COOKIE + "; Path=/sony/; Max-Age=1209600");
                return r;
            }
            if (!authorised) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "");
            }
            // Every request to this path gets the remote-control command list with the fixed id
            // 20, whatever method its body names, whereas a TV answers each of its system methods
            // differently.
            if ("/sony/system".equals(uri)) {
                body(session);
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> e : commands.entrySet()) {
                    list.put(new JSONObject().put("name", e.getValue()).put("value", e.getKey()));
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json",
                        new JSONObject().put("id", 20).put("result", new JSONArray().put(new JSONObject().put("bundled", true)).put(list)).toString());
            }
            if ("/sony/IRCC".equals(uri)) {
                String code = tag(body(session), "IRCCCode");
                if (commands.containsKey(code)) {
                    received.add(commands.get(code));
                    return newFixedLengthResponse(Response.Status.OK, "text/xml", "<s:Envelope/>");
                }
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/xml", "<s:Fault/>");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
    }
}
