package com.cydero.remot.wifi.apple.itunes;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.dacp.DacpStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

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
            final AtomicBoolean connected = new AtomicBoolean();
            remote.connect(new OnWifiConnectCallback() {
                @Override
                public void onDeviceConnected() {
                    connected.set(true);
                }

                @Override
                public void onConnectFailed(int code) {
                }
            });
            assertTrue(RemoteWait.until(connected::get, 5000));

            remote.sendButtonKey(WifiFeature.KEY_ARROW_UP);
            assertTrue(appleTv.awaitReceived("GET /ctrl-int/1/controlkey?key=up", 5000));
            remote.sendButtonKey(WifiFeature.KEY_SELECT);
            assertTrue(appleTv.awaitReceived("GET /ctrl-int/1/controlkey?key=select", 5000));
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
