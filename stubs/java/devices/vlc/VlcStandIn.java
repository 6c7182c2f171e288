/*
 * Stand-in VLC media player: its HTTP interface on 127.0.0.1 (/requests/status.json taking
 * "command=..." queries, /requests/playlist.json, /requests/browse.json?dir=), with the volume
 * and play state the commands set; browse.json lists the folder asked for from a small folder tree.
 */
package devices.vlc;

import devices.common.HttpStandIn;
import java.io.IOException;
import java.util.Map;

/**
 * Answers VLC's HTTP requests without the password VLC's own web interface asks for, and keeps
 * only the volume and play state from one request to the next.
 */
public class VlcStandIn extends HttpStandIn {

    /** Folders by path, each with the paths of its entries (a folder's ends in "/"). */
    private static final Map<String, String[]> FOLDERS = Map.of(
            "/", new String[] {"/music/"},
            "/music", new String[] {"/music/sub/", "/music/one.mp3", "/music/two.mp3"},
            "/music/sub", new String[] {"/music/sub/three.mp3"});

    private int volume = 256;
    private String state = "stopped";

    public VlcStandIn(int port) {
        super(port);
    }

    public static VlcStandIn launch(int port) throws IOException {
        VlcStandIn s = new VlcStandIn(port);
        s.startServer();
        return s;
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        String uri = session.getUri();
        if (uri.equals("/requests/status.json")) {
            String command = session.getParms().get("command");
            String val = session.getParms().get("val");
            if ("pl_pause".equals(command)) state = "playing".equals(state) ? "paused" : "playing";
            else if ("pl_play".equals(command)) state = "playing";
            else if ("pl_stop".equals(command)) state = "stopped";
            else if ("volume".equals(command) && val != null) {
                volume = val.startsWith("+") || val.startsWith("-")
                        ? volume + Integer.parseInt(val.replace("+", "")) : Integer.parseInt(val);
            }
            // Length, time, position and track metadata are fixed here whatever the commands did,
            // unlike VLC, which reports the current item's.
            return ok("application/json", "{\"volume\":" + volume + ",\"length\":180,\"time\":10,\"state\":\""
                    + state + "\",\"position\":0.05,\"fullscreen\":false,\"random\":false,\"loop\":false,"
                    + "\"repeat\":false,\"rate\":1,\"aspectratio\":\"default\",\"information\":{\"category\":{\"meta\":"
                    + "{\"filename\":\"one.mp3\",\"title\":\"One\",\"artist\":\"Artist A\",\"album\":\"Album A\"}}}}");
        }
        if (uri.equals("/requests/playlist.json")) {
            // The playlist is fixed, with one.mp3 always current, and no command changes it.
            return ok("application/json", "{\"type\":\"node\",\"id\":1,\"name\":\"\",\"children\":["
                    + "{\"type\":\"node\",\"id\":2,\"name\":\"Playlist\",\"children\":["
                    + "{\"type\":\"leaf\",\"id\":3,\"name\":\"one.mp3\",\"uri\":\"file:///music/one.mp3\",\"duration\":180,\"current\":\"current\"},"
                    + "{\"type\":\"leaf\",\"id\":4,\"name\":\"two.mp3\",\"uri\":\"file:///music/two.mp3\",\"duration\":200}]}]}");
        }
        String dir = session.getParms().getOrDefault("dir", "");
        if (uri.equals("/requests/browse.json") && FOLDERS.containsKey(dir)) {
            StringBuilder list = new StringBuilder();
            for (String entry : FOLDERS.get(dir)) {
                boolean folder = entry.endsWith("/");
                String path = folder ? entry.substring(0, entry.length() - 1) : entry;
                list.append(list.length() > 0 ? "," : "").append("{\"type\":\"").append(folder ? "dir" : "file")
                        .append("\",\"path\":\"").append(path).append("\",\"name\":\"").append(path.substring(path.lastIndexOf('/') + 1))
                        .append("\",\"uri\":\"file://").append(path).append(folder ? "\"}" : "\",\"size\":1000}");
            }
            return ok("application/json", "{\"element\":[" + list + "]}");
        }
        return notFound();
    }
}
