/*
 * Stand-in for the LIFX cloud HTTP API (not reachable here): on a loopback port it lists its bulbs
 * (GET /v1/lights/{selector}) and takes state changes (PUT /v1/lights/{selector}/state) for one
 * bearer token, applies power/brightness to its bulbs and keeps each body it received.
 */
package devices.lifxcloud;

import devices.common.HttpStandIn;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LifxCloudStandIn extends NanoHTTPD {
    private final String token;
    private final Map<String, JSONObject> bulbs = new LinkedHashMap<>();

    public LifxCloudStandIn(String token) throws IOException {
        super("127.0.0.1", 0);
        this.token = token;
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    public synchronized LifxCloudStandIn addBulb(String id, String label, String power, double brightness) throws Exception {
        bulbs.put(id, new JSONObject().put("id", id).put("label", label).put("connected", true).put("power", power)
                .put("brightness", brightness).put("color", new JSONObject().put("hue", 120).put("saturation", 1).put("kelvin", 3500))
                .put("group", new JSONObject().put("id", "g1").put("name", "Room")));
        return this;
    }

    public synchronized JSONObject bulb(String id) {
        return bulbs.get(id);
    }

    private synchronized List<JSONObject> select(String selector) {
        List<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : bulbs.entrySet()) {
            if (selector.equals("all") || selector.equals("id:" + e.getKey())) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!("Bearer " + token).equals(session.getHeaders().get("authorization"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", "{\"error\":\"Invalid token\"}");
        }
        String uri = session.getUri();
        try {
            if (session.getMethod() == Method.GET && uri.startsWith("/v1/lights/")) {
                JSONArray array = new JSONArray();
                for (JSONObject b : select(uri.substring("/v1/lights/".length()))) {
                    array.put(b);
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", array.toString());
            }
            if (session.getMethod() == Method.PUT && uri.startsWith("/v1/lights/") && uri.endsWith("/state")) {
                JSONObject change = new JSONObject(HttpStandIn.body(session));
                JSONArray results = new JSONArray();
                synchronized (this) {
                    for (JSONObject b : select(uri.substring("/v1/lights/".length(), uri.length() - "/state".length()))) {
                        if (change.has("power")) {
                            b.put("power", change.getString("power"));
                        }
                        if (change.has("brightness")) {
                            b.put("brightness", change.getDouble("brightness"));
                        }
                        results.put(new JSONObject().put("id", b.getString("id")).put("label", b.getString("label")).put("status", "ok"));
                    }
                }
                return newFixedLengthResponse(Response.Status.MULTI_STATUS, "application/json",
                        new JSONObject().put("results", results).toString());
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"error\":\"" + e + "\"}");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"error\":\"not found\"}");
    }
}
