/*
 * Tests the Plex remote, which reaches a stored player through its server by GDM discovery. With a
 * PlexStandIn on loopback the remote sends keys, text and volume steps. Without a server, or with
 * the GDM ports taken, connect and scan report their failure codes. Each test first narrows the
 * shadowed Wi-Fi network to loopback so discovery traffic stays on this machine.
 */
package com.cydero.remot.wifi.plex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.plex.PlexStandIn;

import java.net.DatagramSocket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlexWiFiRemoteTest {

    /** Makes the Wi-Fi network loopback alone, so GDM's broadcast goes to 127.0.0.1. */
    private static Application onLoopbackWifi() {
        // A netmask of all ones leaves a network holding only this address, so its broadcast
        // address is the same address.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return app;
    }

    /**
     * The stored MAC joins the server id and the player id with a bar, matching the ids the
     * PlexStandIn is launched with.
     */
    private static void connectToStoredPlayer(PlexWiFiRemote remote) throws Exception {
        remote.setMacAddress("server-1|player-7");
        // Connect gets a wait of 0 here, and the test then polls the event list itself for up to
        // 8000 ms.
        List<String> events = RemoteWait.connect(remote, 0);
        assertTrue(RemoteWait.until(() -> events.contains("connected"), 8000));
    }

    @Test
    public void theStoredPlayerFoundThroughItsServerTakesKeysAndText() throws Exception {
        Application app = onLoopbackWifi();
        try (PlexStandIn server = PlexStandIn.launch("server-1", "player-7")) {
            PlexWiFiRemote remote = new PlexWiFiRemote(app);
            try {
                connectToStoredPlayer(remote);

                remote.sendButtonKey(WifiFeature.KEY_SELECT);
                // Each key becomes a GET on the player's navigation path, which the server
                // records.
                assertTrue(server.awaitReceived("GET /player/navigation/select", 5000));
                remote.sendText("big sky");
                // The space in the text arrives encoded as a plus sign in the query.
                assertTrue(server.awaitReceived("GET /player/application/setText?text=big+sky", 5000));
            } finally {
                remote.disconnect();
            }
        }
    }

    @Test
    public void aThirdMutePressMutesThePlayerAgain() throws Exception {
        Application app = onLoopbackWifi();
        try (PlexStandIn server = PlexStandIn.launch("server-1", "player-7")) {
            PlexWiFiRemote remote = new PlexWiFiRemote(app);
            try {
                connectToStoredPlayer(remote);

                // volume 4, then mute, unmute, mute: the last press sends 0 again
                remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
                remote.sendButtonKey(WifiFeature.KEY_MUTE);
                remote.sendButtonKey(WifiFeature.KEY_MUTE);
                remote.sendButtonKey(WifiFeature.KEY_MUTE);
                // Four volume requests are expected, one per press, so the wait is on the count
                // rather than on a single request.
                assertTrue(RemoteWait.until(() -> server.getReceived().stream().filter(l -> l.contains("volume=")).count() == 4, 5000));
                assertEquals(2, server.getReceived().stream().filter(l -> l.contains("volume=0")).count());
            } finally {
                remote.disconnect();
            }
        }
    }

    @Test
    public void withNoServerTheConnectFailsAsUnreachableAndTheScanStops() throws Exception {
        PlexWiFiRemote remote = new PlexWiFiRemote(onLoopbackWifi());
        try {
            remote.setMacAddress("server-1|player-7");
            // With nothing answering discovery, connect reports failure code 1 as its only event
            // within the 8000 ms wait.
            assertEquals(Collections.singletonList("failed 1"), RemoteWait.connect(remote, 8000));
            List<String> events = RemoteWait.scan(remote);
            // A scan on the same remote then still ends with stopped rather than an interruption.
            assertTrue(RemoteWait.until(() -> events.contains("stopped"), 8000));
        } finally {
            remote.disconnect();
        }
    }

    @Test
    public void connectAndScanReportFailureWhenTheGdmPortsAreTaken() throws Exception {
        // Holding both GDM_PORT and GDM_PORT + 1000 makes connect fail with code 2 and the scan
        // end interrupted with code 2; the sockets close only after the finally block has
        // disconnected the remote.
        try (DatagramSocket gdm = new DatagramSocket(PlexStandIn.GDM_PORT);
             DatagramSocket fallback = new DatagramSocket(PlexStandIn.GDM_PORT + 1000)) {
            PlexWiFiRemote remote = new PlexWiFiRemote(onLoopbackWifi());
            try {
                remote.setMacAddress("server-1|player-7");
                assertEquals(Collections.singletonList("failed 2"), RemoteWait.connect(remote, 2000));
                assertEquals(Collections.singletonList("interrupted 2"), RemoteWait.scan(remote));
            } finally {
                remote.disconnect();
            }
        }
    }
}
