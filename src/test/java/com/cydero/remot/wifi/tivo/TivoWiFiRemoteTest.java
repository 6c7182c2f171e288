/*
 * Connects a TiVo remote to a local TivoStandIn, using the remote type's factory to build the
 * remote. It checks that one extra key and a short text arrive as IRCODE and KEYBOARD lines, in
 * send order.
 */
package com.cydero.remot.wifi.tivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;

import devices.tivo.TivoStandIn;

import java.util.List;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TivoWiFiRemoteTest {

    @Test
    public void aKeyAndTextReachTheBoxAsIrcodeAndKeyboardLines() throws Exception {
        TivoStandIn box = new TivoStandIn();
        WifiRemote remote = RemoteType.TIVO.createWifiRemote(RuntimeEnvironment.getApplication());
        try {
            remote.setIpAddress("127.0.0.1");
            remote.setPort(box.getPort());
            // With a timeout of 0 the test does not rely on the first event. Instead it polls the
            // returned list for connected for up to 5 s.
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            WifiExtraKey up = null;
            // Picks the extra key named UP from those the remote offers. If several keys share
            // that name, the last one found wins.
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("UP".equals(key.getName())) up = key;
            }
            remote.sendExtraKey(up);
            assertTrue(box.awaitReceived("IRCODE UP", 5000));

            // The lowercase a is expected as KEYBOARD A, and the semicolon as KEYBOARD SEMICOLON.
            remote.sendText("a;");
            assertTrue(box.awaitReceived("KEYBOARD SEMICOLON", 5000));
            // The wait covered only the last line. Comparing the whole list then checks the order,
            // and checks that nothing else reached the box.
            assertEquals(Arrays.asList("IRCODE UP", "KEYBOARD A", "KEYBOARD SEMICOLON"), box.getReceived());
        } finally {
            remote.disconnect();
            box.stop();
        }
    }
}
