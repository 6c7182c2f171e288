/*
 * Stand-in for an LG webOS TV (the TV is not here): takes the LG Connect SDK stand-in's messages
 * (JSON per line: register with PIN pairing, ssap:// requests and subscriptions) on a loopback
 * port, shows a PIN to a remote it does not know, answers volume, channel, app and input queries
 * from a small fixed state, and keeps each request URI and payload. Its SSDP answer (with the
 * DLNADeviceName.lge.com header) comes from an SsdpResponder.
 */
package devices.lgtv;

import devices.common.Accept;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebOsTvStandIn implements AutoCloseable {
    public static final String SERVICE_FILTER = "urn:lge-com:service:webos-second-screen:1";

    private final ServerSocket server;
    private final String pin;
    private final Set<String> clientKeys = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private int volume = 10;
    private boolean muted;
    private int nextKey = 1;

    public WebOsTvStandIn(String pin) throws IOException {
        this.pin = pin;
        server = Accept.listen(0, "webOS TV stand-in", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Requests received, as "uri payload". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            boolean registered = false;
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject msg = new JSONObject(line);
                String type = msg.optString("type");
                String id = msg.optString("id");
                JSONObject payload = msg.optJSONObject("payload");
                if ("register".equals(type)) {
                    String key = payload == null ? null : payload.optString("client-key", null);
                    boolean known;
                    synchronized (this) {
                        known = key != null && clientKeys.contains(key);
                    }
                    if (known || (payload != null && "PROMPT".equals(payload.optString("pairingType")))) {
                        registered = true;
                        send(out, new JSONObject().put("type", "registered").put("id", id)
                                .put("payload", new JSONObject().put("client-key", key != null ? key : newKey())));
                    } else {
                        send(out, new JSONObject().put("type", "response").put("id", id)
                                .put("payload", new JSONObject().put("pairingType", "PIN")));
                    }
                } else if ("request".equals(type) && "ssap://pairing/setPin".equals(msg.optString("uri"))) {
                    if (pin.equals(payload.optString("pin"))) {
                        registered = true;
                        send(out, new JSONObject().put("type", "registered").put("id", "register_0")
                                .put("payload", new JSONObject().put("client-key", newKey())));
                    } else {
                        send(out, new JSONObject().put("type", "error").put("id", id).put("error", "401 wrong PIN"));
                    }
                } else if (!registered) {
                    send(out, new JSONObject().put("type", "error").put("id", id).put("error", "401 insufficient permissions"));
                } else if ("request".equals(type) || "subscribe".equals(type)) {
                    String uri = msg.optString("uri");
                    synchronized (this) {
                        requests.add(uri + " " + payload);
                    }
                    send(out, new JSONObject().put("type", "response").put("id", id).put("payload", answer(uri, payload)));
                }
            }
        } catch (Exception e) {
            // remote gone
        }
    }

    private synchronized String newKey() {
        String key = "key" + nextKey++;
        clientKeys.add(key);
        return key;
    }

    private synchronized JSONObject answer(String uri, JSONObject payload) throws Exception {
        JSONObject ok = new JSONObject().put("returnValue", true);
        switch (uri) {
            case "ssap://audio/volumeUp":
                volume++;
                return ok;
            case "ssap://audio/volumeDown":
                volume--;
                return ok;
            case "ssap://audio/setVolume":
                volume = payload.optInt("volume");
                return ok;
            case "ssap://audio/setMute":
                muted = payload.optBoolean("mute");
                return ok;
            case "ssap://audio/getVolume":
                return ok.put("volume", volume);
            case "ssap://audio/getMute":
                return ok.put("mute", muted);
            case "ssap://tv/getCurrentChannel":
                return ok.put("channelId", "1_5").put("channelNumber", "5").put("channelName", "News").put("majorNumber", 5);
            case "ssap://tv/getChannelList":
                return ok.put("channelList", new JSONArray().put(new JSONObject().put("channelId", "1_5")
                        .put("channelNumber", "5").put("channelName", "News").put("majorNumber", 5)));
            case "ssap://tv/getChannelProgramInfo":
                return ok.put("programName", "Evening news");
            case "ssap://com.webos.applicationManager/listApps":
                return ok.put("apps", new JSONArray().put(new JSONObject().put("id", "netflix").put("title", "Netflix")));
            case "ssap://com.webos.applicationManager/getForegroundAppInfo":
                return ok.put("appId", "com.webos.app.livetv");
            case "ssap://tv/getExternalInputList":
                return ok.put("devices", new JSONArray().put(new JSONObject().put("id", "HDMI_1").put("label", "HDMI 1")));
            case "ssap://com.webos.service.tv.display/get3DStatus":
                return ok.put("status3D", new JSONObject().put("status", false));
            case "ssap://system.launcher/launch":
                return ok.put("id", payload.optString("id")).put("sessionId", "s1");
            default:
                return ok;
        }
    }

    private static void send(OutputStream out, JSONObject message) throws IOException {
        synchronized (out) {
            out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
