package com.cydero.remot.wifi.boxee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemoteState;

import devices.boxee.BoxeeStandIn;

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
public class BoxeeWiFiRemoteTest {

    @Test
    public void theBoxIsDiscoveredTakesKeysAndShowsWhatItPlays() throws Exception {
        BoxeeStandIn boxee = BoxeeStandIn.launch("Boxee");
        BoxeeWiFiRemote remote = new BoxeeWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            // the app passes the box's address, port, MAC and name in that order
            List<String[]> found = RemoteWait.discover(remote);
            assertTrue(RemoteWait.until(() -> !found.isEmpty(), 5000));
            assertEquals("127.0.0.1 " + boxee.getListeningPort() + "  Boxee", String.join(" ", Arrays.copyOf(found.get(0), 4)));

            remote.setIpAddress("127.0.0.1");
            remote.setPort(boxee.getListeningPort());
            remote.setName("Boxee");
            final AtomicReference<WifiRemoteState> state = new AtomicReference<>();
            final AtomicReference<TrackInfo> track = new AtomicReference<>();
            // Both listeners are registered before connect, so updates sent right after connecting
            // are caught.
            remote.registerWifiStateUpdates(state::set);
            remote.registerTrackInfoUpdates(track::set);
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));
            // This wait ends once the box's current track, "One", has been reported.
            assertTrue(RemoteWait.until(() -> track.get() != null && "One".equals(track.get().getTrack()), 5000));

            remote.sendButtonKey(WifiFeature.KEY_SELECT);
            assertTrue(boxee.awaitReceived("command=SendKey(256)", 5000));
            // A typed character goes out through the same SendKey command as a button.
            remote.sendKeyboardKey('a');
            assertTrue(boxee.awaitReceived("command=SendKey(61793)", 5000));

            // the screen shows the volume and the track the box reports after the keys
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            assertTrue(RemoteWait.until(() -> state.get() != null && state.get().getVolume() == 45, 5000));
            remote.sendButtonKey(WifiFeature.KEY_NEXT_TRACK);
            // track was already set by the earlier wait, so no null check is needed here.
            assertTrue(RemoteWait.until(() -> "Two".equals(track.get().getTrack()), 5000));
        } finally {
            remote.disconnect();
            boxee.stop();
        }
    }
}
