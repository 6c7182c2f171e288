package com.cydero.remot.wifi.firetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.firetv.FireTvStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FireTvAdbTest {

    @Test
    public void homeReachesTheBoxOverAdbAndTheKeyIsKnownNextTime() throws Exception {
        // The port is fixed at 5555 because both the remote and the later FireTvDevice must reach
        // the same box.
        try (FireTvStandIn box = new FireTvStandIn(5555)) {
            Application app = RuntimeEnvironment.getApplication();
            FireTvWifiRemote remote = new FireTvWifiRemote(app);
            remote.setIpAddress("127.0.0.1");
            remote.setPort(5555);
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));
            remote.sendButtonKey(WifiFeature.KEY_HOME);
            RemoteWait.until(() -> !box.shellLines().isEmpty(), 6000);
            // HOME goes out as Android key code 3.
            assertEquals(Arrays.asList("input keyevent 3"), box.shellLines());
            remote.disconnect();

            // the stored key pair signs the next token, so no new key is offered
            box.setAllowNewKeys(false);
            FireTvDevice again = FireTvDevice.forAddress("127.0.0.1", 5555, app);
            assertTrue(again.connect());
            // One known key shows the second connect added none.
            assertEquals(1, box.knownKeyCount());
            again.disconnect();
        }
    }

    @Test
    public void aTypedCharacterReachesTheBoxAsItsKey() throws Exception {
        try (FireTvStandIn box = new FireTvStandIn()) {
            FireTvDevice device = FireTvDevice.forAddress("127.0.0.1", box.getPort(), RuntimeEnvironment.getApplication());
            assertTrue(device.connect());
            device.sendChar('a');
            RemoteWait.until(() -> !box.shellLines().isEmpty(), 6000);
            // 'a' is sent as Android key code 29.
            assertEquals(Arrays.asList("input keyevent 29"), box.shellLines());
            device.disconnect();
        }
    }

    @Test
    public void aBoxThatRefusesTheKeyFailsTheConnect() throws Exception {
        try (FireTvStandIn box = new FireTvStandIn()) {
            box.setAllowNewKeys(false);
            FireTvDevice device = FireTvDevice.forAddress("127.0.0.1", box.getPort(), RuntimeEnvironment.getApplication());
            // The box knows no key of this app, so with new keys refused connect reports false
            // rather than throwing.
            assertFalse(device.connect());
        }
    }
}
