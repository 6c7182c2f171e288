package com.cydero.remot.wifi.belkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.wemo.WemoStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WemoInsightRemoteTest {

    @Test
    public void theSwitchIsRecognisedAndTurnedOn() throws Exception {
        WemoStandIn wemo = new WemoStandIn();
        try {
            WemoInsightWiFiRemote remote = new WemoInsightWiFiRemote();
            // The no-argument constructor leaves the context unset, so it is supplied before
            // connecting.
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(wemo.getPort());
            final List<String> events = RemoteWait.connect(remote, 6000);
            // connect waits up to 6 s, so the first event can be read at once.
            assertEquals("connected", events.get(0));

            remote.sendExtraKey(new WifiExtraKey(WemoInsightWiFiRemote.ID_WEMO_POWER_ON, "ON", WifiExtraKey.Type.BUTTON));
            // The wait's result is not checked here; the assertTrue below fails instead if the
            // switch never turned on.
            RemoteWait.until(wemo::isOn, 6000);
            assertTrue(wemo.isOn());
            // A list of exactly one action also shows that connecting alone sent no state change.
            assertEquals(Arrays.asList("SetBinaryState 1"), wemo.actions());
        } finally {
            wemo.stop();
        }
    }
}
