/*
 * Runs a VlcWiFiRemote against a local VlcStandIn that logs each HTTP request it receives. The
 * connect helper points the remote at the player with password pw and waits for connected. The
 * tests then send keys and load playlists through listener callbacks, and each callback fills an
 * AtomicReference that the test thread polls. A last test only checks that a status holding stats
 * serializes.
 */
package com.cydero.remot.wifi.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.vlc.model.Stats;
import com.cydero.remot.wifi.vlc.model.Status;

import devices.vlc.VlcStandIn;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VlcWiFiRemoteTest {

    /**
     * Every test here calls this before sending anything. It fails the test if connected does not
     * appear within 5 s.
     */
    private static void connect(VlcWiFiRemote remote, VlcStandIn vlc) throws Exception {
        remote.setIpAddress("127.0.0.1");
        remote.setPort(vlc.getListeningPort());
        remote.setPassword("pw");
        List<String> events = RemoteWait.connect(remote, 0);
        assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
    }

    @Test
    public void aKeyTheFoldersAndThePlaylistReachVlc() throws Exception {
        // The port is not fixed. getListeningPort reads back whichever port the player is
        // listening on.
        VlcStandIn vlc = VlcStandIn.launch(0);
        VlcWiFiRemote remote = new VlcWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, vlc);

            // The pause key is expected as a status.json request carrying the pl_pause command.
            remote.sendButtonKey(WifiFeature.KEY_PAUSE);
            assertTrue(vlc.awaitReceived("GET /requests/status.json?command=pl_pause", 5000));

            final AtomicReference<List<WifiFolder>> roots = new AtomicReference<>();
            // The listener hands its result across threads through an AtomicReference. A failure
            // leaves the reference null, so the wait below times out.
            remote.getAllPlaylists(new OnPlaylistsLoadedListener() {
                @Override
                public void onPlaylistsLoaded(List<WifiFolder> playlists) {
                    roots.set(playlists);
                }

                @Override
                public void onPlaylistsLoadFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(() -> roots.get() != null, 5000));
            // The first root folder's id is expected to be /music.
            assertEquals("/music", roots.get().get(0).getId());

            final AtomicReference<WifiFolder> queue = new AtomicReference<>();
            remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
                @Override
                public void onPlaylistLoaded(WifiFolder playlist) {
                    queue.set(playlist);
                }

                @Override
                public void onPlaylistLoadFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(() -> queue.get() != null, 5000));
            // Steps into the queue's first child folder and takes its second track, which is
            // expected to be two.mp3.
            assertEquals("two.mp3", queue.get().getChildFolders().get(0).getTracks().get(1).getTrack());
        } finally {
            // Disconnect runs before the player is stopped. Both sit in finally, so a failed
            // assertion still releases the connection and the port.
            remote.disconnect();
            vlc.stop();
        }
    }

    /** Fast forward reaches VLC as the key "jump+extrashort", its plus encoded so it is not read as a space. */
    @Test
    public void fastForwardSendsTheJumpKey() throws Exception {
        VlcStandIn vlc = VlcStandIn.launch(0);
        VlcWiFiRemote remote = new VlcWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            connect(remote, vlc);

            remote.sendButtonKey(WifiFeature.KEY_FAST_FORWARD);
            assertTrue(vlc.awaitReceived("GET /requests/status.json?command=key&val=jump%2Bextrashort", 5000));
        } finally {
            remote.disconnect();
            vlc.stop();
        }
    }

    /**
     * Passes if writeObject throws nothing. Java serialization throws NotSerializableException
     * when any non-transient object reached from the status, here the stats, is not serializable.
     */
    @Test
    public void aStatusWithStatsCanBeSerialized() throws Exception {
        Status status = new Status();
        status.setStats(new Stats());
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(status);
    }
}
