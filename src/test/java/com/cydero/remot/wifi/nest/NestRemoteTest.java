package com.cydero.remot.wifi.nest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.nest.API.NestAPI;

import devices.nestcloud.NestCloudStandIn;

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
public class NestRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theThermostatIsReadAndTemperatureUpReachesIt() throws Exception {
        try (NestCloudStandIn cloud = new NestCloudStandIn("c.token", "t1")) {
            NestAPI.apiUrl = cloud.url();
            NestAPI.reset();
            NestWiFiRemote remote = new NestWiFiRemote();
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setPassword("c.token");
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
            assertEquals("Hallway Thermostat", remote.getCurrentTrack().getTrack());

            remote.sendExtraKey(new WifiExtraKey(1, "UP", WifiExtraKey.Type.BUTTON));
            waitFor(() -> !cloud.writes().isEmpty());
            assertTrue(cloud.writes().contains("devices/thermostats/t1/target_temperature_c=22"));
        } finally {
            NestAPI.reset();
        }
    }
}
