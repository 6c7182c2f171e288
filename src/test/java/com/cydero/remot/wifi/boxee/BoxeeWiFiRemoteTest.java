package com.cydero.remot.wifi.boxee;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.boxee.BoxeeStandIn;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxeeWiFiRemoteTest {

    @Test
    public void keysAndCharactersReachTheBoxee() throws Exception {
        BoxeeStandIn boxee = BoxeeStandIn.launch("Boxee");
        BoxeeWiFiRemote remote = new BoxeeWiFiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(boxee.getListeningPort());
            remote.setName("Boxee");
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            remote.sendButtonKey(WifiFeature.KEY_SELECT);
            assertTrue(boxee.awaitReceived("command=SendKey(256)", 5000));
            remote.sendKeyboardKey('a');
            assertTrue(boxee.awaitReceived("command=SendKey(61793)", 5000));
        } finally {
            remote.disconnect();
            boxee.stop();
        }
    }
}
