/*
 * Stand-in WD TV media player (the player is not here): on 127.0.0.1 it answers the UPnP root
 * device search (an SsdpResponder on a free port), serves its MediaRenderer description at
 * /desc.xml and takes the JSON commands POSTed to /cgi-bin/toServerValue.cgi on the player's
 * command port 3388, answering {"service":-1} with its list of two services. Each command is kept
 * in commands().
 */
package devices.wdtv;

import devices.common.HttpStandIn;
import devices.ssdp.SsdpResponder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WdTvStandIn extends HttpStandIn implements AutoCloseable {

    public static final int PORT = 3388;

    private final SsdpResponder ssdp;
    private final List<String> commands = new ArrayList<String>();

    private WdTvStandIn() throws IOException {
        super(PORT);
        ssdp = new SsdpResponder().offer("upnp:rootdevice", "LOCATION: http://127.0.0.1:" + PORT + "/desc.xml\r\n");
    }

    public static WdTvStandIn launch() throws IOException {
        WdTvStandIn s = new WdTvStandIn();
        s.startServer();
        return s;
    }

    /** The port its SSDP answers come from. */
    public int getSsdpPort() {
        return ssdp.getPort();
    }

    public synchronized List<String> commands() {
        return new ArrayList<String>(commands);
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (uri.equals("/desc.xml")) {
            return ok("text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>Living room player</friendlyName><manufacturer>stand-in</manufacturer>"
                    + "<modelName>WD TV Live</modelName><UDN>uuid:wdtv-standin-1</UDN></device></root>");
        }
        if (uri.equals("/cgi-bin/toServerValue.cgi")) {
            // the command comes form-encoded without a name, so it arrives as the only parameter
            String command = body != null ? body : String.join("&", session.getParms().keySet());
            synchronized (this) {
                commands.add(command);
            }
            if (command.replace(" ", "").equals("{\"service\":-1}")) {
                return ok("application/json", "{\"services\":["
                        + "{\"service_id\":\"7\",\"name\":\"Movies\",\"description\":\"Film library\","
                        + "\"image_url\":{\"tn109x109s1\":\"\",\"tn253x151s1\":\"http://127.0.0.1:" + PORT + "/movies.png\"}},"
                        + "{\"service_id\":\"9\",\"name\":\"Radio\",\"description\":\"Internet radio\","
                        + "\"image_url\":{\"tn109x109s1\":\"\",\"tn253x151s1\":\"http://127.0.0.1:" + PORT + "/radio.png\"}}]}");
            }
            return ok("application/json", "{\"success\":true}");
        }
        return notFound();
    }

    @Override
    public void close() {
        stop();
        ssdp.close();
    }
}
