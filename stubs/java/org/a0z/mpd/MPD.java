/*
 * Stand-in for the MPD client library: the calls the remote makes on a Music Player Daemon, each
 * sent as one command of MPD's text protocol over a single connection.
 */
package org.a0z.mpd;

import org.a0z.mpd.connection.MPDConnection;
import org.a0z.mpd.connection.MPDConnectionMonoSocket;
import org.a0z.mpd.exception.MPDException;
import org.a0z.mpd.item.Directory;
import org.a0z.mpd.item.FilesystemTreeEntry;
import org.a0z.mpd.item.Music;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class MPD {

    private final MPDConnection connection = new MPDConnectionMonoSocket(5000);

    public MPD(InetAddress server, int port, String password) throws IOException, MPDException {
        connection.connect(server, port, password);
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void disconnect() throws IOException {
        connection.disconnect();
    }

    public List<String> sendCommand(String command, String... args) throws IOException, MPDException {
        return connection.sendCommand(new MPDCommand(command, args));
    }

    public MPDStatus getStatus() throws IOException, MPDException {
        return new MPDStatus(sendCommand("status"));
    }

    public void play() throws IOException, MPDException {
        sendCommand("play");
    }

    public void pause() throws IOException, MPDException {
        sendCommand("pause", "1");
    }

    public void next() throws IOException, MPDException {
        sendCommand("next");
    }

    public void previous() throws IOException, MPDException {
        sendCommand("previous");
    }

    public void setVolume(int volume) throws IOException, MPDException {
        sendCommand("setvol", Integer.toString(Math.max(0, Math.min(100, volume))));
    }

    /** Changes the volume by modifier, kept within 0..100. */
    public void adjustVolume(int modifier) throws IOException, MPDException {
        setVolume(getStatus().getVolume() + modifier);
    }

    public void setRepeat(boolean repeat) throws IOException, MPDException {
        sendCommand("repeat", repeat ? "1" : "0");
    }

    public void setRandom(boolean random) throws IOException, MPDException {
        sendCommand("random", random ? "1" : "0");
    }

    public void setCrossFade(int seconds) throws IOException, MPDException {
        sendCommand("crossfade", Integer.toString(seconds));
    }

    /** Seeks the current song to the given second. */
    public void seek(long position) throws IOException, MPDException {
        sendCommand("seekcur", Long.toString(position));
    }

    public void skipToPosition(int position) throws IOException, MPDException {
        sendCommand("play", Integer.toString(position));
    }

    /** Fills the directory with the folders, songs and playlists "lsinfo" lists in it. */
    public void refreshDirectory(Directory directory) throws IOException, MPDException {
        directory.setContent(sendCommand("lsinfo", directory.getFullPath()));
    }

    public MPDPlaylist getPlaylist() throws IOException, MPDException {
        return new MPDPlaylist(Music.parse(sendCommand("playlistinfo")));
    }

    public List<Music> search(String type, String value) throws IOException, MPDException {
        return Music.parse(sendCommand("search", type, value));
    }

    /**
     * Adds the entry to the queue, after clearing it when replace is set, and starts playing the
     * first added song when play is set.
     */
    public void add(FilesystemTreeEntry entry, boolean replace, boolean play) throws IOException, MPDException {
        if (replace) {
            sendCommand("clear");
        }
        int position = getStatus().getPlaylistLength();
        sendCommand("add", entry.getFullPath());
        if (play) {
            skipToPosition(replace ? 0 : position);
        }
    }
}
