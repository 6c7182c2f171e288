/*
 * Stand-in device base: a small HTTP server on 127.0.0.1 (the device's web interface is not
 * here). Each request is recorded as "METHOD /path?query" (plus " body" when it has one) in
 * received, which a run or a test reads to see what reached the device.
 */
package devices.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

public abstract class HttpStandIn extends NanoHTTPD {

    private final Received received = new Received(this);

    /** Port 0 takes any free port; getListeningPort() tells which. */
    protected HttpStandIn(int port) {
        super("127.0.0.1", port);
    }

    public HttpStandIn startServer() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public List<String> getReceived() {
        return received.list();
    }

    /** Waits up to timeoutMillis for a request containing text; true when one came. */
    public boolean awaitReceived(String text, long timeoutMillis) throws InterruptedException {
        return received.awaitContaining(text, timeoutMillis);
    }

    @Override
    public final Response serve(IHTTPSession session) {
        String body = null;
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            Map<String, String> files = new HashMap<String, String>();
            try {
                session.parseBody(files);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
            }
            body = files.get("postData");
        }
        String query = session.getQueryParameterString();
        String line = session.getMethod() + " " + session.getUri() + (query != null && query.length() > 0 ? "?" + query : "")
                + (body != null ? " " + body : "");
        received.add(line);
        return answer(session, body);
    }

    /** The device's answer to one request. */
    protected abstract Response answer(IHTTPSession session, String body);

    protected static Response ok(String mime, String text) {
        return newFixedLengthResponse(Response.Status.OK, mime, text);
    }

    /** A request's body: the raw POST data, or the content of a PUT; "" when there is none. */
    public static String body(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String body = files.get("postData");
        if (body == null && files.get("content") != null && new File(files.get("content")).exists()) {
            body = new String(Files.readAllBytes(new File(files.get("content")).toPath()), StandardCharsets.UTF_8);
        }
        return body == null ? "" : body;
    }

    /** The trimmed text of the first <name>...</name> element in xml; "" when there is none. */
    public static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    protected static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }
}
