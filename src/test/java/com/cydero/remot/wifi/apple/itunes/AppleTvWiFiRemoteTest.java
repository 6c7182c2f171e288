package com.cydero.remot.wifi.apple.itunes;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.dacp.DacpStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppleTvWiFiRemoteTest {

    @Test
    public void menuNavigationVolumeAndTextReachTheAppleTv() throws Exception {
        DacpStandIn appleTv = DacpStandIn.launch(DacpStandIn.PORT);
        AppleTvWiFiRemote remote = new AppleTvWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(DacpStandIn.PORT);
            remote.setExtraData("00000000000000AB");
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            remote.sendButtonKey(WifiFeature.KEY_ARROW_UP);
            assertTrue(appleTv.awaitReceived("GET /ctrl-int/1/controlkey?key=up", 5000));
            remote.sendButtonKey(WifiFeature.KEY_SELECT);
            assertTrue(appleTv.awaitReceived("GET /ctrl-int/1/controlkey?key=select", 5000));
            // The volume goes out unchanged as the dmcp.volume property: 35 in, 35 in the request.
            remote.setVolume(35);
            assertTrue(appleTv.awaitReceived("GET /ctrl-int/1/setproperty?dmcp.volume=35", 5000));
            remote.sendText("hi");
            assertTrue(appleTv.awaitReceived("GET /ctrl-int/1/controltext?text=hi", 5000));
        } finally {
            remote.disconnect();
            appleTv.stop();
        }
    }
}
