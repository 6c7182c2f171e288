package com.cydero.remot.wifi.lgtvold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.lgtvold.NetcastTvStandIn;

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
public class LgOldRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> connect(LgOldWifiRemote remote) throws InterruptedException {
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
    public void theTvShowsItsKeyThenPairsAndTakesAKey() throws Exception {
        NetcastTvStandIn tv = new NetcastTvStandIn("123456");
        try {
            LgOldWifiRemote remote = new LgOldWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            assertEquals("failed 4", connect(remote).get(0));
            assertTrue(tv.isShowingKey());

            remote.setPassword("123456");
            assertEquals("connected", connect(remote).get(0));
            WifiExtraKey key = new WifiExtraKey(24, "VOLUME UP");
            key.setValue(24);
            remote.sendExtraKey(key);
            waitFor(() -> !tv.keys().isEmpty());
            assertEquals(Arrays.asList("24"), tv.keys());
        } finally {
            tv.stop();
        }
    }
}
