package com.cydero.remot.wifidevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.R;
import com.cydero.remot.StartActivity;
import com.cydero.remot.WifiScannerService;
import com.cydero.remot.launch.Launcher;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.samsungtv.Discoverer;
import com.cydero.remot.wifi.util.UpnpControlPoint;

import devices.sonytv.SonyTvStandIn;
import devices.ssdp.SsdpResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerJobsTest {

    /**
     * The first start (no remotes yet) starts the Wi-Fi scanner; a TV answering its search is
     * handed to the app, and the TV brand's discovery screen lists it once, though the screen's own
     * search finds it again.
     */
    @Test
    public void theScannerStartedOnFirstStartFindsATvThatDiscoveryThenLists() throws Exception {
        Launcher.prepareHost();
        Application app = RuntimeEnvironment.getApplication();
        // the user's list of Wi-Fi kinds to leave out (Settings): all but Sony's TVs
        StringBuilder disabled = new StringBuilder();
        for (RemoteType type : RemoteType.values()) {
            disabled.append(type == RemoteType.SONY_TV ? "" : "#" + type.name() + "#");
        }
        app.getSharedPreferences("REMOTE_FAIRY_REMOTE", 0).edit().putString("settings_disabled_wifis", disabled.toString()).commit();

        SsdpResponder ssdp = new SsdpResponder().offer(SonyTvStandIn.SERVICE_TYPE, "LOCATION: http://127.0.0.1:52323/dmr.xml\r\n");
        UpnpControlPoint.searchAddress = "127.0.0.1";
        UpnpControlPoint.searchPort = ssdp.getPort();
        Discoverer.searchTimeMs = 500;

        Robolectric.buildActivity(StartActivity.class).setup();
        Intent scanner = shadowOf(app).getNextStartedService();
        while (scanner != null && !WifiScannerService.class.getName().equals(scanner.getComponent().getClassName())) {
            scanner = shadowOf(app).getNextStartedService();
        }
        assertNotNull(scanner);
        // the scanner runs in a process of its own, whose crash handler ends that process: not this one
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Robolectric.buildService(WifiScannerService.class, scanner).create();
        Thread.setDefaultUncaughtExceptionHandler(host);

        assertTrue(RemoteWait.until(() -> ApplicationContext.discoveredWifis.get(RemoteType.SONY_TV) != null, 10000));

        DiscoverWifiDevice discover = Robolectric.buildActivity(DiscoverWifiDevice.class,
                new Intent(app, DiscoverWifiDevice.class).putExtra("type", RemoteType.SONY_TV.name())).setup().get();
        // the screen's own search (500 ms) reports the TV again before the main looper runs
        Thread.sleep(1500);
        ssdp.close();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) discover.findViewById(R.id.listViewRemotes);
        assertEquals(1, list.getAdapter().getCount());
        WifiRemote tv = (WifiRemote) list.getAdapter().getItem(0);
        assertEquals("Sony TV", tv.getName());
        assertEquals("127.0.0.1:52323", tv.getIpAddress() + ":" + tv.getPort());
    }
}
