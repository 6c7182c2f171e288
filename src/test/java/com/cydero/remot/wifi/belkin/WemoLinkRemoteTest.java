package com.cydero.remot.wifi.belkin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;

import devices.wemo.WemoStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WemoLinkRemoteTest {

    /**
     * Looks the key up by exact name among the remote's extra keys; a missing key fails the test
     * with its name instead of a null pointer later.
     */
    private static WifiExtraKey key(WifiRemote remote, String name) {
        for (WifiExtraKey key : remote.getExtraKeys()) {
            if (key.getName().equals(name)) {
                return key;
            }
        }
        throw new AssertionError("no key " + name);
    }

    @Test
    public void theBridgeListsItsBulbWhichIsTurnedOnAndDimmed() throws Exception {
        WemoStandIn bridge = new WemoStandIn();
        try {
            WifiRemote remote = RemoteType.WEMO_LINK.createWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(bridge.getPort());
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));

            remote.sendExtraKey(key(remote, "Lamp ON"));
            // The test takes a state starting with "1," as the bulb being on.
            RemoteWait.until(() -> bridge.bulbState().startsWith("1,"), 6000);
            WifiExtraKey brightness = key(remote, "Lamp BRIGHTNESS");
            // Brightness 40 is sent through the same extra-key call; the state expected after it
            // is the exact string asserted below, with its remaining fields empty.
            brightness.setValue(40);
            remote.sendExtraKey(brightness);
            RemoteWait.until(() -> bridge.bulbState().startsWith("1,100:0"), 6000);
            assertEquals("1,100:0,,,", bridge.bulbState());
        } finally {
            bridge.stop();
        }
    }
}
