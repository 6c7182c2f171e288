package com.cydero.remot.wifi.androidtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import devices.androidtv.AndroidTvStandIn;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidTvPairingTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    private final AndroidTvBaseDevice.Listener listener = new AndroidTvBaseDevice.Listener() {
        @Override public void onConnecting(AndroidTvBaseDevice d) { }
        @Override public void onConnected(AndroidTvBaseDevice d) { events.add("connected"); }
        @Override public void onDisconnected(AndroidTvBaseDevice d) { }
        @Override public void onConnectFailed(AndroidTvBaseDevice d) { events.add("failed"); }
        @Override public void onPairingRequired(AndroidTvBaseDevice d) { }
        @Override public void onConfigureSuccess(AndroidTvBaseDevice d) { events.add("configured"); }
        @Override public void onConfigureFailure(AndroidTvBaseDevice d, int e) { }
        @Override public void onShowIme(AndroidTvBaseDevice d, EditorInfo i, boolean r) { }
        @Override public void onHideIme(AndroidTvBaseDevice d) { }
        @Override public void onCompletionInfo(AndroidTvBaseDevice d, CompletionInfo[] c) { }
        @Override public void onException(AndroidTvBaseDevice d, Exception e) { }
    };

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void unpairedRemotePairsWithTheShownCodeThenItsKeysReachTheTv() throws Exception {
        try (AndroidTvStandIn tv = new AndroidTvStandIn()) {
            Application app = RuntimeEnvironment.getApplication();
            WifiDeviceInfo info = new WifiDeviceInfo(InetAddress.getByName("127.0.0.1"), tv.getPort(), "TV", "_androidtvremote._tcp.");
            NetAndroidTvBaseDevice device = new NetAndroidTvBaseDevice(app, info, listener, null);
            waitFor(() -> events.contains("failed"));
            assertEquals("an unpaired remote is refused", "failed", events.get(0));

            device.setPairingSecret("0000");
            waitFor(() -> tv.shownCode() != null);
            String code = tv.shownCode();
            assertNotNull(code);
            Thread.sleep(200);
            assertEquals("a wrong code pairs nothing", 0, tv.pairedCount());

            device.setPairingSecret(code);
            waitFor(() -> events.contains("configured"));
            assertEquals(1, tv.pairedCount());
            assertTrue(events.contains("connected"));

            device.sendMessage(new StreamPacker().encodeKeyEvent(0, 3));
            waitFor(() -> !tv.keyEvents().isEmpty());
            assertArrayEquals(new int[]{0, 3}, tv.keyEvents().get(0));
            device.disconnect();
        }
    }
}
