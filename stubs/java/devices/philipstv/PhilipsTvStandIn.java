/*
 * Stand-in for a Philips TV's JointSpace HTTP API (the TV is not here): on a loopback port it
 * answers /1/system (name, serial number), takes keys on /1/input/key and reads and sets the volume
 * on /1/audio/volume, keeping the keys it received.
 */
package devices.philipstv;

import devices.common.HttpStandIn;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhilipsTvStandIn extends NanoHTTPD {
    private final List<String> keys = new ArrayList<>();
    private int volume = 20;
    private boolean muted;

    public PhilipsTvStandIn() throws IOException {
        super("127.0.0.1", 0);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    public synchronized List<String> keys() {
        return new ArrayList<>(keys);
    }

    private static JSONObject body(IHTTPSession session) throws Exception {
        String body = HttpStandIn.body(session);
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }

    private static Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", o.toString());
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            switch (session.getUri()) {
                case "/1/system":
                    return json(new JSONObject().put("name", "Philips TV").put("serialnumber", "ZH1A1234567890")
                            .put("model", "55PFL8008").put("country", "GB"));
                case "/1/input/key":
                    // The key is only recorded; unlike a real TV, keys such as VolumeUp or Mute do
                    // not change the volume or mute state reported on /1/audio/volume.
                    keys.add(body(session).getString("key"));
                    return newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                case "/1/audio/volume":
                    if (session.getMethod() == Method.POST) {
                        JSONObject b = body(session);
                        volume = b.optInt("current", volume);
                        muted = b.optBoolean("muted", muted);
                        return newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                    }
                    return json(new JSONObject().put("muted", muted).put("current", volume).put("min", 0).put("max", 60));
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
    }
}
