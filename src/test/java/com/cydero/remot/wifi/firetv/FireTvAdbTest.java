package com.cydero.remot.wifi.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import devices.firetv.FireTvStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FireTvAdbTest {

    @Test
    public void keyPressReachesTheBoxOverAdbAndTheKeyIsKnownNextTime() throws Exception {
        try (FireTvStandIn box = new FireTvStandIn()) {
            Application app = RuntimeEnvironment.getApplication();
            FireTvDevice device = FireTvDevice.forAddress("127.0.0.1", box.getPort(), app);
            assertTrue(device.connect());
            device.sendKeyCode(3);
            for (int i = 0; i < 100 && box.shellLines().isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(Arrays.asList("input keyevent 3"), box.shellLines());
            device.disconnect();

            // the stored key pair signs the next token, so no new key is offered
            box.setAllowNewKeys(false);
            FireTvDevice again = FireTvDevice.forAddress("127.0.0.1", box.getPort(), app);
            assertTrue(again.connect());
            assertEquals(1, box.knownKeyCount());
            again.disconnect();
        }
    }

    @Test
    public void aBoxThatRefusesTheKeyFailsTheConnect() throws Exception {
        try (FireTvStandIn box = new FireTvStandIn()) {
            box.setAllowNewKeys(false);
            FireTvDevice device = FireTvDevice.forAddress("127.0.0.1", box.getPort(), RuntimeEnvironment.getApplication());
            assertFalse(device.connect());
        }
    }
}
