package com.cydero.remot.wifi.sonysmarttv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.sonytv.SonyTvStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SonySmartTvRemoteTest {

    @Test
    public void withoutThePinTheTvAsksForItThenAKeyReachesIt() throws Exception {
        SonyTvStandIn tv = new SonyTvStandIn("0815");
        try {
            SonySmartTvWifiRemote remote = new SonySmartTvWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            assertEquals("failed 4", RemoteWait.connect(remote, 6000).get(0));

            remote.setPassword("0815");
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            RemoteWait.until(() -> !tv.received().isEmpty(), 6000);
            assertEquals(Arrays.asList("VolumeUp"), tv.received());
        } finally {
            tv.stop();
        }
    }
}
