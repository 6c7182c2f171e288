package com.cydero.remot.wifi.androidtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.google.polo.pairing.PairingSession;

import devices.androidtv.AndroidTvStandIn;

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
public class AndroidTvRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Key events for HOME (3); the remote's keep-alive sends others. */
    private static List<int[]> homeEvents(AndroidTvStandIn tv) {
        List<int[]> home = new java.util.ArrayList<>();
        for (int[] e : tv.keyEvents()) {
            if (e[1] == 3) {
                home.add(e);
            }
        }
        return home;
    }

    @Test
    public void anUnpairedRemoteAsksForTheShownCodeThenItsKeysReachTheTv() throws Exception {
        PairingSession.secretTimeoutMs = 3000;
        try (AndroidTvStandIn tv = new AndroidTvStandIn()) {
            AndroidTvWifiRemote remote = new AndroidTvWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            remote.setName("TV");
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
            assertEquals("the TV asks for its code", "failed 4", events.get(0));
            String code = tv.shownCode();
            assertNotNull(code);

            remote.setPassword(code);
            waitFor(() -> events.contains("connected"));
            assertEquals(1, tv.pairedCount());
            assertEquals("connected", events.get(events.size() - 1));

            remote.sendButtonKey(WifiFeature.KEY_HOME);
            waitFor(() -> homeEvents(tv).size() >= 2);
            assertArrayEquals(new int[]{0, 3}, homeEvents(tv).get(0));
            assertArrayEquals(new int[]{1, 3}, homeEvents(tv).get(1));
            remote.disconnect();
        } finally {
            PairingSession.secretTimeoutMs = 60000;
        }
    }
}
