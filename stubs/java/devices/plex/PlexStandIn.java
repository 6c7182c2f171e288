/*
 * Stand-in Plex media server with one player (neither is here): answers GDM server discovery on
 * 127.0.0.1's GDM port 32414 with its name, resource identifier and HTTP port; on that HTTP port
 * (a free one) GET /clients lists its player, which takes the remote commands under /player/...
 * (each request is recorded, see HttpStandIn).
 */
package devices.plex;

import devices.common.HttpStandIn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class PlexStandIn extends HttpStandIn implements AutoCloseable {

    public static final int GDM_PORT = 32414;

    private final String resourceId;
    private final String machineId;
    private final DatagramSocket gdm;

    private PlexStandIn(String resourceId, String machineId) throws IOException {
        super(0);
        this.resourceId = resourceId;
        this.machineId = machineId;
        gdm = new DatagramSocket(GDM_PORT, InetAddress.getByName("127.0.0.1"));
    }

    public static PlexStandIn launch(String resourceId, String machineId) throws IOException {
        final PlexStandIn s = new PlexStandIn(resourceId, machineId);
        s.startServer();
        Thread t = new Thread("GDM stand-in") {
            @Override
            public void run() {
                s.answerSearches();
            }
        };
        t.setDaemon(true);
        t.start();
        return s;
    }

    private void answerSearches() {
        byte[] buf = new byte[1024];
        while (!gdm.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                gdm.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    continue;
                }
                byte[] out = ("HTTP/1.0 200 OK\r\nContent-Type: plex/media-server\r\nResource-Identifier: " + resourceId
                        + "\r\nName: Media shelf\r\nPort: " + getListeningPort() + "\r\nVersion: 1.0\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                gdm.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (uri.equals("/clients")) {
            return ok("application/json", "{\"_children\":[{\"name\":\"Lounge player\",\"host\":\"lounge\","
                    + "\"address\":\"127.0.0.1\",\"port\":" + getListeningPort() + ",\"machineIdentifier\":\"" + machineId
                    + "\",\"protocol\":\"plex\"}]}");
        }
        if (uri.startsWith("/player/")) {
            return ok("text/xml", "<Response code=\"200\" status=\"OK\"/>");
        }
        return notFound();
    }

    @Override
    public void close() {
        stop();
        gdm.close();
    }
}
