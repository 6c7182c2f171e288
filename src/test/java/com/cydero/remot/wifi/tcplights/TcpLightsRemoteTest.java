/*
 * Saves and opens a TcpLightsWifiRemote against a local TcpGatewayStandIn. It checks what the save
 * brought back from the gateway, then checks that a slider level reaches one bulb. The gateway is
 * stopped in finally.
 */
package com.cydero.remot.wifi.tcplights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.launch.Launcher;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.tcplights.TcpGatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcpLightsRemoteTest {

    /** The save's connect gets the gateway's token and its bulbs, laid out as the remote's controls; a bulb is dimmed. */
    @Test
    @Config(application = ApplicationContext.class)
    public void theGatewayGivesATokenThenABulbIsDimmed() throws Exception {
        Launcher.prepareHost();
        TcpGatewayStandIn gateway = new TcpGatewayStandIn();
        try {
            TcpLightsWifiRemote remote = new TcpLightsWifiRemote(RuntimeEnvironment.getApplication());
            remote.setName("TCP lights");
            remote.setIpAddress("127.0.0.1");
            remote.setPort(gateway.getPort());
            // No password is set before the save. The next line expects the save's connect to have
            // stored the gateway's token in it.
            View screen = RemoteWait.saveAndOpen(remote).getWindow().getDecorView();
            assertEquals(TcpGatewayStandIn.TOKEN, remote.getPassword());
            // The gateway's bulbs are expected as 4 controls on the screen, one of them named Lamp
            // TOGGLE.
            assertEquals(4, RemoteWait.controls(screen).size());
            assertNotNull(RemoteWait.named(screen, "Lamp TOGGLE"));
            // A fresh connect, now carrying the stored token, is expected to report connected as
            // its first event.
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));

            // The key's id is the hash code of the bulb's id string. The same string is passed to
            // the gateway's bulb lookup below.
            WifiExtraKey slider = new WifiExtraKey("216438039298518643".hashCode(), "Lamp", WifiExtraKey.Type.SLIDER);
            slider.setValue(40);
            remote.sendExtraKey(slider);
            // This polls until element 1 of the bulb's state reads 40. The assertion after it
            // reports the actual value if the wait timed out.
            RemoteWait.until(() -> gateway.bulb("216438039298518643")[1] == 40, 6000);
            assertEquals(40, gateway.bulb("216438039298518643")[1]);
        } finally {
            gateway.stop();
        }
    }
}
