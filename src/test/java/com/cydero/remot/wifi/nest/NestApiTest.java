package com.cydero.remot.wifi.nest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.nest.API.AccessToken;
import com.cydero.remot.wifi.nest.API.Listener;
import com.cydero.remot.wifi.nest.API.NestAPI;
import com.cydero.remot.wifi.nest.API.Thermostat;
import com.firebase.client.Firebase;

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
public class NestApiTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void thermostatIsReadAndATargetTemperatureReachesIt() throws Exception {
        try (NestCloudStandIn cloud = new NestCloudStandIn("c.token", "t1")) {
            Firebase.setAndroidContext(RuntimeEnvironment.getApplication());
            NestAPI.apiUrl = cloud.url();
            NestAPI.reset();
            final List<String> auth = new CopyOnWriteArrayList<>();
            final List<Thermostat> updates = new CopyOnWriteArrayList<>();
            NestAPI.getInstance().authenticate(new AccessToken("c.token", 0), new NestAPI.AuthenticationListener() {
                @Override
                public void onAuthenticationSuccess() {
                    auth.add("ok");
                    NestAPI.getInstance().addUpdateListener(new Listener.Builder().setThermostatListener(updates::add).build());
                }

                @Override
                public void onAuthenticationFailure(int errorCode) {
                    auth.add("failed " + errorCode);
                }
            });
            waitFor(() -> !updates.isEmpty());
            assertEquals("ok", auth.get(0));
            Thermostat t = updates.get(0);
            assertEquals("t1", t.getDeviceID());
            assertEquals(Thermostat.HVACMode.HEAT, t.getHVACmode());
            assertEquals(21.0, t.getTargetTemperatureC(), 0.01);

            final List<String> done = new CopyOnWriteArrayList<>();
            NestAPI.getInstance().setTargetTemperatureC("t1", 23, new NestAPI.CompletionListener() {
                @Override
                public void onComplete() {
                    done.add("ok");
                }

                @Override
                public void onError(int errorCode) {
                    done.add("error " + errorCode);
                }
            });
            waitFor(() -> !done.isEmpty());
            assertEquals("ok", done.get(0));
            assertTrue(cloud.writes().contains("devices/thermostats/t1/target_temperature_c=23"));
        } finally {
            NestAPI.reset();
        }
    }
}
