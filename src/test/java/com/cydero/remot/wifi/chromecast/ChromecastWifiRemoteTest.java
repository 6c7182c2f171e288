package com.cydero.remot.wifi.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiRemote;

import devices.chromecast.CastDeviceStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChromecastWifiRemoteTest {

    @Test
    public void aRouteFoundByDiscoveryIsJoinedAndPaused() throws Exception {
        CastDeviceStandIn cast = new CastDeviceStandIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            cast.publish(app, "Living Room");
            WifiRemote remote = RemoteType.CHROMECAST.createWifiRemote(app);
            RemoteWait.discover(remote);
            // awaitReceived gets only 1 ms here and is polled by until, so the 10 s budget covers
            // discovery and joining; the match is on the JSON type field of the message.
            assertTrue(RemoteWait.until(() -> cast.awaitReceived("\"type\":\"PAUSE\"", 1), 10000));
            assertTrue(cast.awaitReceived("\"type\":\"GET_STATUS\"", 1000));
            assertEquals("PAUSED", cast.getPlayerState());
        } finally {
            cast.stop();
        }
    }

    @Test
    public void aRouteFoundByDiscoveryIsReportedToTheListener() throws Exception {
        CastDeviceStandIn cast = new CastDeviceStandIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            cast.publish(app, "Bedroom");
            List<String[]> found = RemoteWait.discover(new ChromecastWifiRemote());
            // Other routes may be found too, so the device is picked by its name at index 3 rather
            // than by list position.
            assertTrue(RemoteWait.until(() -> found.stream().anyMatch(d -> "Bedroom".equals(d[3])), 10000));
            String[] device = found.stream().filter(d -> "Bedroom".equals(d[3])).findFirst().get();
            assertEquals("127.0.0.1", device[0]);
            assertEquals(String.valueOf(cast.getPort()), device[1]);
            // Index 4 holds the remote type name.
            assertEquals("CHROMECAST", device[4]);
        } finally {
            cast.stop();
        }
    }
}
