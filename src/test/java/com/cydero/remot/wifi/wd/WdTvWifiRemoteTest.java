/*
 * Runs a WdTvWifiRemote against a local WdTvStandIn that answers UPnP searches and logs each
 * command body it receives. The helper points UpnpControlPoint's static search address and port at
 * the player, then binds a new remote by IP and MAC. In each test the inner finally disconnects
 * the remote before try-with-resources closes the player.
 */
package com.cydero.remot.wifi.wd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import devices.wdtv.WdTvStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WdTvWifiRemoteTest {

    /** A remote bound to the player's MAC, its control point searching on loopback. */
    private static WdTvWifiRemote remoteFor(WdTvStandIn player) {
        // These fields are static, so each call overwrites them for every control point that reads
        // them afterwards.
        UpnpControlPoint.searchAddress = "127.0.0.1";
        UpnpControlPoint.searchPort = player.getSsdpPort();
        WdTvWifiRemote remote = new WdTvWifiRemote(RuntimeEnvironment.getApplication());
        remote.setIpAddress("127.0.0.1");
        // The MAC looked up for the loopback address is the one the remote is bound to.
        remote.setMacAddress(MacAddress.getHardwareAddress("127.0.0.1"));
        return remote;
    }

    @Test
    public void thePlayerFoundOverUpnpTakesAKeyAndListsItsServices() throws Exception {
        try (WdTvStandIn player = WdTvStandIn.launch()) {
            WdTvWifiRemote remote = remoteFor(player);
            try {
                List<String> events = RemoteWait.connect(remote, 0);
                assertTrue(RemoteWait.until(() -> events.contains("connected"), 8000));

                remote.sendButtonKey(WifiFeature.KEY_SELECT);
                // SELECT is expected as the remote letter n. It is the first command logged, so
                // the later comparison starts at index 1.
                assertTrue(RemoteWait.until(() -> player.commands().contains("{\"remote\":\"n\"}"), 5000));
                remote.sendButtonKey(WifiFeature.KEY_STOP);
                remote.sendButtonKey(WifiFeature.KEY_NEXT_TRACK);
                remote.sendButtonKey(WifiFeature.KEY_PREV_TRACK);
                // Two volume ups and one down are expected as the absolute levels 5, 10 and then 5
                // again, not as step commands.
                remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
                remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
                remote.sendButtonKey(WifiFeature.KEY_VOLUME_DOWN);
                List<String> sent = Arrays.asList("{\"remote\":\"t\"}", "{\"remote\":\"]\"}", "{\"remote\":\"[\"}",
                        "{\"volume\": 5}", "{\"volume\": 10}", "{\"volume\": 5}");
                // Waits for SELECT plus the six keys above, then compares indexes 1 to 6. The
                // comparison also checks that the commands arrived in the order they were sent.
                assertTrue(RemoteWait.until(() -> player.commands().size() >= 7, 5000));
                assertEquals(sent, player.commands().subList(1, 7));

                final AtomicReference<WifiFolder> services = new AtomicReference<>();
                // The current playlist here lists the player's services. The first entry's track
                // name is expected to be Movies.
                remote.getCurrentPlaylist(new OnPlaylistLoadListener() {
                    @Override
                    public void onPlaylistLoaded(WifiFolder playlist) {
                        services.set(playlist);
                    }

                    @Override
                    public void onPlaylistLoadFailed(int code) {
                    }
                });
                assertTrue(RemoteWait.until(() -> services.get() != null, 5000));
                assertEquals("Movies", services.get().getTracks().get(0).getTrack());
            } finally {
                remote.disconnect();
            }
        }
    }

    @Test
    public void textBeyondAsciiReachesThePlayerIntact() throws Exception {
        try (WdTvStandIn player = WdTvStandIn.launch()) {
            WdTvWifiRemote remote = remoteFor(player);
            try {
                List<String> events = RemoteWait.connect(remote, 0);
                assertTrue(RemoteWait.until(() -> events.contains("connected"), 8000));

                // Letters outside ASCII must arrive unchanged. They are expected unescaped inside
                // the keyboard JSON.
                remote.sendText("Caf\u00e9 \u0141\u00f3d\u017a");
                assertTrue(RemoteWait.until(() -> !player.commands().isEmpty(), 5000));
                assertEquals("{\"keyboard\": \"Caf\u00e9 \u0141\u00f3d\u017a\"}", player.commands().get(0));
            } finally {
                remote.disconnect();
            }
        }
    }
}
