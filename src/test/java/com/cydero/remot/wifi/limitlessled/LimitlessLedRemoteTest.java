package com.cydero.remot.wifi.limitlessled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.limitlessled.LimitlessLedStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LimitlessLedRemoteTest {

    /**
     * Polls every 20 ms, at most 100 times, so it gives up after about two seconds. It returns the
     * list as it stands then, even if shorter than count, so the caller's size check reports any
     * shortfall.
     */
    private static List<byte[]> waitFor(LimitlessLedStandIn bridge, int count) throws InterruptedException {
        for (int i = 0; i < 100 && bridge.received().size() < count; i++) {
            Thread.sleep(20);
        }
        return bridge.received();
    }

    @Test
    public void zoneOnOffAndBrightnessKeysReachTheBridge() throws Exception {
        try (LimitlessLedStandIn bridge = new LimitlessLedStandIn()) {
            LimitlessLedWiFiRemote remote = new LimitlessLedWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(bridge.getPort());
            // A copy-on-write list, since callbacks may add to it on another thread while the test
            // reads it.
            final List<String> events = new CopyOnWriteArrayList<>();
            remote.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                    events.add("connected");
                }

                @Override
                public void onConnectFailed(int code) {
                    events.add("failed " + code);
                }
            });
            // Idling the main looper for two seconds runs the work posted there, so callbacks
            // queued on it are delivered before events is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("connected", events.get(0));

            // Keys are made by id alone, and each of these presses is expected as one three-byte
            // frame, in the order pressed.
            remote.sendExtraKey(new WifiExtraKey(2, "ZONE 2 ON", WifiExtraKey.Type.BUTTON));
            remote.sendExtraKey(new WifiExtraKey(10, "ZONE 1 OFF", WifiExtraKey.Type.BUTTON));
            // brightness selects the zone first, then sends the step (50% -> 15 of 2..27)
            WifiExtraKey brightness = new WifiExtraKey(300, "ZONE 3 BRIGHTNESS", WifiExtraKey.Type.SLIDER);
            brightness.setValue(50);
            // This single press yields two frames, so three presses give the four frames expected
            // below.
            remote.sendExtraKey(brightness);
            List<byte[]> got = waitFor(bridge, 4);
            assertEquals(4, got.size());
            assertArrayEquals(new byte[]{0x45, 0, 0x55}, got.get(0));
            assertArrayEquals(new byte[]{0x41, 0, 0x55}, got.get(1));
            assertArrayEquals(new byte[]{0x47, 0, 0x55}, got.get(2));
            assertArrayEquals(new byte[]{0x4E, 15, 0x55}, got.get(3));
        }
    }

    /** The white bulbs' zone 3 and 4 keys send the bridge's codes for those zones. */
    @Test
    public void whiteZoneKeysSendTheirOwnCodes() throws Exception {
        try (LimitlessLedStandIn bridge = new LimitlessLedStandIn()) {
            LimitlessLedWiFiRemote remote = new LimitlessLedWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(bridge.getPort());
            // Both callbacks are empty here; a failed connect shows up only as missing frames.
            remote.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                }

                @Override
                public void onConnectFailed(int code) {
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Names must match the key names exactly, case included. A name with no matching key
            // sends nothing, and the size check then fails.
            String[] names = {"white Zone 3 On", "white Zone 3 Off", "white Zone 4 On"};
            for (String name : names) {
                for (WifiExtraKey key : remote.getExtraKeys()) {
                    if (name.equals(key.getName())) {
                        remote.sendExtraKey(key);
                    }
                }
            }
            // Three names give one frame each, in the order of the names array.
            List<byte[]> got = waitFor(bridge, 3);
            assertEquals(3, got.size());
            assertArrayEquals(new byte[]{0x37, 0, 0x55}, got.get(0));
            assertArrayEquals(new byte[]{0x3A, 0, 0x55}, got.get(1));
            assertArrayEquals(new byte[]{0x32, 0, 0x55}, got.get(2));
        }
    }
}
