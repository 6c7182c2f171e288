/*
 * Stand-in Boxee box (the host is not here): answers the remote's BDP1 discovery datagram on
 * 127.0.0.1's discovery port 2562 with its name and HTTP port, and on that HTTP port (a free one)
 * takes its XBMC-style commands (/xbmcCmds/xbmcHttp?command=..., each recorded): getVolume() and
 * getCurrentlyPlaying() report the volume and the track and play status that setVolume(n),
 * Pause(), Stop(), PlayNext() and PlayPrev() left (over a playlist of three tracks); the others,
 * such as SendKey(n) and Mute(), are answered "OK".
 */
package devices.boxee;

import devices.common.HttpStandIn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class BoxeeStandIn extends HttpStandIn {

    public static final int DISCOVERY_PORT = 2562;
    private static final String[] TRACKS = {"One", "Two", "Three"};

    private final String name;
    private final DatagramSocket discovery;
    private int volume = 40;
    private int track;
    private String status = "Playing";

    private BoxeeStandIn(String name) throws IOException {
        super(0);
        this.name = name;
        discovery = new DatagramSocket(DISCOVERY_PORT, InetAddress.getByName("127.0.0.1"));
    }

    /** name is the box's name, which its discovery answer tells. */
    public static BoxeeStandIn launch(String name) throws IOException {
        final BoxeeStandIn s = new BoxeeStandIn(name);
        s.startServer();
        Thread t = new Thread("Boxee discovery stand-in") {
            @Override
            public void run() {
                s.answerDiscovery();
            }
        };
        t.setDaemon(true);
        t.start();
        return s;
    }

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                discovery.receive(p);
                String query = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!query.contains("<BDP1") || !query.contains("cmd=\"discover\"")) {
                    continue;
                }
                byte[] out = ("<?xml version=\"1.0\"?><BDP1 cmd=\"found\" application=\"boxee\" version=\"1.0\" name=\"" + name
                        + "\" httpPort=\"" + getListeningPort() + "\" httpAuthRequired=\"false\" />").getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        if (!session.getUri().equals("/xbmcCmds/xbmcHttp")) {
            return notFound();
        }
        String command = session.getParms().getOrDefault("command", "");
        int open = command.indexOf('(');
        String argument = open < 0 ? "" : command.substring(open + 1, command.lastIndexOf(')'));
        String reply = "<li>OK\n";
        switch (open < 0 ? command : command.substring(0, open)) {
            case "getVolume":
                reply = "<li>" + volume + "\n";
                break;
            case "setVolume":
                volume = Integer.parseInt(argument);
                break;
            case "Pause":
                status = status.equals("Playing") ? "Paused" : status.equals("Paused") ? "Playing" : status;
                break;
            case "Stop":
                status = "Stopped";
                break;
            case "PlayNext":
                track = (track + 1) % TRACKS.length;
                status = "Playing";
                break;
            case "PlayPrev":
                track = (track + TRACKS.length - 1) % TRACKS.length;
                status = "Playing";
                break;
            case "getCurrentlyPlaying":
                reply = "<li>Filename:/music/" + TRACKS[track].toLowerCase(Locale.ROOT) + ".mp3\n<li>PlayStatus:" + status
                        + "\n<li>Type:Audio\n<li>Title:" + TRACKS[track] + "\n<li>Duration:03:00\n";
                break;
            default:
                break;
        }
        return ok("text/html", "<html>\n" + reply + "</html>");
    }

    @Override
    public void stop() {
        super.stop();
        discovery.close();
    }
}
