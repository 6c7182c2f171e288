package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;

import devices.sharp.SharpTvStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharpTvWiFiRemoteTest {

    @Test
    public void powerOnReachesTheTvAsAPaddedCommand() throws Exception {
        SharpTvStandIn tv = new SharpTvStandIn();
        WifiRemote remote = RemoteType.SHARP_TV.createWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            // The returned list fills as connect callbacks arrive, so the next line polls it for
            // up to five seconds instead of reading it at once.
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            WifiExtraKey powerOn = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("POWER ON".equals(key.getName())) powerOn = key;
            }
            remote.sendExtraKey(powerOn);
            // The expected frame is POWR1 padded with three spaces to eight characters.
            assertTrue(tv.awaitReceived("POWR1   ", 5000));
        } finally {
            remote.disconnect();
            tv.stop();
        }
    }
}
