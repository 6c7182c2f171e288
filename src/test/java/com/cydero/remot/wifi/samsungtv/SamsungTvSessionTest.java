package com.cydero.remot.wifi.samsungtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.cydero.remot.wifi.samsungtv.rmt.ConnectionDeniedException;
import com.cydero.remot.wifi.samsungtv.rmt.Key;
import com.cydero.remot.wifi.samsungtv.rmt.RemoteSession;

import devices.samsungtv.SamsungTvStandIn;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamsungTvSessionTest {

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void keyPressAndTextReachTheTv() throws Exception {
        try (SamsungTvStandIn tv = new SamsungTvStandIn()) {
            RemoteSession session = RemoteSession.create("Sample TV Controller", "sample vendor", "127.0.0.1", tv.getPort());
            session.sendKey(Key.KEY_VOLUP);
            session.sendText("news");
            waitFor(() -> !tv.texts().isEmpty());
            assertEquals(Collections.singletonList("Sample TV Controller"), tv.remotes());
            assertEquals(Arrays.asList("KEY_VOLUP"), tv.keys());
            assertEquals(Arrays.asList("news"), tv.texts());
            session.destroy();
        }
    }

    @Test
    public void aRemoteTheTvRefusesIsDenied() throws Exception {
        try (SamsungTvStandIn tv = new SamsungTvStandIn()) {
            tv.setAllow(false);
            try {
                RemoteSession.create("Sample TV Controller", "sample vendor", "127.0.0.1", tv.getPort());
                fail("connected although the TV refused");
            } catch (ConnectionDeniedException expected) {
                // the remote reports code 4 for this
            }
        }
    }
}
