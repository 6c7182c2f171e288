package com.cydero.remot.wifi.lgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.network.MacAddress;
import com.pelririo.discovery.provider.SSDPDiscoveryProvider;
import com.pelririo.service.WebOSTVService;

import devices.lgtv.WebOsTvStandIn;
import devices.ssdp.SsdpResponder;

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
public class LgTvRemoteTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theTvIsFoundPairedByPinAndTakesVolumeUp() throws Exception {
        try (WebOsTvStandIn tv = new WebOsTvStandIn("1234");
             SsdpResponder ssdp = new SsdpResponder().offer(WebOsTvStandIn.SERVICE_FILTER,
                     "LOCATION: http://127.0.0.1:1/\r\nDLNADeviceName.lge.com: LG webOS TV\r\n")) {
            SSDPDiscoveryProvider.searchAddress = "127.0.0.1";
            SSDPDiscoveryProvider.searchPort = ssdp.getPort();
            WebOSTVService.ssapPort = tv.getPort();

            LgTvWiFiRemote remote = new LgTvWiFiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setMacAddress(MacAddress.getHardwareAddress("127.0.0.1"));
            remote.setPassword("1234");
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
            assertEquals("connected", events.get(0));

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            waitFor(() -> tv.requests().stream().anyMatch(r -> r.startsWith("ssap://audio/volumeUp")));
            assertTrue(tv.requests().stream().anyMatch(r -> r.startsWith("ssap://audio/volumeUp")));
        }
    }
}
