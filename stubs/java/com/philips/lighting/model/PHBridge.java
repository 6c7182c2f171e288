// Stand-in for the Hue SDK (com.philips.lighting, served by no registry), written from its callers: a connected bridge, reached through its REST API (http://<ip>:<port>/api/<username>/...).
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.listener.PHSceneListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PHBridge {
    private final String ipAddress;
    private final int port;
    private final String username;
    private final PHBridgeResourcesCache cache = new PHBridgeResourcesCache();

    public PHBridge(String ipAddress, int port, String username) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.username = username;
    }

    public PHBridgeResourcesCache getResourceCache() {
        return cache;
    }

    public String getUsername() {
        return username;
    }

    /** Sends one request to the bridge and returns its parsed JSON answer (object or array). */
    public static Object http(String method, String ip, int port, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            String text = buf.toString("UTF-8").trim();
            try {
                return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Bad answer: " + text);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Reads the whole state (lights, scenes, config) into the cache. */
    public void refresh() throws IOException, JSONException {
        // Unlike the Hue SDK, whose heartbeat keeps the resource cache current by itself, this
        // stub's cache changes only in two ways. Either refresh runs and replaces every light and
        // scene at once, or updateLightState copies values into a light's last known state.
        Object answer = http("GET", ipAddress, port, "/api/" + username, null);
        if (!(answer instanceof JSONObject)) {
            throw new IOException("unauthorized user");
        }
        JSONObject all = (JSONObject) answer;
        List<PHLight> lights = new ArrayList<>();
        JSONObject jl = all.optJSONObject("lights");
        for (Iterator<String> it = jl == null ? new ArrayList<String>().iterator() : jl.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject l = jl.getJSONObject(id);
            JSONObject s = l.optJSONObject("state");
            PHLightState state = new PHLightState();
            if (s != null) {
                state.setOn(s.optBoolean("on"));
                state.setBrightness(s.optInt("bri"));
                JSONArray xy = s.optJSONArray("xy");
                if (xy != null) {
                    state.setX((float) xy.getDouble(0));
                    state.setY((float) xy.getDouble(1));
                }
            }
            lights.add(new PHLight(id, l.optString("name"), l.optString("modelid"), state));
        }
        List<PHScene> scenes = new ArrayList<>();
        JSONObject js = all.optJSONObject("scenes");
        for (Iterator<String> it = js == null ? new ArrayList<String>().iterator() : js.keys(); it.hasNext(); ) {
            String id = it.next();
            scenes.add(new PHScene(id, js.getJSONObject(id).optString("name")));
        }
        JSONObject config = all.optJSONObject("config");
        cache.update(lights, scenes, new PHBridgeConfiguration(ipAddress, config == null ? "Philips hue" : config.optString("name")));
    }

    public void updateLightState(PHLight light, PHLightState state) {
        updateLightState(light, state, null);
    }

    public void updateLightState(final PHLight light, final PHLightState state, final PHLightListener listener) {
        final JSONObject body = new JSONObject();
        try {
            if (state.isOn() != null) {
                body.put("on", state.isOn().booleanValue());
            }
            if (state.getBrightness() != null) {
                body.put("bri", state.getBrightness().intValue());
            }
            if (state.getX() != null && state.getY() != null) {
                body.put("xy", new JSONArray().put((double) state.getX()).put((double) state.getY()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        final PHLightState known = light.getLastKnownLightState();
        if (known != null && known != state) {
            if (state.isOn() != null) known.setOn(state.isOn());
            if (state.getBrightness() != null) known.setBrightness(state.getBrightness());
            if (state.getX() != null) known.setX(state.getX());
            if (state.getY() != null) known.setY(state.getY());
        }
        send("/api/" + username + "/lights/" + light.getIdentifier() + "/state", body, listener == null ? null : new Result() {
            @Override
            public void done(Map<String, String> ok, List<PHHueError> errors) {
                listener.onStateUpdate(ok, errors);
                if (errors.isEmpty()) listener.onSuccess();
                else listener.onError(errors.get(0).getCode(), errors.get(0).getMessage());
            }
        });
    }

    public void activateScene(String sceneIdentifier, String groupIdentifier, final PHSceneListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("scene", sceneIdentifier);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send("/api/" + username + "/groups/" + groupIdentifier + "/action", body, listener == null ? null : new Result() {
            @Override
            public void done(Map<String, String> ok, List<PHHueError> errors) {
                listener.onStateUpdate(ok, errors);
                if (errors.isEmpty()) listener.onSuccess();
                else listener.onError(errors.get(0).getCode(), errors.get(0).getMessage());
            }
        });
    }

    private interface Result {
        void done(Map<String, String> ok, List<PHHueError> errors);
    }

    private void send(final String path, final JSONObject body, final Result result) {
        new Thread("hue request") {
            @Override
            public void run() {
                Map<String, String> ok = new HashMap<>();
                List<PHHueError> errors = new ArrayList<>();
                try {
                    Object answer = http("PUT", ipAddress, port, path, body.toString());
                    JSONArray items = answer instanceof JSONArray ? (JSONArray) answer : new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject success = item.optJSONObject("success");
                        JSONObject error = item.optJSONObject("error");
                        if (success != null) {
                            for (Iterator<String> it = success.keys(); it.hasNext(); ) {
                                String k = it.next();
                                ok.put(k, String.valueOf(success.get(k)));
                            }
                        } else if (error != null) {
                            errors.add(new PHHueError(error.optInt("type"), error.optString("description")));
                        }
                    }
                } catch (IOException | JSONException e) {
                    errors.add(new PHHueError(46, String.valueOf(e.getMessage())));
                }
                if (result != null) {
                    result.done(ok, errors);
                }
            }
        }.start();
    }
}
