package com.cydero.remot.wifi.lifxhttp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.lifxcloud.LifxCloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifxHttpRemoteTest {

    @Test
    public void bulbsAreListedAndTheOnKeyReachesTheBulb() throws Exception {
        LifxCloudStandIn cloud = new LifxCloudStandIn("tok").addBulb("d073d5000001", "Desk", "off", 0.5);
        try {
            LifxHttpWiFiRemote.apiBaseUrl = cloud.baseUrl();
            LifxHttpWiFiRemote remote = new LifxHttpWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setPassword("wrong");
            assertEquals("a refused token fails the connect", "failed 1", RemoteWait.connect(remote, 6000).get(0));

            remote.setPassword("tok");
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));
            WifiExtraKey on = null;
            for (WifiExtraKey k : remote.getExtraKeys()) {
                if (k.getId() == LifxHttpWiFiRemote.LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_ON) {
                    on = k;
                }
            }
            remote.sendExtraKey(on);
            // optString returns an empty string for a missing field instead of throwing, which
            // suits polling; the assert below then uses getString.
            RemoteWait.until(() -> "on".equals(cloud.bulb("d073d5000001").optString("power")), 6000);
            assertEquals("on", cloud.bulb("d073d5000001").getString("power"));
        } finally {
            cloud.stop();
        }
    }
}
