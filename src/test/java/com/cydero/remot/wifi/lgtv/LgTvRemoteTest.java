package com.cydero.remot.wifi.lgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.network.MacAddress;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.WebOSTVService;

import devices.lgtv.WebOsTvStandIn;
import devices.ssdp.SsdpResponder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LgTvRemoteTest {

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
            // The MAC is looked up for the loopback address, and the second remote reuses whatever
            // MAC the first one holds after connecting.
            remote.setMacAddress(MacAddress.getHardwareAddress("127.0.0.1"));
            remote.setPassword("1234");
            final List<String> events = RemoteWait.connect(remote, 16000);
            assertEquals("connected", events.get(0));

            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            // Requests are matched by prefix, so anything after the URI path does not matter; the
            // assert below repeats the check to fail clearly if the wait timed out.
            RemoteWait.until(() -> tv.requests().stream().anyMatch(r -> r.startsWith("ssap://audio/volumeUp")), 16000);
            assertTrue(tv.requests().stream().anyMatch(r -> r.startsWith("ssap://audio/volumeUp")));

            // the saved remote opened again: it connects to the TV found before
            remote.disconnect();
            LgTvWiFiRemote again = new LgTvWiFiRemote(RuntimeEnvironment.getApplication());
            again.setIpAddress("127.0.0.1");
            again.setMacAddress(remote.getMacAddress());
            again.setPassword("1234");
            assertEquals("connected", RemoteWait.connect(again, 16000).get(0));
        }
    }

    @Test
    public void aTvThatIsNotFoundIsReportedAsFailed() throws Exception {
        SSDPDiscoveryProvider.searchAddress = "127.0.0.1";
        // No responder from this test listens on this port, so discovery finds nothing and the
        // connect must report failure code 1 within 20 seconds.
        SSDPDiscoveryProvider.searchPort = 9;
        LgTvWiFiRemote remote = new LgTvWiFiRemote(RuntimeEnvironment.getApplication());
        remote.setIpAddress("127.0.0.1");
        remote.setMacAddress("02:00:00:00:00:01");
        assertEquals("failed 1", RemoteWait.connect(remote, 20000).get(0));
    }
}
