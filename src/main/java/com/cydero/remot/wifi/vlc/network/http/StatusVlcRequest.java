/*
 * Drives the server's status endpoint: read and load parse the status JSON into a Status, while
 * the command field groups player, playlist and input commands. Each command method builds one
 * query string and hands it to the enclosing request's execute, so all commands share that
 * request's path and authority. A few commands also change the enclosing request's mNotifyPlaylist
 * or mDelay around the execute call. Values are encoded in some methods and passed raw in others,
 * so callers must know which.
 */
package com.cydero.remot.wifi.vlc.network.http;

import android.net.Uri;

import com.cydero.remot.wifi.vlc.model.RemoteObject;
import com.cydero.remot.wifi.vlc.model.Status;
import com.cydero.remot.wifi.vlc.network.http.content.StatusContentHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class StatusVlcRequest
        extends VlcRequest<Status>
{
    /**
     * Public, mutable list filled once from ratios in the static block; its order is the cycle
     * toggleAspect walks, so adding or reordering entries changes which ratio follows which.
     */
    public static final LinkedList<String> ASPECT_RATIOS = new LinkedList<>();
    public static final String KEY_RWD = "jump-extrashort";
    /**
     * Holds %2B, the encoded plus sign, because key passes its value unencoded and a bare plus in
     * a query is read as a space.
     */
    public static final String KEY_FFWD = "jump%2Bextrashort";
    public final CommandInterface command = new CommandInterface();
    private static String[] ratios = { "default", "1:1", "4:3", "5:4", "16:9", "16:10", "221:100", "235:100", "239:100" };

    static
    {
        ASPECT_RATIOS.addAll(Arrays.asList(ratios));
    }

    StatusVlcRequest(VlcAuthority authority) {
        super(authority, "/requests/status.json");
    }

    public StatusVlcRequest(Uri uri) {
        super(uri);
    }

    @Override
    public RemoteObject<Status> load() {
        return load(new StatusContentHandler());
    }

    @Override
    public Status read() throws IOException {
        return super.read(new StatusContentHandler());
    }

    public void get()
            throws Exception
    {
        execute(new String[] { "" });
    }

    public final class CommandInterface
    {
        public final StatusVlcRequest.CommandInterface.PlaybackInterface playback = new PlaybackInterface();
        public final InputInterface input = new InputInterface();

        public void volume(int volume)
                throws Exception
        {
            // The absolute value is sent raw; the caller chooses the scale, as VolumeAction does
            // by mapping a percent onto 0 to 512.
            StatusVlcRequest.this.execute(new String[] { "command=volume&val=" + volume });
        }

        public void adjustVolume(int step) throws Exception {
            // Positive and zero steps get an explicit plus and are then encoded, so 5 sends
            // val=%2B5 and 0 sends %2B0, while -5 goes out as -5.
            String adjustment = step < 0 ? Integer.toString(step) : "+" + step;
            StatusVlcRequest.this.execute(new String[] { "command=volume&val=" + Uri.encode(adjustment) });
        }

        public void volumeDown()
                throws Exception
        {
            StatusVlcRequest.this.execute(new String[] { "command=volume&val=-20" });
        }

        public void volumeUp()
                throws Exception
        {
            // Pre-encoded plus for a step of 20; volumeDown sends -20, which needs no encoding.
            StatusVlcRequest.this.execute(new String[] { "command=volume&val=%2B20" });
        }

        public void seek(String seek)
                throws Exception
        {
            // The value is appended unencoded, so callers pass it ready for the query.
            StatusVlcRequest.this.execute(new String[] { "command=seek&val=" + seek });
        }

        public void key(String key)
                throws Exception
        {
            StatusVlcRequest.this.execute(new String[] { "command=key&val=" + key });
        }

        public void fullscreen()
                throws Exception
        {
            StatusVlcRequest.this.execute(new String[] { "command=fullscreen" });
        }

        public void toggleAspect(String current) throws Exception {
            String next = null;
            // Walks the list to the entry equal to current and takes the one after it; "4:3" sends
            // "5:4", and for the last entry, "239:100", the second next() throws, leaving the
            // preset value.
            Iterator<String> iterator = StatusVlcRequest.ASPECT_RATIOS.listIterator();
            while (iterator.hasNext()) {
                if (iterator.next().equals(current)) {
                    // wraps around to "default" after the last ratio
                    next = "default";
                    try {
                        next = iterator.next();
                    }
                    catch (NoSuchElementException ignored) {}
                    break;
                }
            }
            StatusVlcRequest.this.execute(new String[] { "command=aspectratio&val=" + next });
        }

        public void snapshot()
                throws Exception
        {
            StatusVlcRequest.this.execute(new String[] { "command=snapshot" });
        }

        public class PlaybackInterface
        {
            private PlaybackInterface() {}

            public void play(int itemId)
                    throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_play&id=" + itemId });
            }

            public void pause() throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_pause" });
            }

            public void stop() throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_stop" });
            }

            public void next() throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_next" });
            }

            public void previous() throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_previous" });
            }

            public void delete(int itemId) throws Exception {
                // The flag is set before execute so it already holds while this delete request
                // runs.
                StatusVlcRequest.this.mNotifyPlaylist = true;
                StatusVlcRequest.this.execute(new String[] { "command=pl_delete&id=" + itemId });
            }

            public void empty() throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_empty" });
            }

            public void sort(int sortMode, int order) throws Exception {
                // The order goes in the id parameter and the mode in val.
                StatusVlcRequest.this.execute(new String[] { "command=pl_sort&id=" + order + "&val=" + sortMode });
            }

            public void shuffle()
                    throws Exception
            {
                // Sends the same command as random below.
                StatusVlcRequest.this.execute(new String[] { "command=pl_random" });
            }

            public PlaybackInterface loop()
                    throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_loop" });
                // Adds DELAY after the command and returns the same interface, so loop().repeat()
                // on one request adds DELAY twice to that request's mDelay.
                StatusVlcRequest.this.mDelay += DELAY;
                return this;
            }

            public PlaybackInterface repeat()
                    throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_repeat" });
                StatusVlcRequest.this.mDelay += DELAY;
                return this;
            }

            public void random()
                    throws Exception
            {
                StatusVlcRequest.this.execute(new String[] { "command=pl_random" });
            }

            public void sd(String str)
                    throws Exception
            {
                // Like seek and key, the value is appended without encoding.
                StatusVlcRequest.this.execute(new String[] { "command=pl_sd&val=" + str });
            }
        }

        public class InputInterface
        {
            private InputInterface() {}

            public void play(String track)
                    throws Exception
            {
                // An empty option list sends only the track as input.
                List<String> option = Collections.emptyList();
                play(track, option);
            }

            public void play(String track, String... options)
                    throws Exception
            {
                play(track, Arrays.asList(options));
            }

            public void play(String track, List<String> cmdOptions)
                    throws Exception
            {
                // Options go out twice: joined with spaces after the track in input, and again one
                // by one as option parameters; "a.avi" with option "x" gives
                // input=a.avi%20x&option=x.
                String req = "command=in_play&input=";
                String args = track;
                for (String option : cmdOptions) {
                    args = args + " " + option;
                }
                req = req + Uri.encode(args);
                for (String option : cmdOptions) {
                    req = req + "&option=" + Uri.encode(option);
                }
                StatusVlcRequest.this.execute(new String[] { req });
            }

            public void enqueue(String track) throws Exception
            {
                // Unlike play, enqueue sends no options, only the encoded track.
                StatusVlcRequest.this.execute(new String[] { "command=in_enqueue&input=" + Uri.encode(track) });
            }
        }
    }
}
