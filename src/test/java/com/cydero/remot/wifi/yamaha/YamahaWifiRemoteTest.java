package com.cydero.remot.wifi.yamaha;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.yamaha.YamahaStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YamahaWifiRemoteTest {

    @Test
    public void aVolumeKeyReachesTheReceiversControlUrl() throws Exception {
        YamahaStandIn receiver = YamahaStandIn.launch("uuid:yamaha-standin-1");
        YamahaWifiRemote remote = new YamahaWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(receiver.getListeningPort());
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

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            assertTrue(RemoteWait.until(() -> receiver.awaitReceived(
                    "POST /YamahaRemoteControl/ctrl <YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Lvl><Val>Up</Val>", 50), 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }
}
