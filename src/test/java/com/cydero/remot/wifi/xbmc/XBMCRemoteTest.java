/*
 * Connects an XBMCRemote to a local KodiStandIn that logs each request it receives. The test sends
 * a play key, then browses from an audio root two folders deep. The browse helper turns the
 * callback API into a blocking call that returns the loaded folder.
 */
package com.cydero.remot.wifi.xbmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;

import devices.kodi.KodiStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XBMCRemoteTest {

    @Test
    public void aKeyAndAFolderBrowseReachKodi() throws Exception {
        KodiStandIn kodi = KodiStandIn.launch(0);
        XBMCRemote remote = new XBMCRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(kodi.getListeningPort());
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            // connect starts a volume and mute refresh on the same shared call object the keys
            // use; the key goes once both queries are answered
            assertTrue(RemoteWait.until(() -> kodi.getReceived().stream()
                    .filter(r -> r.contains("Application.GetProperties")).count() >= 2, 5000));
            // The wait above only sees the two queries reach the server, not their answers. The
            // short sleep gives the answers time to arrive before the key is sent.
            Thread.sleep(300);
            remote.sendButtonKey(WifiFeature.KEY_PLAY);
            // Allows 15 s for the PlayPause call, longer than the other waits in this test.
            assertTrue(kodi.awaitReceived("\"Player.PlayPause\"", 15000));

            // A bare folder with only the id audio is the starting point of the browse.
            WifiFolder audio = new WifiFolder();
            audio.setId("audio");
            WifiFolder music = browse(remote, audio).getChildFolders().get(0);
            assertEquals("Music", music.getTitle());
            // each folder lists its own entries
            WifiFolder sub = browse(remote, music).getChildFolders().get(0);
            assertEquals("sub", sub.getTitle());
            // The tracks are read from the music folder object taken from the first listing, after
            // that folder was browsed. They are not read from the folder that browse returned.
            assertEquals("one.mp3", music.getTracks().get(0).getTrack());
            assertEquals("three.mp3", browse(remote, sub).getTracks().get(0).getTrack());
        } finally {
            remote.disconnect();
            kodi.stop();
        }
    }

    /**
     * Blocks until the listener delivers a folder or 12 s pass. A failure callback sets nothing,
     * so the assertion then fails on the timeout.
     */
    private static WifiFolder browse(XBMCRemote remote, WifiFolder folder) throws Exception {
        final AtomicReference<WifiFolder> loaded = new AtomicReference<>();
        remote.browse(folder, new OnPlaylistLoadListener() {
            @Override
            public void onPlaylistLoaded(WifiFolder playlist) {
                loaded.set(playlist);
            }

            @Override
            public void onPlaylistLoadFailed(int code) {
            }
        });
        assertTrue(RemoteWait.until(() -> loaded.get() != null, 12000));
        return loaded.get();
    }
}
