package com.cydero.remot.wifi.nest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.nest.API.NestAPI;
import com.cydero.remot.wifi.nest.API.Thermostat;
import com.google.gson.Gson;

import devices.nestcloud.NestCloudStandIn;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NestRemoteTest {

    /** A remote signed in with the cloud's token and connected to it. */
    private static NestWiFiRemote connect(NestCloudStandIn cloud) throws Exception {
        NestAPI.apiUrl = cloud.url();
        NestAPI.reset();
        NestWiFiRemote remote = new NestWiFiRemote();
        remote.setCtx(RuntimeEnvironment.getApplication());
        remote.setPassword("c.token");
        assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));
        return remote;
    }

    @Test
    public void theThermostatIsReadAndTemperatureUpReachesIt() throws Exception {
        try (NestCloudStandIn cloud = new NestCloudStandIn("c.token", "t1")) {
            NestWiFiRemote remote = connect(cloud);
            // The thermostat's name is exposed as the title of the current track.
            assertEquals("Hallway Thermostat", remote.getCurrentTrack().getTrack());

            remote.sendExtraKey(new WifiExtraKey(1, "UP", WifiExtraKey.Type.BUTTON));
            RemoteWait.until(() -> !cloud.writes().isEmpty(), 6000);
            // UP writes the Celsius target temperature, which is 22.0 here.
            assertTrue(cloud.writes().contains("devices/thermostats/t1/target_temperature_c=22.0"));

            // HEAT TEMP UP (id 3, "Temp Low +") raises the heat setpoint, the low one
            remote.sendExtraKey(new WifiExtraKey(3, "Temp Low +", WifiExtraKey.Type.BUTTON));
            RemoteWait.until(() -> cloud.writes().size() > 1, 6000);
            // Writes are kept in order, so the heat key's write is the second one.
            assertEquals("devices/thermostats/t1/target_temperature_low_c=23.0", cloud.writes().get(1));
        } finally {
            // Reset again so that NestAPI's static state does not carry into the next test.
            NestAPI.reset();
        }
    }

    @Test
    public void aHalfDegreeCelsiusTargetKeepsItsHalfWhenRaised() throws Exception {
        try (NestCloudStandIn cloud = new NestCloudStandIn("c.token", "t1")) {
            NestWiFiRemote remote = connect(cloud);
            // A hand-made update sets heat mode with a Celsius target of 21.5, so the next UP
            // starts from that value.
            remote.onThermostatUpdated(new Gson().fromJson("{\"device_id\":\"t1\",\"temperature_scale\":\"C\","
                    + "\"hvac_mode\":\"heat\",\"target_temperature_c\":21.5}", Thermostat.class));

            remote.sendExtraKey(new WifiExtraKey(1, "UP", WifiExtraKey.Type.BUTTON));
            RemoteWait.until(() -> !cloud.writes().isEmpty(), 6000);
            // 21.5 plus one degree gives 22.5, so the step keeps the half degree instead of
            // rounding it away.
            assertEquals("devices/thermostats/t1/target_temperature_c=22.5", cloud.writes().get(0));
        } finally {
            // Reset again so that NestAPI's static state does not carry into the next test.
            NestAPI.reset();
        }
    }
}
