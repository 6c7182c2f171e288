package com.cydero.remot.wifi.denon.tcp;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.denon.DenonTcpStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DenonWifiRemoteTest {

    @Test
    public void volumeAndMuteKeysReachTheReceiver() throws Exception {
        DenonTcpStandIn receiver = new DenonTcpStandIn();
        DenonWifiRemote remote = new DenonWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(receiver.getPort());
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
            assertTrue(receiver.awaitReceived("MV?", 1000));

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            assertTrue(receiver.awaitReceived("MVUP", 5000));
            remote.sendButtonKey(WifiFeature.KEY_MUTE);
            assertTrue(receiver.awaitReceived("MUON", 5000));
        } finally {
            remote.disconnect();
            receiver.stop();
        }
    }
}
