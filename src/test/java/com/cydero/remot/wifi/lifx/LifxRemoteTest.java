package com.cydero.remot.wifi.lifx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.lifx.LifxBulbStandIn;

import java.util.List;

import lifx.java.android.network_context.LFXNetworkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifxRemoteTest {

    @Test
    public void theBulbIsFoundOnTheLanAndSwitchedOnAndColoured() throws Exception {
        try (LifxBulbStandIn bulb = new LifxBulbStandIn("d073d5000001", "Desk", "Office")) {
            LFXNetworkContext.broadcastAddress = "127.0.0.1";
            LFXNetworkContext.port = bulb.getPort();
            LifxWiFiRemote remote = new LifxWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setMacAddress("d073d5000001");
            final List<String> events = RemoteWait.connect(remote, 12000);
            assertEquals("connected", events.get(0));

            remote.sendExtraKey(new WifiExtraKey(LifxWiFiRemote.LifxFeatureIndex.EXTRA_KEY_FEATURE_ON, "ON", WifiExtraKey.Type.BUTTON));
            RemoteWait.until(bulb::isOn, 12000);
            assertTrue(bulb.isOn());

            // Per-bulb keys use the hashCode of the bulb's MAC plus the feature index as their id,
            // so this id addresses the colour of bulb d073d5000001.
            WifiExtraKey colour = new WifiExtraKey("d073d5000001".hashCode() + LifxWiFiRemote.LifxFeatureIndex.EXTRA_KEY_FEATURE_COLOR,
                    "Desk Color", WifiExtraKey.Type.COLOR_PICKER);
            // The value is an Android ARGB int for opaque blue, which is why the bulb's hue must
            // reach about 240 with full saturation.
            colour.setValue(0xFF0000FF);
            remote.sendExtraKey(colour);
            // Waiting for a hue above 200 skips states from before the colour lands; the asserts
            // then allow 1 degree and 0.01 of tolerance.
            RemoteWait.until(() -> bulb.color().getHue() > 200, 12000);
            assertEquals(240f, bulb.color().getHue(), 1f);
            assertEquals(1f, bulb.color().getSaturation(), 0.01f);
        }
    }

    @Test
    public void aGroupRemoteStillWorksAfterItsConnectionWasStopped() throws Exception {
        try (LifxBulbStandIn bulb = new LifxBulbStandIn("d073d5000002", "Lamp", "Lounge")) {
            LFXNetworkContext.broadcastAddress = "127.0.0.1";
            LFXNetworkContext.port = bulb.getPort();
            LifxWiFiRemote remote = new LifxWiFiRemote(RuntimeEnvironment.getApplication());
            // The name matches the third constructor argument of the bulb, so the remote targets
            // that group rather than one bulb by MAC.
            remote.setName("Lounge");
            assertEquals("connected", RemoteWait.connect(remote, 12000).get(0));

            assertTrue(RemoteWait.until(remote::isConnected, 12000));
            remote.stopDeviceConnection();
            // After the connection is stopped the key list is still built, and its first key is
            // POWER TOGGLE.
            assertEquals("POWER TOGGLE", remote.getExtraKeys().get(0).getName());
            assertEquals("connected", RemoteWait.connect(remote, 12000).get(0));
        }
    }
}
