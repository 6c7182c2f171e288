package devices.boxee;

import devices.common.HttpStandIn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in Boxee box (the host is not here): its XBMC-style HTTP command interface on 127.0.0.1
 * (/xbmcCmds/xbmcHttp?command=..., each command recorded and answered "OK"), and, when asked,
 * a BDP1 discovery responder on a UDP port of 127.0.0.1 that answers "discover" with "found".
 */
public class BoxeeStandIn extends HttpStandIn {

    private final String name;
    private DatagramSocket discovery;

    public BoxeeStandIn(String name) {
        super(0);
        this.name = name;
    }

    public static BoxeeStandIn launch(String name) throws IOException {
        BoxeeStandIn s = new BoxeeStandIn(name);
        s.startServer();
        return s;
    }

    /** Answers discovery datagrams on the given UDP port of 127.0.0.1. */
    public void answerDiscovery(int udpPort) throws IOException {
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!discovery.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        discovery.receive(p);
                        String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                        if (q.contains("cmd=\"discover\"")) {
                            byte[] a = ("<?xml version=\"1.0\"?><BDP1 cmd=\"found\" application=\"boxee\" version=\"1.0\" name=\""
                                    + name + "\" httpPort=\"" + getListeningPort() + "\" httpAuthRequired=\"false\" />")
                                    .getBytes(StandardCharsets.UTF_8);
                            discovery.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "Boxee discovery stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void stop() {
        if (discovery != null) discovery.close();
        super.stop();
    }

    @Override
    protected Response answer(IHTTPSession session, String body) {
        if (session.getUri().equals("/xbmcCmds/xbmcHttp")) {
            return ok("text/html", "<html><li>OK</html>");
        }
        return notFound();
    }
}
