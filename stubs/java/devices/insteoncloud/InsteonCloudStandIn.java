/*
 * Stand-in for the Insteon cloud API (not reachable here): on a loopback port it renews tokens
 * (/api/v2/oauth2/token), lists devices and scenes, and takes commands (/api/v2/commands, answered
 * with a link to the command's status) for one bearer token, keeping each command body it received
 * and the level it gives each device.
 */
package devices.insteoncloud;

import static devices.common.HttpStandIn.body;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsteonCloudStandIn extends NanoHTTPD {
    private final String token;
    private final List<String> commands = new ArrayList<>();
    private final Map<Integer, Integer> levels = new HashMap<>();
    private final Map<Integer, JSONObject> results = new HashMap<>();
    private int nextCommand = 1;

    public InsteonCloudStandIn(String token) throws IOException {
        super("127.0.0.1", 0);
        this.token = token;
        levels.put(42, 0);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized int level(int deviceId) {
        return levels.get(deviceId);
    }

    private static Response json(Object o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.equals("/api/v2/oauth2/token")) {
                // The body is read and ignored, so any request gets the one fixed token back,
                // where a real OAuth2 token endpoint checks the client and refresh token.
                body(session);
                return json(new JSONObject().put("access_token", token).put("refresh_token", "refresh-" + token));
            }
            if (!("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"message\":\"Unauthorized\"}");
            }
            if (uri.equals("/api/v2/devices")) {
                return json(new JSONObject().put("DeviceList", new JSONArray()
                        .put(new JSONObject().put("DeviceID", 42).put("DeviceName", "Lamp").put("SubCat", 1))));
            }
            if (uri.equals("/api/v2/scenes")) {
                return json(new JSONObject().put("SceneList", new JSONArray()
                        .put(new JSONObject().put("SceneID", 7).put("SceneName", "Evening"))));
            }
            if (uri.equals("/api/v2/commands") && session.getMethod() == Method.POST) {
                String text = body(session);
                commands.add(text);
                JSONObject command = new JSONObject(text);
                int device = command.optInt("device_id", -1);
                JSONObject response = new JSONObject();
                if (levels.containsKey(device)) {
                    String c = command.optString("command");
                    if ("on".equals(c)) {
                        levels.put(device, command.optInt("level", 100));
                    } else if ("off".equals(c)) {
                        levels.put(device, 0);
                    }
                    response.put("level", levels.get(device));
                }
                int id = nextCommand++;
                results.put(id, new JSONObject().put("status", "succeeded").put("response", response));
                return json(new JSONObject().put("id", id).put("status", "pending").put("link", "/api/v2/commands/" + id));
            }
            if (uri.startsWith("/api/v2/commands/")) {
                JSONObject result = results.get(Integer.parseInt(uri.substring("/api/v2/commands/".length())));
                return result == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{}") : json(result);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{}");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"message\":\"" + e + "\"}");
        }
    }
}
