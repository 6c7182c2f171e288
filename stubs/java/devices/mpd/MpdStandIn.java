/*
 * Stand-in Music Player Daemon: speaks MPD's text protocol on 127.0.0.1 over a tiny music
 * database (folder "Albums/A" with two songs, a stored playlist) and a play queue, keeping
 * volume, play state, repeat, random and crossfade as the commands set them.
 */
package devices.mpd;

import devices.common.LineStandIn;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MpdStandIn extends LineStandIn {

    private static final String[][] SONGS = {
            {"Albums/A/01.mp3", "One", "Artist A", "Album A"},
            {"Albums/A/02.mp3", "Two", "Artist A", "Album A"}};

    private final String password;
    private int volume = 50, xfade, playlistVersion = 1;
    private boolean repeat, random;
    private String state = "stop";
    private int song = -1, elapsed;
    private final List<String[]> queue = new ArrayList<String[]>();

    public MpdStandIn(int port, String password) throws IOException {
        super(port, "\n");
        this.password = password;
        queue.add(SONGS[0]);
        queue.add(SONGS[1]);
    }

    @Override
    protected String greeting() {
        return "OK MPD 0.23.5\n";
    }

    @Override
    protected synchronized String answer(String line) {
        String[] parts = split(line);
        String cmd = parts[0];
        String arg = parts.length > 1 ? parts[1] : null;
        StringBuilder out = new StringBuilder();
        switch (cmd) {
            case "password":
                if (password != null && !password.equals(arg)) return "ACK [3@0] {password} incorrect password\n";
                break;
            case "status":
                out.append("volume: ").append(volume).append("\nrepeat: ").append(repeat ? 1 : 0)
                        .append("\nrandom: ").append(random ? 1 : 0).append("\nplaylist: ").append(playlistVersion)
                        .append("\nplaylistlength: ").append(queue.size()).append("\nxfade: ").append(xfade)
                        .append("\nstate: ").append(state).append('\n');
                if (song >= 0) out.append("song: ").append(song).append("\nsongid: ").append(song + 1)
                        .append("\ntime: ").append(elapsed).append(":180\n");
                break;
            case "play": state = "play"; song = arg != null ? Integer.parseInt(arg) : Math.max(song, 0); break;
            case "pause": state = "pause"; break;
            case "next": song = Math.min(song + 1, queue.size() - 1); break;
            case "previous": song = Math.max(song - 1, 0); break;
            case "setvol": volume = Integer.parseInt(arg); break;
            case "repeat": repeat = "1".equals(arg); break;
            case "random": random = "1".equals(arg); break;
            case "crossfade": xfade = Integer.parseInt(arg); break;
            case "seekcur": elapsed = Integer.parseInt(arg); break;
            case "clear": queue.clear(); playlistVersion++; break;
            case "add":
                for (String[] s : SONGS) if (s[0].startsWith(arg)) queue.add(s);
                playlistVersion++;
                break;
            case "lsinfo":
                if (arg == null || arg.isEmpty()) {
                    out.append("directory: Albums\nplaylist: Favourites\n");
                } else if (arg.equals("Albums")) {
                    out.append("directory: Albums/A\n");
                } else {
                    for (String[] s : SONGS) if (s[0].startsWith(arg + "/")) song(out, s, -1);
                }
                break;
            case "playlistinfo":
                for (int i = 0; i < queue.size(); i++) song(out, queue.get(i), i);
                break;
            case "currentsong":
                if (song >= 0 && song < queue.size()) song(out, queue.get(song), song);
                break;
            case "search":
                String value = parts.length > 2 ? parts[2] : "";
                for (String[] s : SONGS) if (s[0].contains(value)) song(out, s, -1);
                break;
            default:
                return "ACK [5@0] {" + cmd + "} unknown command\n";
        }
        return out.append("OK\n").toString();
    }

    private static void song(StringBuilder out, String[] s, int pos) {
        out.append("file: ").append(s[0]).append("\nTitle: ").append(s[1]).append("\nArtist: ").append(s[2])
                .append("\nAlbum: ").append(s[3]).append("\nTime: 180\n");
        if (pos >= 0) out.append("Pos: ").append(pos).append("\nId: ").append(pos + 1).append('\n');
    }

    /** The command and its arguments, quotes removed. */
    private static String[] split(String line) {
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quoted && i + 1 < line.length()) {
                cur.append(line.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (cur.length() > 0 || any) parts.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0 || any) parts.add(cur.toString());
        return parts.toArray(new String[0]);
    }
}
