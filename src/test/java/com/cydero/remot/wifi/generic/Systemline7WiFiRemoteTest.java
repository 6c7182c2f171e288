package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.systemline.SystemlineStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Systemline7WiFiRemoteTest {

    @Test
    public void connectAsksForTheZoneAndPowerOnReachesIt() throws Exception {
        SystemlineStandIn amplifier = new SystemlineStandIn();
        Systemline7WiFiRemote remote = new Systemline7WiFiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(amplifier.getPort());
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
            assertTrue(amplifier.awaitReceived("$g1gpn", 1000));

            WifiExtraKey powerOn = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("POWER ON".equals(key.getName())) powerOn = key;
            }
            remote.sendExtraKey(powerOn);
            assertTrue(amplifier.awaitReceived("$s1srcon", 5000));
        } finally {
            remote.disconnect();
            amplifier.stop();
        }
    }
}
