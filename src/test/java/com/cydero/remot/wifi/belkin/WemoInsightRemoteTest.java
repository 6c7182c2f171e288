package com.cydero.remot.wifi.belkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.wemo.WemoStandIn;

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
public class WemoInsightRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theSwitchIsRecognisedAndTurnedOn() throws Exception {
        WemoStandIn wemo = new WemoStandIn();
        try {
            WemoInsightWiFiRemote remote = new WemoInsightWiFiRemote();
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(wemo.getPort());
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

            remote.sendExtraKey(new WifiExtraKey(WemoInsightWiFiRemote.ID_WEMO_POWER_ON, "ON", WifiExtraKey.Type.BUTTON));
            waitFor(wemo::isOn);
            assertTrue(wemo.isOn());
            assertEquals(Arrays.asList("SetBinaryState 1"), wemo.actions());
        } finally {
            wemo.stop();
        }
    }
}
