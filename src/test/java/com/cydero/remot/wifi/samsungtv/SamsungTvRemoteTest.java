package com.cydero.remot.wifi.samsungtv;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.samsungtv.SamsungTvStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamsungTvRemoteTest {

    @Test
    public void volumeUpAndTextReachTheTv() throws Exception {
        try (SamsungTvStandIn tv = new SamsungTvStandIn()) {
            SamsungTVWifiRemote remote = new SamsungTVWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            RemoteWait.until(() -> !tv.keys().isEmpty(), 6000);
            assertEquals(Arrays.asList("KEY_VOLUP"), tv.keys());
            remote.sendText("news");
            RemoteWait.until(() -> !tv.texts().isEmpty(), 6000);
            assertEquals(Arrays.asList("news"), tv.texts());
        }
    }
}
