/*
 * Stand-in for a DirecTV receiver's HTTP control (the receiver is not here): on a loopback port it
 * answers /info/getOptions (wrapped in the callback asked for), takes keys on
 * /remote/processKey?key=.., tunes on /tv/tune?major=.. and tells the tuned channel on
 * /tv/getTuned, keeping each request in received.
 */
package devices.directv;

import devices.common.HttpStandIn;

import org.json.JSONObject;

public class DirecTvStandIn extends HttpStandIn {

    private String major = "202";

    public DirecTvStandIn() {
        super(0);
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        try {
            switch (uri) {
                case "/info/getOptions":
                    String callback = session.getParms().get("callback");
                    String options = new JSONObject().put("status", new JSONObject().put("code", 200)).toString();
                    return ok("application/json", callback == null ? options : callback + "(" + options + ");");
                case "/remote/processKey":
                    return ok("application/json", new JSONObject().put("key", session.getParms().get("key"))
                            .put("status", new JSONObject().put("code", 200)).toString());
                case "/tv/tune":
                    major = session.getParms().get("major");
                    return ok("application/json", new JSONObject().put("status", new JSONObject().put("code", 200)).toString());
                case "/tv/getTuned":
                    return ok("application/json", new JSONObject().put("contentId", "1 " + major).put("callsign", "CH" + major)
                            .put("title", "Programme on " + major).put("major", major).toString());
                default:
                    return notFound();
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }
}
