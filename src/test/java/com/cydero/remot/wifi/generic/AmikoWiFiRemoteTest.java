package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.amiko.AmikoStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmikoWiFiRemoteTest {

    @Test
    public void menuReachesTheBoxAsItsKeyPath() throws Exception {
        AmikoStandIn box = new AmikoStandIn();
        box.startServer();
        WifiRemote remote = RemoteType.AMIKO.createWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(box.getListeningPort());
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

            WifiExtraKey menu = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("MENU".equals(key.getName())) menu = key;
            }
            remote.sendExtraKey(menu);
            assertTrue(box.awaitReceived("GET /POST KEY 82", 5000));
        } finally {
            remote.disconnect();
            box.stop();
        }
    }
}
