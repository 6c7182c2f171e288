/*
 * Stand-in for an LG Netcast TV (2011-2013; the TV is not here): its ROAP/UDAP HTTP API on a
 * loopback port. An AuthKeyReq makes it show its pairing key, an AuthReq with that key opens a
 * session, and then it answers the current channel and takes key, touch and text commands, keeping
 * the key codes it received.
 */
package devices.lgtvold;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetcastTvStandIn extends NanoHTTPD {
    private final String pairingKey;
    private final List<String> keys = new ArrayList<>();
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

    private static String body(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String body = files.get("postData");
        if (body == null && files.get("content") != null && new File(files.get("content")).exists()) {
            body = new String(Files.readAllBytes(new File(files.get("content")).toPath()), StandardCharsets.UTF_8);
        }
        return body == null ? "" : body;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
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
