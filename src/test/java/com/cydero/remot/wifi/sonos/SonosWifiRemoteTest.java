/*
 * Tests the Sonos remote against a local SonosStandIn, which answers SSDP and UPnP calls for one
 * named player with a preset queue. The tests cover connecting to a stored player, following its
 * state through events, transport and volume keys, and loading and playing from the queue. They
 * also cover scan and connect when the main thread is busy or no player answers, and one test
 * parses a zone group document directly. The tests point UpnpControlPoint's static search fields
 * at a local port, and those settings persist for later tests.
 */
package com.cydero.remot.wifi.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import devices.sonos.SonosStandIn;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SonosWifiRemoteTest {

    @Test
    public void theStoredPlayerShowsItsStateTakesKeysAndPlaysFromItsQueue() throws Exception {
        // Each queue entry is a string array whose first element is the track title, as the
        // getTrack checks below show.
        try (SonosStandIn player = new SonosStandIn("RINCON_000E58STANDIN01400", "Kitchen", Arrays.asList(
                new String[] {"Harbour Lights", "The Tides", "Coastline"},
                new String[] {"Low Sun", "The Tides", "Coastline"},
                new String[] {"Night Ferry", "Anna Berg", "Crossings"}))) {
            // Searches go to the player's own SSDP port on loopback.
            UpnpControlPoint.searchAddress = "127.0.0.1";
            UpnpControlPoint.searchPort = player.getSsdpPort();
            // a player stored at an address where none answers is not connected, though the main
            // thread is busy while the connect starts
            SonosWifiRemote gone = new SonosWifiRemote(RuntimeEnvironment.getApplication());
            try {
                gone.setIpAddress("127.0.0.3");
                gone.setMacAddress("uuid:RINCON_000E58GONE0001400");
                final List<String> failed = new CopyOnWriteArrayList<>();
                gone.connect(new OnWifiConnectCallback() {
                    @Override
                    public void onDeviceConnected() {
                        failed.add("connected");
                    }

                    @Override
                    public void onConnectFailed(int code) {
                        failed.add("failed " + code);
                    }
                });
                // The sleep holds the test thread, which is Robolectric's main thread, so anything
                // the connect posts to the main looper waits until it returns.
                Thread.sleep(2000);
                assertTrue(RemoteWait.until(() -> !failed.isEmpty(), 8000));
                // The first event must be failure code 1, the same code the no-player test below
                // expects, with no connected before it.
                assertEquals("failed 1", failed.get(0));
            } finally {
                gone.disconnect();
            }
            SonosWifiRemote remote = new SonosWifiRemote(RuntimeEnvironment.getApplication());
            try {
                remote.setIpAddress("127.0.0.1");
                // The stored MAC is the player's UUID with the uuid: prefix.
                remote.setMacAddress("uuid:RINCON_000E58STANDIN01400");
                List<String> events = RemoteWait.connect(remote, 0);
                assertTrue(RemoteWait.until(() -> events.contains("connected"), 8000));
                // The current track fills in after connect, so the test waits until the first
                // queue entry shows as playing.
                assertTrue(RemoteWait.until(() -> "Harbour Lights".equals(remote.getCurrentTrack().getTrack()), 5000));

                // the player's events after Pause and a volume step reach the screen: Play toggles back
                remote.sendButtonKey(WifiFeature.KEY_PLAY);
                // While the player is playing, the Play key sends Pause.
                assertTrue(player.awaitReceived("AVTransport#Pause", 5000));
                // The wait reads the remote's state, so it passes only after the player's event
                // has come back, not merely after the request went out.
                assertTrue(RemoteWait.until(() -> remote.getRemoteState().getTrackStatus() == 2, 5000));
                remote.sendButtonKey(WifiFeature.KEY_PLAY);
                assertTrue(player.awaitReceived("AVTransport#Play", 5000));
                remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
                // The volume is likewise read from the remote's state, which changes only when the
                // player's event reports the new level.
                assertTrue(RemoteWait.until(() -> remote.getRemoteState().getVolume() == 23, 5000));

                remote.sendButtonKey(WifiFeature.KEY_NEXT_TRACK);
                assertTrue(player.awaitReceived("AVTransport#Next", 5000));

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
                // The queue holds the three entries the player was created with, in the same
                // order.
                assertEquals(3, queue.get().getTracks().size());
                assertEquals("Night Ferry", queue.get().getTracks().get(2).getTrack());

                // Playing the third entry must make it the current track, as seen through the
                // remote's state.
                remote.playTrack(queue.get().getTracks().get(2));
                assertTrue(RemoteWait.until(() -> "Night Ferry".equals(remote.getCurrentTrack().getTrack()), 5000));
            } finally {
                remote.disconnect();
            }
        }
    }

    @Test
    public void aScanWhoseStartIsReportedLateReportsThePlayerBeforeItStops() throws Exception {
        try (SonosStandIn player = new SonosStandIn("RINCON_000E58STANDIN01400", "Kitchen",
                Arrays.<String[]>asList(new String[] {"Harbour Lights", "The Tides", "Coastline"}))) {
            UpnpControlPoint.searchAddress = "127.0.0.1";
            UpnpControlPoint.searchPort = player.getSsdpPort();
            SonosWifiRemote remote = new SonosWifiRemote(RuntimeEnvironment.getApplication());
            try {
                // RemoteWait.scan starts the scan and collects its events in the order they reach
                // the listener.
                List<String> events = RemoteWait.scan(remote);
                // the worker runs while the main thread is busy, so the scan's start is reported late
                Thread.sleep(2000);
                assertTrue(RemoteWait.until(() -> events.contains("stopped"), 8000));
                // The order must hold even when the start is reported late, with the found player
                // and the stop both after started.
                assertEquals(Arrays.asList("started", "found Kitchen", "stopped"), events);
            } finally {
                remote.disconnect();
            }
        }
    }

    @Test
    public void withNoPlayerOnTheNetworkTheScanStopsAndTheConnectFails() throws Exception {
        // This socket receives the searches but never answers, so no player can be found.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            UpnpControlPoint.searchAddress = "127.0.0.1";
            UpnpControlPoint.searchPort = silent.getLocalPort();
            SonosWifiRemote remote = new SonosWifiRemote(RuntimeEnvironment.getApplication());
            try {
                List<String> events = RemoteWait.scan(remote);
                // The scan still ends with stopped, and a connect on the same remote then fails
                // with code 1.
                assertTrue(RemoteWait.until(() -> events.contains("stopped"), 10000));
                assertEquals("failed 1", RemoteWait.connect(remote, 10000).get(0));
            } finally {
                remote.disconnect();
            }
        }
    }

    @Test
    public void aHiddenGroupAddsNoPlayerToTheGroupBeforeIt() {
        // The second group is marked Invisible="1", so only the first group is returned, and its
        // member list holds only Kitchen's location without the hidden Den member.
        List<ZoneGroup> groups = ZoneGroup.parse("<ZoneGroups><ZoneGroup Coordinator=\"A\" ID=\"A:1\">"
                + "<ZoneGroupMember UUID=\"A\" Location=\"http://10.0.0.2:1400/xml\" ZoneName=\"Kitchen\"/></ZoneGroup>"
                + "<ZoneGroup Invisible=\"1\" Coordinator=\"B\" ID=\"B:1\">"
                + "<ZoneGroupMember UUID=\"B\" Location=\"http://10.0.0.3:1400/xml\" ZoneName=\"Den\"/></ZoneGroup></ZoneGroups>");
        assertEquals(1, groups.size());
        assertEquals("Kitchen", groups.get(0).getName());
        assertEquals(Arrays.asList("http://10.0.0.2:1400/xml"), groups.get(0).getRawMembers());
    }
}
