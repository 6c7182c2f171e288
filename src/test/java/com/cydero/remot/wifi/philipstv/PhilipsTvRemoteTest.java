package com.cydero.remot.wifi.philipstv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.philipstv.PhilipsTvStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhilipsTvRemoteTest {

    @Test
    public void volumeUpReachesTheTv() throws Exception {
        PhilipsTvStandIn tv = new PhilipsTvStandIn();
        try {
            PhilipsTvWifiRemote remote = new PhilipsTvWifiRemote();
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));
            assertEquals("ZH1A1234567890", remote.getMacAddress());
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            RemoteWait.until(() -> !tv.keys().isEmpty(), 6000);
            assertEquals(Arrays.asList("VolumeUp"), tv.keys());
        } finally {
            tv.stop();
        }
    }
}
