package com.cydero.remot.wifi.lgtvold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydero.remot.wifi.RemoteWait;
import com.cydero.remot.wifi.WifiExtraKey;

import devices.lgtvold.NetcastTvStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LgOldRemoteTest {

    @Test
    public void theTvShowsItsKeyThenPairsAndTakesAKey() throws Exception {
        NetcastTvStandIn tv = new NetcastTvStandIn("123456");
        try {
            LgOldWifiRemote remote = new LgOldWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            // Without a password the connect fails with code 4, and the TV must then be showing
            // the key for the user to type.
            assertEquals("failed 4", RemoteWait.connect(remote, 6000).get(0));
            assertTrue(tv.isShowingKey());

            remote.setPassword("123456");
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));
            WifiExtraKey key = new WifiExtraKey(24, "VOLUME UP");
            key.setValue(24);
            remote.sendExtraKey(key);
            // The wait result is ignored; the exact list comparison below fails if no key or more
            // than one key arrived.
            RemoteWait.until(() -> !tv.keys().isEmpty(), 6000);
            assertEquals(Arrays.asList("24"), tv.keys());
        } finally {
            tv.stop();
        }
    }

    @Test
    public void aPointerMoveReachesTheCommandEndpoint() throws Exception {
        NetcastTvStandIn tv = new NetcastTvStandIn("123456");
        try {
            LgOldWifiRemote remote = new LgOldWifiRemote(RuntimeEnvironment.getApplication());
            remote.setIpAddress("127.0.0.1");
            remote.setPort(tv.getPort());
            remote.setPassword("123456");
            assertEquals("connected", RemoteWait.connect(remote, 6000).get(0));
            // Both offsets must reach the TV unchanged, sign included, recorded as "5,-3".
            remote.mouseMoveCursor(5, -3);
            RemoteWait.until(() -> !tv.moves().isEmpty(), 6000);
            assertEquals(Arrays.asList("5,-3"), tv.moves());
        } finally {
            tv.stop();
        }
    }
}
