/*
 * Stand-in iTunes library / Apple TV (the host is not here): the DACP remote interface (DAAP
 * answers over HTTP) on 127.0.0.1, by default port 3689: login with a pairing id, one database
 * with one playlist of two songs, play status, volume, and the /ctrl-int/1/ commands, which it
 * takes and records. Play/pause toggles the play status it reports.
 */
package devices.dacp;

import devices.common.HttpStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DacpStandIn extends HttpStandIn {

    public static final int PORT = 3689;
    private static final long SESSION = 42, DATABASE = 1, PLAYLIST = 10;

    private int playStatus = 3;
    private long volume = 50;

    public DacpStandIn(int port) {
        super(port);
    }

    public static DacpStandIn launch(int port) throws IOException {
        DacpStandIn s = new DacpStandIn(port);
        s.startServer();
        return s;
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        // Login accepts any request, whatever pairing-guid it carries, and always hands out
        // session 42, unlike iTunes, which refuses a remote it has not paired.
        if (uri.equals("/login")) {
            return daap(tag("mlog", cat(num("mstt", 200, 4), num("mlid", SESSION, 4))));
        }
        if (!String.valueOf(SESSION).equals(session.getParms().get("session-id"))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "no session");
        }
        if (uri.equals("/databases")) {
            return daap(tag("avdb", cat(num("mstt", 200, 4), tag("mlcl", tag("mlit", cat(num("miid", DATABASE, 4), str("minm", "Library")))))));
        }
        if (uri.equals("/databases/" + DATABASE + "/containers")) {
            return daap(tag("aply", cat(num("mstt", 200, 4), tag("mlcl",
                    tag("mlit", cat(num("miid", PLAYLIST, 4), str("minm", "Favourites"), num("mimc", 2, 4)))))));
        }
        if (uri.equals("/databases/" + DATABASE + "/containers/" + PLAYLIST + "/items")) {
            return daap(tag("apso", cat(num("mstt", 200, 4), tag("mlcl", cat(
                    tag("mlit", cat(num("miid", 100, 4), str("minm", "One"), str("asar", "Artist A"), str("asal", "Album A"), num("astm", 180000, 4))),
                    tag("mlit", cat(num("miid", 101, 4), str("minm", "Two"), str("asar", "Artist A"), str("asal", "Album A"), num("astm", 200000, 4))))))));
        }
        // Answers at once with the same fixed track and revision 1, ignoring the request's
        // revision-number, unlike iTunes, which holds the request open until the play status
        // changes.
        if (uri.equals("/ctrl-int/1/playstatusupdate")) {
            byte[] canp = {0, 0, 0, (byte) DATABASE, 0, 0, 0, (byte) PLAYLIST, 0, 0, 0, 0, 0, 0, 0, 100};
            return daap(tag("cmst", cat(num("mstt", 200, 4), num("cmsr", 1, 4), num("caps", playStatus, 1), num("cash", 0, 1),
                    num("carp", 0, 1), tag("canp", canp), str("cann", "One"), str("cana", "Artist A"), str("canl", "Album A"),
                    num("asai", 7, 8), num("cant", 170000, 4), num("cast", 180000, 4))));
        }
        if (uri.equals("/ctrl-int/1/getproperty")) {
            return daap(tag("cmgt", cat(num("mstt", 200, 4), num("cmvo", volume, 4), num("cmmk", 0, 4))));
        }
        if (uri.equals("/ctrl-int/1/playpause")) {
            playStatus = playStatus == 4 ? 3 : 4;
        } else if (uri.equals("/ctrl-int/1/setproperty") && session.getParms().get("dmcp.volume") != null) {
            volume = Long.parseLong(session.getParms().get("dmcp.volume"));
        } else if (!uri.startsWith("/ctrl-int/1/")) {
            return notFound();
        }
        return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/x-dmap-tagged", "");
    }

    private static Response daap(byte[] data) {
        return newFixedLengthResponse(Response.Status.OK, "application/x-dmap-tagged", new ByteArrayInputStream(data), data.length);
    }

    private static byte[] tag(String tag, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(payload.length >> 24);
        out.write(payload.length >> 16);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    private static byte[] num(String tag, long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (value >> (8 * (size - 1 - i)));
        return tag(tag, b);
    }

    private static byte[] str(String tag, String value) {
        return tag(tag, value.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
