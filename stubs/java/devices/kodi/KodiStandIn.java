/*
 * Stand-in Kodi (XBMC) media center: its JSON-RPC endpoint on 127.0.0.1 (/jsonrpc), answering
 * the calls the remote makes with one playing audio player and a source whose folders list their
 * own entries, and keeping the volume and mute state the calls set.
 */
package devices.kodi;

import devices.common.HttpStandIn;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class KodiStandIn extends HttpStandIn {

    /** The source's folders by path, each with the paths of its entries (a folder's ends in "/"). */
    private static final Map<String, String[]> FOLDERS = Map.of(
            "/music/", new String[] {"/music/sub/", "/music/one.mp3", "/music/two.mp3"},
            "/music/sub/", new String[] {"/music/sub/three.mp3"});

    private int volume = 40;
    private boolean muted;

    public KodiStandIn(int port) {
        super(port);
    }

    public static KodiStandIn launch(int port) throws IOException {
        KodiStandIn s = new KodiStandIn(port);
        s.startServer();
        return s;
    }

    @Override
    protected synchronized Response answer(IHTTPSession session, String body) {
        if (!session.getUri().equals("/jsonrpc")) {
            return notFound();
        }
        try {
            if (body == null) {
                return ok("application/json", "{\"description\":\"JSON-RPC API\"}");
            }
            JSONObject call = new JSONObject(body);
            String method = call.optString("method");
            JSONObject params = call.optJSONObject("params");
            Object result;
            switch (method) {
                case "Application.SetVolume":
                    // A string such as "increment" leaves the volume unchanged here, where Kodi
                    // steps it.
                    volume = params.optInt("volume", volume);
                    result = volume;
                    break;
                case "Application.SetMute":
                    // The mute param is ignored and each call toggles, where Kodi sets true or
                    // false and toggles only for "toggle".
                    muted = !muted;
                    result = muted;
                    break;
                case "Application.GetProperties":
                    // Both values come back whatever properties the call lists, where Kodi returns
                    // only those asked for.
                    result = new JSONObject().put("volume", volume).put("muted", muted);
                    break;
                case "Player.GetActivePlayers":
                    result = new JSONArray().put(new JSONObject().put("playerid", 0).put("type", "audio"));
                    break;
                case "XBMC.GetInfoLabels":
                    result = new JSONObject().put("System.FriendlyName", "Kodi stand-in");
                    break;
                case "GUI.GetProperties":
                    result = new JSONObject().put("fullscreen", false);
                    break;
                case "Player.GetItem":
                    result = new JSONObject().put("item", new JSONObject().put("label", "One").put("album", "Album A")
                            .put("artist", new JSONArray().put("Artist A")).put("type", "song"));
                    break;
                case "Player.GetProperties":
                    JSONObject time = new JSONObject().put("hours", 0).put("minutes", 0).put("seconds", 10).put("milliseconds", 0);
                    JSONObject total = new JSONObject().put("hours", 0).put("minutes", 3).put("seconds", 0).put("milliseconds", 0);
                    result = new JSONObject().put("time", time).put("totaltime", total).put("shuffled", false).put("repeat", "off")
                            .put("speed", 1).put("percentage", 5.5);
                    break;
                case "Files.GetSources":
                    result = new JSONObject().put("sources", new JSONArray().put(new JSONObject().put("file", "/music/").put("label", "Music")));
                    break;
                case "Files.GetDirectory":
                    String[] entries = FOLDERS.get(params.optString("directory"));
                    if (entries == null) {
                        return ok("application/json", new JSONObject().put("id", call.opt("id")).put("jsonrpc", "2.0")
                                .put("error", new JSONObject().put("code", -32602).put("message", "Invalid params.")).toString());
                    }
                    JSONArray files = new JSONArray();
                    for (String entry : entries) {
                        boolean folder = entry.endsWith("/");
                        String name = entry.substring(0, entry.length() - (folder ? 1 : 0));
                        files.put(new JSONObject().put("file", entry).put("label", name.substring(name.lastIndexOf('/') + 1))
                                .put("filetype", folder ? "directory" : "file"));
                    }
                    result = new JSONObject().put("files", files);
                    break;
                default:
                    // An unknown method gets the result "OK" here, where Kodi answers with error
                    // -32601, method not found.
                    result = "OK";
                    break;
            }
            return ok("application/json", new JSONObject().put("id", call.opt("id")).put("jsonrpc", "2.0").put("result", result).toString());
        } catch (JSONException e) {
            return ok("application/json", "{\"error\":{\"code\":-32700,\"message\":\"Parse error.\"}}");
        }
    }
}
