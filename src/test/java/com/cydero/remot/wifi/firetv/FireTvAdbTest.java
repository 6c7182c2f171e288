package com.cydero.remot.wifi.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.firetv.FireTvStandIn;

import java.util.Arrays;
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
public class FireTvAdbTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void homeReachesTheBoxOverAdbAndTheKeyIsKnownNextTime() throws Exception {
        try (FireTvStandIn box = new FireTvStandIn(5555)) {
            Application app = RuntimeEnvironment.getApplication();
            FireTvWifiRemote remote = new FireTvWifiRemote(app);
            remote.setIpAddress("127.0.0.1");
            remote.setPort(5555);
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
            waitFor(() -> !events.isEmpty());
            assertEquals("connected", events.get(0));
            remote.sendButtonKey(WifiFeature.KEY_HOME);
            waitFor(() -> !box.shellLines().isEmpty());
            assertEquals(Arrays.asList("input keyevent 3"), box.shellLines());
            remote.disconnect();

            // the stored key pair signs the next token, so no new key is offered
            box.setAllowNewKeys(false);
            FireTvDevice again = FireTvDevice.forAddress("127.0.0.1", 5555, app);
            assertTrue(again.connect());
            assertEquals(1, box.knownKeyCount());
            again.disconnect();
        }
    }

    @Test
    public void aBoxThatRefusesTheKeyFailsTheConnect() throws Exception {
        try (FireTvStandIn box = new FireTvStandIn()) {
            box.setAllowNewKeys(false);
            FireTvDevice device = FireTvDevice.forAddress("127.0.0.1", box.getPort(), RuntimeEnvironment.getApplication());
            assertFalse(device.connect());
        }
    }
}
