/*
 * Exercises the Samsung TV remote against a local SamsungTvStandIn and an SsdpResponder. It covers
 * keys and text reaching the TV, and SSDP discovery with its scan callbacks on the main thread. It
 * also checks that the test screen's text button returns at once while its letters go out
 * afterwards. The discovery test sets static search fields, which stay set for later tests.
 */
package com.cydero.remot.wifi.samsungtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import devices.samsungtv.SamsungTvStandIn;
import devices.ssdp.SsdpResponder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamsungTvRemoteTest {

    @Test
    public void volumeUpAndTextReachTheTv() throws Exception {
        try (SamsungTvStandIn tv = new SamsungTvStandIn()) {
            SamsungTVWifiRemote remote = new SamsungTVWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            RemoteWait.until(() -> !tv.keys().isEmpty(), 6000);
            // The volume-up feature is sent to the TV as its own key code.
            assertEquals(Arrays.asList("KEY_VOLUP"), tv.keys());
            remote.sendText("news");
            RemoteWait.until(() -> !tv.texts().isEmpty(), 6000);
            assertEquals(Arrays.asList("news"), tv.texts());
        }
    }

    /** A TV answering the search is found; the scan's start and end reach the listener on the main thread. */
    @Test
    public void discoveryFindsTheTvAndReportsTheScanOnTheMainThread() throws Exception {
        // The responder answers the remote's search target and adds no extra headers.
        try (SsdpResponder ssdp = new SsdpResponder().offer(Discoverer.SEARCH_TARGET, "")) {
            UpnpControlPoint.searchAddress = "127.0.0.1";
            UpnpControlPoint.searchPort = ssdp.getPort();
            // Cutting the search to 500 ms lets the scan stop well inside the 5000 ms wait.
            Discoverer.searchTimeMs = 500;
            final List<String> scan = new CopyOnWriteArrayList<>();
            final List<String> found = new CopyOnWriteArrayList<>();
            new SamsungTVWifiRemote(RuntimeEnvironment.getApplication()).discoverDevices(RuntimeEnvironment.getApplication(), new OnWifiDiscoveryListener() {
                @Override
                public void onWifiScanStarted() {
                    // Each scan callback records whether it ran on the main looper, so the
                    // assertion below shows that both were delivered there.
                    scan.add("started on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
                }

                @Override
                public void onWifiScanStopped() {
                    scan.add("stopped on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
                }

                @Override
                public void onWifiScanInterrupted(int code) {
                    scan.add("interrupted " + code);
                }

                @Override
                public void onWifiRemoteDiscovered(String ip, String port, String mac, String name, RemoteType type, String extra) {
                    found.add(ip + ":" + port + " " + name);
                }
            });
            // Two entries mean the scan both started and stopped, because an interruption would
            // add a different entry.
            assertTrue(RemoteWait.until(() -> scan.size() == 2, 5000));
            assertEquals(Arrays.asList("started on the main thread: true", "stopped on the main thread: true"), scan);
            // The reported port and name are 55000 and Samsung TV, not the responder's own port.
            assertEquals(Arrays.asList("127.0.0.1:55000 Samsung TV"), found);
        }
    }

    /** The test screen's text button returns at once; its letters still reach the TV in order. */
    @Test
    public void theTestScreensTextButtonDoesNotHoldTheScreen() throws Exception {
        try (SamsungTvStandIn tv = new SamsungTvStandIn()) {
            // setup() takes the activity through create, start and resume, so its buttons and
            // remote field exist before they are used.
            TestMainActivity screen = Robolectric.buildActivity(TestMainActivity.class).setup().get();
            screen.remote.setIpAddress("127.0.0.1");
            screen.remote.setPort(tv.getPort());
            // After button 1 is clicked, the test waits for button 4 to become enabled before
            // pressing it.
            screen.b(1).performClick();
            assertTrue(RemoteWait.until(() -> screen.b(4).isEnabled(), 6000));
            long start = System.currentTimeMillis();
            screen.b(4).performClick();
            // The click must return in under a second, so the letters cannot all be sent on the
            // clicking thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            // The nine letters arrive as separate texts, in typing order.
            RemoteWait.until(() -> tv.texts().size() == 9, 10000);
            assertEquals(Arrays.asList("s", "u", "p", "e", "r", "b", "o", "w", "l"), tv.texts());
        }
    }
}
