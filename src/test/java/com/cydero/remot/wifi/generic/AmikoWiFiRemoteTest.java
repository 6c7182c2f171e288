package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;

import devices.amiko.AmikoStandIn;


import java.util.List;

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
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            WifiExtraKey menu = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                // The last key named exactly MENU is the one kept.
                if ("MENU".equals(key.getName())) menu = key;
            }
            remote.sendExtraKey(menu);
            // The key is sent as a GET whose path carries the key number.
            assertTrue(box.awaitReceived("GET /POST KEY 82", 5000));
        } finally {
            remote.disconnect();
            box.stop();
        }
    }
}
