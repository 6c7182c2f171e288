/*
 * Stand-in device base: a small HTTP server on 127.0.0.1 (the device's web interface is not
 * here). Each request, once answered, is recorded as "METHOD /path?query" (plus " body" when it has one) in
 * received, which a run or a test reads to see what reached the device.
 */
package devices.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
        String query = query(session);
        String body = null;
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            try {
                body = parseBody(session).get("postData");
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
            }
        }
        String line = session.getMethod() + " " + session.getUri() + (query != null && query.length() > 0 ? "?" + query : "")
                + (body != null ? " " + body : "");
        Response response = answer(session, body);
        received.add(line);
        return response;
    }

    /** The device's answer to one request. */
    protected abstract Response answer(IHTTPSession session, String body);

    protected static Response ok(String mime, String text) {
        return newFixedLengthResponse(Response.Status.OK, mime, text);
    }

    /**
     * This request's query, raw; "" when it has none. Read it before the body: NanoHTTPD keeps the
     * last query string on a kept-alive connection (and takes a form body's as one), so it is this
     * request's only when this request's parameters came from it.
     */
    protected static String query(IHTTPSession session) {
        return session.getParameters().isEmpty() ? "" : session.getQueryParameterString();
    }

    /** NanoHTTPD's parseBody, reading a body that names no charset as UTF-8 (JSON's and XML's), not US-ASCII. */
    private static Map<String, String> parseBody(IHTTPSession session) throws Exception {
        String type = session.getHeaders().get("content-type");
        if (type != null && !type.toLowerCase(Locale.ROOT).contains("charset=")) {
            session.getHeaders().put("content-type", type + "; charset=UTF-8");
        }
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        return files;
    }

    /** A request's body: the raw POST data, or the content of a PUT; "" when there is none. */
    public static String body(IHTTPSession session) throws Exception {
        Map<String, String> files = parseBody(session);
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
