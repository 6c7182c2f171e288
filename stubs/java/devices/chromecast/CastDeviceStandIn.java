/*
 * Stand-in for a Chromecast (the device is not here): on a loopback TCP port it takes the Cast
 * stand-in's messages, one line each ("<namespace> <json>"), keeps each in received and answers
 * the media namespace's GET_STATUS, PAUSE and PLAY with a MEDIA_STATUS telling its player state.
 * publish() does what the device's discovery does on a phone: it puts a media route for it, with
 * its address in the route's extras, into the MediaRouter.
 */
package devices.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import devices.common.LineStandIn;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastDeviceStandIn extends LineStandIn {

    private static final String MEDIA = "urn:x-cast:com.google.cast.media";

    private String playerState = "PLAYING";

    public CastDeviceStandIn() throws IOException {
        super(0, "\n");
    }

    /** Publishes this device as a media route, as Cast discovery does. */
    public void publish(Context context, String name) {
        Bundle extras = new Bundle();
        new CastDevice("standin-" + getPort(), name, "127.0.0.1", getPort()).putInBundle(extras);
        MediaRouter.getInstance(context).addRoute(new MediaRouter.RouteInfo("cast:" + getPort(), name, "Chromecast", extras));
    }

    public synchronized String getPlayerState() {
        return playerState;
    }

    @Override
    protected synchronized String answer(String line) {
        int space = line.indexOf(' ');
        if (space < 0 || !MEDIA.equals(line.substring(0, space))) {
            return null;
        }
        try {
            JSONObject request = new JSONObject(line.substring(space + 1));
            String type = request.optString("type");
            if ("PAUSE".equals(type)) {
                playerState = "PAUSED";
            } else if ("PLAY".equals(type)) {
                playerState = "PLAYING";
            } else if (!"GET_STATUS".equals(type)) {
                return null;
            }
            JSONObject status = new JSONObject().put("mediaSessionId", 1).put("playerState", playerState);
            return MEDIA + " " + new JSONObject().put("type", "MEDIA_STATUS").put("requestId", request.optInt("requestId"))
                    .put("status", new JSONArray().put(status)) + "\n";
        } catch (JSONException e) {
            return null;
        }
    }
}
