/*
 * Stand-in for an LG Netcast TV (2011-2013; the TV is not here): its ROAP/UDAP HTTP API on a
 * loopback port. An AuthKeyReq makes it show its pairing key, an AuthReq with that key opens a
 * session, and then it answers the current channel and takes key, touch and text commands, keeping
 * the key codes and touch moves it received.
 */
package devices.lgtvold;

import static devices.common.HttpStandIn.body;
import static devices.common.HttpStandIn.tag;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NetcastTvStandIn extends NanoHTTPD {
    private final String pairingKey;
    private final List<String> keys = new ArrayList<>();
    private final List<String> moves = new ArrayList<>();
    private boolean showingKey;
    private boolean paired;

    public NetcastTvStandIn(String pairingKey) throws IOException {
        super("127.0.0.1", 0);
        this.pairingKey = pairingKey;
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    public synchronized boolean isShowingKey() {
        return showingKey;
    }

    /** Key codes received (HandleKeyInput values). */
    public synchronized List<String> keys() {
        return new ArrayList<>(keys);
    }

    /** Touch moves received on the command endpoint (HandleTouchMove), as "x,y". */
    public synchronized List<String> moves() {
        return new ArrayList<>(moves);
    }

    private static Response xml(Response.Status status, String inner) {
        return newFixedLengthResponse(status, "application/atom+xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><ROAPError>" + status.getRequestStatus()
                        + "</ROAPError><ROAPErrorDetail>" + status.getDescription() + "</ROAPErrorDetail>" + inner + "</envelope>");
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String body = session.getMethod() == Method.POST ? body(session) : "";
            if ("/roap/api/auth".equals(uri)) {
                String type = tag(body, "type");
                if ("AuthKeyReq".equals(type)) {
                    showingKey = true;
                    return xml(Response.Status.OK, "");
                }
                if ("AuthReq".equals(type) && pairingKey.equals(tag(body, "value"))) {
                    paired = true;
                    showingKey = false;
                    return xml(Response.Status.OK, "<session>1234567</session>");
                }
                return xml(Response.Status.UNAUTHORIZED, "");
            }
            if (!paired) {
                return xml(Response.Status.UNAUTHORIZED, "");
            }
            if ("/roap/api/data".equals(uri) && "cur_channel".equals(session.getParms().get("target"))) {
                return xml(Response.Status.OK, "<data><chtype>terrestrial</chtype><major>5</major><minor>0</minor>"
                        + "<chname>Channel 5</chname><aprogNme>Evening News</aprogNme></data>");
            }
            if ("/roap/api/command".equals(uri)) {
                if ("HandleKeyInput".equals(tag(body, "name"))) {
                    keys.add(tag(body, "value"));
                } else if ("HandleTouchMove".equals(tag(body, "name"))) {
                    moves.add(tag(body, "x") + "," + tag(body, "y"));
                }
                return xml(Response.Status.OK, "");
            }
            if ("/udap/api/event".equals(uri)) {
                return xml(Response.Status.OK, "");
            }
            return xml(Response.Status.NOT_FOUND, "");
        } catch (Exception e) {
            return xml(Response.Status.BAD_REQUEST, "");
        }
    }
}
