package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.onkyo.OnkyoStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnkyoWiFiRemoteTest {

    @Test
    public void aCommandOfTheTableReachesTheReceiverAsAnEiscpFrame() throws Exception {
        OnkyoStandIn receiver = new OnkyoStandIn(0);
        OnkyoWiFiRemote remote = new OnkyoWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(receiver.getPort());
            List<String> events = RemoteWait.connect(remote, 0);
            // connect returns at once with 0, and until waits up to 5 s for "connected".
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            WifiExtraKey unmute = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("UNMUTE".equals(key.getName())) unmute = key;
            }
            remote.sendExtraKey(unmute);
            assertTrue(receiver.awaitReceived("!1AMT00", 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }
}
