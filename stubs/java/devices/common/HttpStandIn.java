package devices.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in device base: a small HTTP server on 127.0.0.1 (the device's web interface is not
 * here). Each request is recorded as "METHOD /path?query" (plus " body" when it has one) in
 * received, which a run or a test reads to see what reached the device.
 */
public abstract class HttpStandIn extends NanoHTTPD {

    private final List<String> received = new ArrayList<String>();

    /** Port 0 takes any free port; getListeningPort() tells which. */
    protected HttpStandIn(int port) {
        super("127.0.0.1", port);
    }

    public HttpStandIn startServer() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public synchronized List<String> getReceived() {
        return new ArrayList<String>(received);
    }

    /** Waits up to timeoutMillis for a request containing text; true when one came. */
    public boolean awaitReceived(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (true) {
                for (String r : received) {
                    if (r.contains(text)) return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                wait(left);
            }
        }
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
        synchronized (this) {
            received.add(line);
            notifyAll();
        }
        return answer(session, body);
    }

    /** The device's answer to one request. */
    protected abstract Response answer(IHTTPSession session, String body);

    protected static Response ok(String mime, String text) {
        return newFixedLengthResponse(Response.Status.OK, mime, text);
    }

    protected static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }
}
