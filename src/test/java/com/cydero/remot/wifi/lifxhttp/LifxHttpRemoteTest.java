package com.cydero.remot.wifi.lifxhttp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.lifxcloud.LifxCloudStandIn;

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
public class LifxHttpRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> connect(LifxHttpWiFiRemote remote) throws InterruptedException {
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
        return events;
    }

    @Test
    public void bulbsAreListedAndTheOnKeyReachesTheBulb() throws Exception {
        LifxCloudStandIn cloud = new LifxCloudStandIn("tok").addBulb("d073d5000001", "Desk", "off", 0.5);
        try {
            LifxHttpWiFiRemote.apiBaseUrl = cloud.baseUrl();
            LifxHttpWiFiRemote remote = new LifxHttpWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setPassword("wrong");
            assertEquals("a refused token fails the connect", "failed 1", connect(remote).get(0));

            remote.setPassword("tok");
            assertEquals("connected", connect(remote).get(0));
            WifiExtraKey on = null;
            for (WifiExtraKey k : remote.getExtraKeys()) {
                if (k.getId() == LifxHttpWiFiRemote.LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_ON) {
                    on = k;
                }
            }
            remote.sendExtraKey(on);
            waitFor(() -> "on".equals(cloud.bulb("d073d5000001").optString("power")));
            assertEquals("on", cloud.bulb("d073d5000001").getString("power"));
        } finally {
            cloud.stop();
        }
    }
}
