package com.cydero.remot.wifi.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.launch.Launcher;

import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiRemote;

import devices.freebox.FreeboxStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FreeBoxWifiRemoteTest {

    @Test
    public void theBoxFoundAtItsAddressTakesAKeyWithTheCode() throws Exception {
        FreeboxStandIn box = new FreeboxStandIn();
        box.startServer();
        // The previous value is kept so finally can restore it, or clear it if there was none.
        String old = System.getProperty("freebox.host");
        System.setProperty("freebox.host", "127.0.0.1:" + box.getListeningPort());
        Application app = RuntimeEnvironment.getApplication();
        WifiRemote remote = RemoteType.FREEBOX.createWifiRemote(app);
        try {
            remote.setUsername("12345678");
            List<String[]> found = RemoteWait.discover(remote);
            assertTrue(RemoteWait.until(() -> !found.isEmpty(), 5000));
            // Index 5 of the discovered entry is the code given as username.
            assertEquals("12345678", found.get(0)[5]);
            assertTrue(box.awaitReceived("key=up", 1000));

            // The address and port found by discovery, indexes 0 and 1, are used as they are.
            remote.setIpAddress(found.get(0)[0]);
            remote.setPort(Integer.parseInt(found.get(0)[1]));
            List<String> events = RemoteWait.connect(remote, 0);
            assertTrue(RemoteWait.until(() -> events.contains("connected"), 5000));

            WifiExtraKey volUp = null;
            for (WifiExtraKey key : remote.getExtraKeys()) {
                if ("VOLUMEUP".equals(key.getName())) volUp = key;
            }
            assertNotNull(volUp);
            remote.sendExtraKey(volUp);
            // The key request carries the code as a query parameter next to the key name.
            assertTrue(box.awaitReceived("GET /pub/remote_control?code=12345678&key=vol_inc", 5000));
        } finally {
            remote.disconnect();
            box.stop();
            if (old == null) System.clearProperty("freebox.host");
            else System.setProperty("freebox.host", old);
        }
    }

    /** The box saved as a remote reloads as a Freebox: its buttons are enabled and send. */
    @Test
    @Config(application = ApplicationContext.class)
    public void theSavedBoxReloadsAsAFreeboxWithItsButtonsEnabled() throws Exception {
        // Runs before any remote is saved or opened, under the ApplicationContext set for this
        // test.
        Launcher.prepareHost();
        FreeboxStandIn box = new FreeboxStandIn();
        box.startServer();
        try {
            WifiRemote remote = RemoteType.FREEBOX.createWifiRemote(RuntimeEnvironment.getApplication());
            remote.setName("Freebox STB 1");
            remote.setUsername("12345678");
            remote.setIpAddress("127.0.0.1");
            remote.setPort(box.getListeningPort());
            // saveAndOpen stores the remote and opens its screen; the decor view is the root the
            // controls are searched under.
            View screen = RemoteWait.saveAndOpen(remote).getWindow().getDecorView();
            final List<View> controls = RemoteWait.controls(screen);
            // Waiting for every control to be enabled shows the reloaded remote connected as a
            // Freebox.
            assertTrue(RemoteWait.until(() -> controls.stream().allMatch(View::isEnabled), 6000));
            // The button is found by its label and clicked as a user would.
            RemoteWait.named(screen, "VOL +").performClick();
            assertTrue(box.awaitReceived("GET /pub/remote_control?code=12345678&key=vol_inc", 5000));
        } finally {
            box.stop();
        }
    }
}
