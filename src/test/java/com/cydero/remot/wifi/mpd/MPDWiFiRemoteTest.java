package com.cydero.remot.wifi.mpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.mpd.MpdStandIn;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MPDWiFiRemoteTest {

    private MpdStandIn server;
    private MPDWiFiRemote remote;

    @Before
    public void setUp() throws Exception {
        // The server is created fresh for every test and the remote reads its port back from it,
        // so no test sees another test's state.
        server = new MpdStandIn(0, "secret");
        remote = new MPDWiFiRemote(RuntimeEnvironment.getApplication());
        remote.setIpAddress("127.0.0.1");
        remote.setPort(server.getPort());
    }

    @After
    public void tearDown() {
        remote.disconnect();
        server.stop();
    }

    /**
     * Returns -1 when connected or the failure code when the connect fails. It returns
     * Integer.MIN_VALUE if neither callback came within five seconds, so a timeout fails any
     * assertion on -1 or on a code.
     */
    private int connect(String password) throws Exception {
        remote.setPassword(password);
        final AtomicInteger outcome = new AtomicInteger(Integer.MIN_VALUE);
        remote.connect(new OnWifiConnectCallback() {
            @Override
            public void onDeviceConnected() {
                outcome.set(-1);
            }

            @Override
            public void onConnectFailed(int code) {
                outcome.set(code);
            }
        });
        RemoteWait.until(() -> outcome.get() != Integer.MIN_VALUE, 5000);
        return outcome.get();
    }

    @Test
    public void keysAndFolderBrowsingReachTheServer() throws Exception {
        assertEquals(-1, connect("secret"));

        remote.sendButtonKey(WifiFeature.KEY_PLAY);
        assertTrue(server.awaitReceived("play", 5000));
        remote.setVolume(30);
        assertTrue(server.awaitReceived("setvol \"30\"", 5000));

        final AtomicReference<List<WifiFolder>> roots = new AtomicReference<>();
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
        // The loaded roots hold a top folder whose first child is Albums; only that nested folder
        // is browsed.
        WifiFolder albums = roots.get().get(0).getChildFolders().get(0);
        assertEquals("Albums", albums.getTitle());

        final AtomicReference<WifiFolder> folder = new AtomicReference<>();
        remote.browse(albums, new OnPlaylistLoadListener() {
            @Override
            public void onPlaylistLoaded(WifiFolder playlist) {
                folder.set(playlist);
            }

            @Override
            public void onPlaylistLoadFailed(int code) {
            }
        });
        assertTrue(RemoteWait.until(() -> folder.get() != null, 5000));
        // Browsing must ask the server for the folder's contents with lsinfo and the folder name
        // quoted.
        assertTrue(server.awaitReceived("lsinfo \"Albums\"", 1000));
    }

    /** Turning shuffle on is tracked as shuffle and leaves the repeat mode the server reports. */
    @Test
    public void shuffleLeavesTheRepeatMode() throws Exception {
        assertEquals(-1, connect("secret"));

        remote.setModeRepeat();
        // The remote must send repeat and show MODE_REPEAT in its state before shuffle is turned
        // on, so the later check shows that shuffle keeps it.
        assertTrue(server.awaitReceived("repeat", 5000));
        assertTrue(RemoteWait.until(() -> remote.getRemoteState().getRepeatMode() == WifiRemoteState.MODE_REPEAT, 5000));
        remote.setModeShuffle();
        assertTrue(server.awaitReceived("random", 5000));
        // The wait result is ignored; the two asserts below report what went wrong.
        RemoteWait.until(() -> remote.getRemoteState().isShuffle(), 5000);
        // Shuffle must leave the repeat mode as it was reported before, not reset it.
        assertEquals(WifiRemoteState.MODE_REPEAT, remote.getRemoteState().getRepeatMode());
        assertTrue(remote.getRemoteState().isShuffle());
    }

    @Test
    public void aWrongPasswordIsReportedAsBadCredentials() throws Exception {
        // A refused password must come back as ERR_INCORRECT_CREDENTIALS, not as some other
        // failure code.
        assertEquals(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS, connect("wrong"));
    }
}
