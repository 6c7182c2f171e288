package com.cydero.remot.wifi.tcplights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;

import devices.tcplights.TcpGatewayStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcpLightsRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static List<String> connect(TcpLightsWifiRemote remote) throws InterruptedException {
        final List<String> events = new CopyOnWriteArrayList<>();
        remote.connect(new OnWifiConnectCallback() {
            @Override
            public void onDeviceConnected() {
                events.add("connected");
            }

            @Override
            public void onConnectFailed(int code) {
                events.add("failed " + code);
            }
        });
        waitFor(() -> !events.isEmpty());
        return events;
    }

    @Test
    public void theGatewayGivesATokenThenABulbIsDimmed() throws Exception {
        TcpGatewayStandIn gateway = new TcpGatewayStandIn();
        try {
            TcpLightsWifiRemote remote = new TcpLightsWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(gateway.getPort());
            assertEquals("connected", connect(remote).get(0));
            assertEquals(TcpGatewayStandIn.TOKEN, remote.getPassword());
            assertEquals("connected", connect(remote).get(0));

            WifiExtraKey slider = new WifiExtraKey("216438039298518643".hashCode(), "Lamp", WifiExtraKey.Type.SLIDER);
            slider.setValue(40);
            remote.sendExtraKey(slider);
            waitFor(() -> gateway.bulb("216438039298518643")[1] == 40);
            assertEquals(40, gateway.bulb("216438039298518643")[1]);
        } finally {
            gateway.stop();
        }
    }
}
