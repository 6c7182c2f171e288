/*
 * Stand-in for a Philips Hue bridge (the bridge is not here): its REST API on a loopback port
 * (GET /api/<user>, POST /api for a new user while the link button is pressed, PUT light state and
 * group action), with a few lights and scenes, keeping each change it received. Its SSDP answer
 * (hue-bridgeid header) comes from an SsdpResponder.
 */
package devices.hue;

import devices.common.HttpStandIn;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HueBridgeStandIn extends NanoHTTPD {
    public static final String BRIDGE_ID = "001788FFFE0A0B0C";

    private final JSONObject lights = new JSONObject();
    private final JSONObject scenes = new JSONObject();
    private final Set<String> users = new HashSet<>();
    private final List<String> changes = new ArrayList<>();
    private volatile boolean linkButtonPressed;
    private int nextUser = 1;

    public HueBridgeStandIn() throws IOException {
        super("127.0.0.1", 0);
        try {
            lights.put("1", light("Desk lamp", true, 200));
            lights.put("2", light("Ceiling", false, 100));
            scenes.put("relax-on-0", new JSONObject().put("name", "Relax on"));
            scenes.put("3T2SvsxvwteNNys", new JSONObject().put("name", "Reading"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    private static JSONObject light(String name, boolean on, int bri) throws Exception {
        return new JSONObject().put("name", name).put("modelid", "LCT001")
                .put("state", new JSONObject().put("on", on).put("bri", bri).put("xy", new JSONArray().put(0.3).put(0.3)));
    }

    public int getPort() {
        return getListeningPort();
    }

    /**
     * Once set, this stays true, while a real bridge's link button press lapses after about 30
     * seconds.
     */
    public void pressLinkButton() {
        linkButtonPressed = true;
    }

    public synchronized JSONObject lightState(String id) {
        return lights.optJSONObject(id).optJSONObject("state");
    }

    /** Changes received, as "PUT <path> <body>". */
    public synchronized List<String> changes() {
        return new ArrayList<>(changes);
    }

    private static Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    private static JSONArray error(int type, String address, String description) throws Exception {
        return new JSONArray().put(new JSONObject().put("error",
                new JSONObject().put("type", type).put("address", address).put("description", description)));
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String[] path = session.getUri().replaceAll("^/+|/+$", "").split("/");
            String body = session.getMethod() == Method.POST || session.getMethod() == Method.PUT ? HttpStandIn.body(session) : null;
            // The body and its devicetype are ignored here, where a real bridge refuses a new user
            // without a devicetype.
            if (path.length == 1 && "api".equals(path[0]) && session.getMethod() == Method.POST) {
                if (!linkButtonPressed) {
                    return json(error(101, "", "link button not pressed"));
                }
                String user = "standinuser" + nextUser++;
                users.add(user);
                return json(new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user))));
            }
            if (path.length < 2 || !"api".equals(path[0]) || !users.contains(path[1])) {
                return json(error(1, "/", "unauthorized user"));
            }
            // The full state here holds only lights, scenes and config, where a real bridge also
            // returns groups, schedules, sensors and rules.
            if (path.length == 2 && session.getMethod() == Method.GET) {
                return json(new JSONObject().put("lights", lights).put("scenes", scenes)
                        .put("config", new JSONObject().put("name", "Philips hue").put("ipaddress", "127.0.0.1")));
            }
            if (session.getMethod() == Method.PUT) {
                JSONObject change = new JSONObject(body);
                String rest = session.getUri().substring(("/api/" + path[1]).length());
                changes.add("PUT " + rest + " " + change);
                JSONArray result = new JSONArray();
                if (path.length == 5 && "lights".equals(path[2]) && "state".equals(path[4]) && lights.has(path[3])) {
                    JSONObject state = lights.getJSONObject(path[3]).getJSONObject("state");
                    for (Iterator<String> it = change.keys(); it.hasNext(); ) {
                        String k = it.next();
                        // Any key the body holds is copied into the state unchecked, where a
                        // bridge answers unknown or out-of-range values with errors.
                        state.put(k, change.get(k));
                        result.put(new JSONObject().put("success", new JSONObject().put(rest + "/" + k, change.get(k))));
                    }
                    return json(result);
                }
                // A scene recall is only echoed, and no light's state changes as it would on a
                // real bridge.
                if (path.length == 5 && "groups".equals(path[2]) && "action".equals(path[4])) {
                    return json(result.put(new JSONObject().put("success", new JSONObject().put(rest + "/scene", change.optString("scene")))));
                }
                return json(error(3, rest, "resource not available"));
            }
            return json(error(4, session.getUri(), "method not available"));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "[]");
        }
    }
}
