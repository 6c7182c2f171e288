package com.cydero.remot.wifi.philipstv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.philipstv.PhilipsTvStandIn;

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
public class PhilipsTvRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void volumeUpReachesTheTv() throws Exception {
        PhilipsTvStandIn tv = new PhilipsTvStandIn();
        try {
            PhilipsTvWifiRemote remote = new PhilipsTvWifiRemote();
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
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
            assertEquals("ZH1A1234567890", remote.getMacAddress());
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            waitFor(() -> !tv.keys().isEmpty());
            assertEquals(Arrays.asList("VolumeUp"), tv.keys());
        } finally {
            tv.stop();
        }
    }
}
