package com.cydero.remot.wifi.lifx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.lifx.LifxBulbStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lifx.java.android.network_context.LFXNetworkContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifxRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theBulbIsFoundOnTheLanAndSwitchedOnAndColoured() throws Exception {
        try (LifxBulbStandIn bulb = new LifxBulbStandIn("d073d5000001", "Desk", "Office")) {
            LFXNetworkContext.broadcastAddress = "127.0.0.1";
            LFXNetworkContext.port = bulb.getPort();
            LifxWiFiRemote remote = new LifxWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setMacAddress("d073d5000001");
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

            remote.sendExtraKey(new WifiExtraKey(LifxWiFiRemote.LifxFeatureIndex.EXTRA_KEY_FEATURE_ON, "ON", WifiExtraKey.Type.BUTTON));
            waitFor(bulb::isOn);
            assertTrue(bulb.isOn());

            WifiExtraKey colour = new WifiExtraKey("d073d5000001".hashCode() + LifxWiFiRemote.LifxFeatureIndex.EXTRA_KEY_FEATURE_COLOR,
                    "Desk Color", WifiExtraKey.Type.COLOR_PICKER);
            colour.setValue(0xFF0000FF);
            remote.sendExtraKey(colour);
            waitFor(() -> bulb.color().getHue() > 200);
            assertEquals(240f, bulb.color().getHue(), 1f);
            assertEquals(1f, bulb.color().getSaturation(), 0.01f);
        }
    }
}
