package com.cydero.remot.wifi.sonysmarttv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.sonytv.SonyTvStandIn;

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
public class SonySmartTvRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> connect(SonySmartTvWifiRemote remote) throws InterruptedException {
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
    public void withoutThePinTheTvAsksForItThenAKeyReachesIt() throws Exception {
        SonyTvStandIn tv = new SonyTvStandIn("0815");
        try {
            SonySmartTvWifiRemote remote = new SonySmartTvWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            assertEquals("failed 4", connect(remote).get(0));

            remote.setPassword("0815");
            assertEquals("connected", connect(remote).get(0));
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            waitFor(() -> !tv.received().isEmpty());
            assertEquals(Arrays.asList("VolumeUp"), tv.received());
        } finally {
            tv.stop();
        }
    }
}
