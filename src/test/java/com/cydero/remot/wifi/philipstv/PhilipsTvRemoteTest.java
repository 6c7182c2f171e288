/*
 * Drives the Philips TV remote against a local PhilipsTvStandIn over HTTP. It covers a key press,
 * a volume scaled to the TV's range, and the saved remote's screen enabling its controls once the
 * TV connects.
 */
package com.cydero.remot.wifi.philipstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.launch.Launcher;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiFeature;

import devices.philipstv.PhilipsTvStandIn;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhilipsTvRemoteTest {

    @Test
    public void volumeUpReachesTheTv() throws Exception {
        PhilipsTvStandIn tv = new PhilipsTvStandIn();
        try {
            PhilipsTvWifiRemote remote = new PhilipsTvWifiRemote();
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            // RemoteWait.connect gathers the connect callbacks, and the first event must be a
            // successful connect.
            final List<String> events = RemoteWait.connect(remote, 6000);
            assertEquals("connected", events.get(0));
            // The test never sets the MAC address; it is filled in during connect from what the TV
            // reports.
            assertEquals("ZH1A1234567890", remote.getMacAddress());
            remote.sendButtonKey(WifiFeature.KEY_VOLUME_UP);
            // Keys go out asynchronously, so the test polls the TV's key log before comparing it.
            RemoteWait.until(() -> !tv.keys().isEmpty(), 6000);
            assertEquals(Arrays.asList("VolumeUp"), tv.keys());
        } finally {
            tv.stop();
        }
    }

    /** The app's 0 to 100 volume is scaled down to the TV's range, here 0 to 60. */
    @Test
    public void aVolumeIsScaledToTheTvsRange() throws Exception {
        PhilipsTvStandIn tv = new PhilipsTvStandIn();
        try {
            PhilipsTvWifiRemote remote = new PhilipsTvWifiRemote();
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            // The volume is read back from the TV's own endpoint rather than from the remote's
            // state.
            final String url = "http://127.0.0.1:" + tv.getPort() + "/1/audio/volume";
            remote.setVolume(90);
            // The wait ends when the TV's value moves off 20, and the assertion then expects 54,
            // which is 90 × 60 / 100.
            RemoteWait.until(() -> new JSONObject(HttpConnectionUtils.readFromUrl(url)).getInt("current") != 20, 6000);
            assertEquals(54, new JSONObject(HttpConnectionUtils.readFromUrl(url)).getInt("current"));
        } finally {
            tv.stop();
        }
    }

    /** The saved TV's remote screen enables every one of its buttons once the TV connects. */
    @Test
    @Config(application = ApplicationContext.class)
    public void theSavedRemoteEnablesAllItsButtons() throws Exception {
        Launcher.prepareHost();
        PhilipsTvStandIn tv = new PhilipsTvStandIn();
        try {
            PhilipsTvWifiRemote remote = new PhilipsTvWifiRemote();
            remote.setCtx(RuntimeEnvironment.getApplication());
            remote.setName("Philips TV");
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            // saveAndOpen stores the remote and opens its screen, and the controls are gathered
            // from that window's view tree.
            final List<View> controls = RemoteWait.controls(RemoteWait.saveAndOpen(remote).getWindow().getDecorView());
            // Requiring more than 40 controls keeps the next wait from passing on an almost empty
            // screen, since allMatch is true for an empty list.
            assertTrue(controls.size() > 40);
            assertTrue(RemoteWait.until(() -> controls.stream().allMatch(View::isEnabled), 6000));
        } finally {
            tv.stop();
        }
    }
}
