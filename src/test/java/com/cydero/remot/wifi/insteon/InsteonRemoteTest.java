package com.cydero.remot.wifi.insteon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.Logger;
import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.insteoncloud.InsteonCloudStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InsteonRemoteTest {

    /** Points the cloud's addresses at the stand-in and gives a remote its token. */
    private static InsteonWiFiRemote remoteOn(InsteonCloudStandIn cloud) {
        // logging off, as the application sets it on user devices
        Logger.isLogOn = false;
        String base = cloud.baseUrl();
        InsteonHttpUtils.INSTEON_BASE_URL = base;
        InsteonHttpUtils.INSTEON_PERM_AUTH_URL = base + "/api/v2/oauth2/token";
        InsteonHttpUtils.INSTEON_GET_DEVICES_URL = base + "/api/v2/devices?properties=all";
        InsteonHttpUtils.INSTEON_POST_COMMANDS = base + "/api/v2/commands";
        InsteonHttpUtils.INSTEON_GET_SCENES = base + "/api/v2/scenes";

        InsteonWiFiRemote remote = new InsteonWiFiRemote();
        remote.setCtx(RuntimeEnvironment.getApplication());
        remote.setPassword("tok");
        return remote;
    }

    @Test
    public void theLampIsListedAndSwitchedOnThroughTheCloud() throws Exception {
        InsteonCloudStandIn cloud = new InsteonCloudStandIn("tok");
        try {
            InsteonWiFiRemote remote = remoteOn(cloud);
            final List<String> events = RemoteWait.connect(remote, 8000);
            assertEquals("connected", events.get(0));
            // One lamp is expected to yield four extra keys.
            assertEquals(4, remote.getExtraKeys().size());

            // The key is built by hand: id 42 is the device id the cloud records in the command
            // and in level(42), and value 1 is expected to arrive as the "on" command, which sets
            // the level to 100.
            WifiExtraKey on = new WifiExtraKey();
            on.setId(42);
            on.setValue(1);
            on.setType(WifiExtraKey.Type.BUTTON);
            remote.sendExtraKey(on);
            // The wait result is not checked here; the assertions after it report which part
            // failed.
            RemoteWait.until(() -> cloud.level(42) == 100, 8000);
            assertEquals(100, cloud.level(42));
            assertTrue(cloud.commands().contains("{\"command\": \"on\", \"device_id\": 42}"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void connectingAgainListsTheLampOnce() throws Exception {
        InsteonCloudStandIn cloud = new InsteonCloudStandIn("tok");
        try {
            InsteonWiFiRemote remote = remoteOn(cloud);
            assertEquals("connected", RemoteWait.connect(remote, 8000).get(0));
            assertEquals("connected", RemoteWait.connect(remote, 8000).get(0));
            // A second connect must replace the unit and key lists rather than append to them,
            // leaving one unit and still four keys.
            assertEquals(1, remote.getAvailableUnits().size());
            assertEquals(4, remote.getExtraKeys().size());
        } finally {
            cloud.stop();
        }
    }
}
