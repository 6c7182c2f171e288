package com.cydero.remot.wifi.tcplights;

import static org.junit.Assert.assertEquals;

import android.app.Application;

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

    @Test
    public void theGatewayGivesATokenThenABulbIsDimmed() throws Exception {
        TcpGatewayStandIn gateway = new TcpGatewayStandIn();
        try {
            TcpLightsWifiRemote remote = new TcpLightsWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(gateway.getPort());
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));
            assertEquals(TcpGatewayStandIn.TOKEN, remote.getPassword());
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));

            WifiExtraKey slider = new WifiExtraKey("216438039298518643".hashCode(), "Lamp", WifiExtraKey.Type.SLIDER);
            slider.setValue(40);
            remote.sendExtraKey(slider);
            RemoteWait.until(() -> gateway.bulb("216438039298518643")[1] == 40, 6000);
            assertEquals(40, gateway.bulb("216438039298518643")[1]);
        } finally {
            gateway.stop();
        }
    }
}
