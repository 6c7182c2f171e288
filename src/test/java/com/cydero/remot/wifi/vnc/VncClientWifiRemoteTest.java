package com.cydero.remot.wifi.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeatureExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.vnc.VncStandIn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VncClientWifiRemoteTest {

    @Test
    public void theScreenArrivesAndKeysAndPointerReachTheServer() throws Exception {
        VncStandIn server = new VncStandIn("desk");
        VncClientWifiRemote remote = new VncClientWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(server.getPort());
            remote.setPassword("");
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
            assertEquals("VNC at desk", remote.getName());
            assertTrue(RemoteWait.until(() -> remote.getConnection().getPixels()[0] == (0xff000000 | VncStandIn.colour()), 5000));

            remote.sendExtraKey(new WifiExtraKey(WifiFeatureExtraKey.KEY_SELECT._hashCode(), "Enter"));
            assertTrue(server.awaitReceived("key down 0xff0d", 5000));
            assertTrue(server.awaitReceived("key up 0xff0d", 5000));

            int x = remote.getConnection().getMouseX(), y = remote.getConnection().getMouseY();
            remote.mouseMoveCursor(5, -3);
            assertTrue(server.awaitReceived("pointer 0 " + (x + 5) + "," + (y - 3), 5000));
            remote.mouseLeftTap();
            assertTrue(server.awaitReceived("pointer 1 " + (x + 5) + "," + (y - 3), 5000));
        } finally {
            remote.disconnect();
            server.stop();
        }
    }
}
