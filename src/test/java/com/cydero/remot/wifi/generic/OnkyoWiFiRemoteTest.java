package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.onkyo.OnkyoStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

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
